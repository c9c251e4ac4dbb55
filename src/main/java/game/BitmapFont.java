package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from glyph frames of one SpriteSheet; characters are looked up by code in a table
 * kept sorted so lookups can binary search.
 */
public final class BitmapFont
{
	public SpriteSheet glyphs;
	private short glyphIndices [];
	private char[] charCodes;
	

	public int height;
	public int leading;
	private int charSpacing;
	private int spaceWidth;
	
	public int period = 0;
	public int margin = 10;
	
	/**
	 * The same byte array feeds both the sprite sheet and the font header that follows its first
	 * four bytes.
	 */
	public BitmapFont(byte [] sprData,int sheetIndex)
	{
		glyphs = new SpriteSheet(sprData, sheetIndex, 0,true, false);
		load(sprData);
	}
	
	private void load (byte [] data)
	{
		ByteArrayInputStream stream;
		DataInputStream dis;
		
		// Any read failure is only printed, leaving the font partly loaded.
		try{
			stream = new ByteArrayInputStream(data);
			dis = new DataInputStream(stream);
			
			dis.skipBytes(4); //skip the sprite header
			
			readHeader(dis);
			sort();				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void readHeader (DataInputStream dis) throws IOException
	{
		height = dis.readByte();
		leading = dis.readByte();
		charSpacing = dis.readByte();
		spaceWidth = dis.readByte();

		// Each table entry is a two-byte char code followed by a two-byte glyph frame index.
		short count = dis.readShort();
		
		charCodes = new char[count];
		glyphIndices = new short[count];
		
		for (int i = 0; i < count; i++){
			charCodes[i] = dis.readChar();
			glyphIndices[i] = dis.readShort();
		}
	}
	
	private void sort ()
	{
		sort(0,charCodes.length - 1);
	}
	
	/**
	 * Quicksort over charCodes that swaps glyphIndices in step, so each code keeps its own frame.
	 */
	private void sort (int l, int h)
	{
		int i = l, j = h;
		char pivot = charCodes[(l+h)/2];
		
		char swapCode;
		short swapIndex;
		
		do{
			while (charCodes[i] < pivot && i < h) i++;
			while (pivot < charCodes[j] && j > l) j--;
			
			if (i <= j){
				swapCode = charCodes[i];
				swapIndex = glyphIndices[i];
				
				charCodes[i] = charCodes[j];
				glyphIndices[i] = glyphIndices[j];
				
				charCodes[j] = swapCode;
				glyphIndices[j] = swapIndex;
				
				i++;
				j--;							
			}	
		}while (i <= j);
		
		if (l < j) sort(l, j);
		if (i < h) sort(i, h);
	}
	
	public final void setFrame (final int frameNum)
	{
		glyphs.setPaletteRow(frameNum);
	}
	
	
	public final void resetFrame ()
	{
		glyphs.prepare();
	}
	
	public final short[][] drawWrapped (Graphics g, String str, int x, int y, int width, int height, int anchor )
	{
		return drawWrappedChars (g, str.toCharArray(), x, y, width, height, anchor);
	}

	public final short[][] drawWrappedChars(Graphics g, char[] chars, int x, int y, int width,
			int height, int anchor )
	{
		short [][] lines = wrapText (chars, width);
		
		drawLinesAnimated (g, chars, x, y, width, height, anchor, lines);

		return lines;
	}
	
	public final int drawString (Graphics g, String str, int x, int y, int anchor)
	{
		return drawChars (g, str.toCharArray(), x, y, anchor);
	}
	
	public final int drawChars (Graphics g, char[] chars, int x, int y, int anchor)
	{
		int width = 0;

		if ((anchor & (Graphics.BOTTOM | Graphics.TOP | Graphics.VCENTER)) != 0){
			if ((anchor & Graphics.TOP) != 0) y += height;
			else if ((anchor & Graphics.BOTTOM) != 0) y -= leading;
			else if ((anchor & Graphics.VCENTER) != 0) y += height / 2;
		}
		
		if ((anchor & Graphics.RIGHT) != 0){
			width = measureWidth(chars);
			x -= width;
		}else if ((anchor & Graphics.HCENTER) != 0){
			width = measureWidth(chars);
			x -= width / 2;
		}
		
				
		//The width is only measured beforehand for right or centered text
		//Otherwise it is summed up while drawing
		if (width == 0) //Assume left-aligned
			for (int i = 0; i < chars.length; i++)
				width += drawGlyph(g, chars [ i ], x + width, y) + charSpacing;

		else			
			for (int i = 0; i < chars.length; i++)
				x += drawGlyph(g, chars [ i ], x, y) + charSpacing;
		
		return width;
	}
	
	public final short[][] drawLinesAnimated(Graphics g, char[] chars, int x, int y, int width,
			int height, int anchor, short[][] lines )
	{
		// Only as many lines as fit in the given height are drawn, leading between them: n lines
		// take n * height + (n - 1) * leading. A box shorter than one line draws nothing.
		int lineCount = (height + this.leading) / (this.height + this.leading);
		int totalHeight = 0;
		
		int ox = x;
		
		if (lines.length < lineCount) lineCount = lines.length;
		totalHeight = (lineCount == 1) ? this.height : this.height + leading; //a single line gets no leading
		totalHeight *= lineCount;

		if ((anchor & Graphics.BOTTOM) != 0) y += height;		
		else if ((anchor & Graphics.VCENTER) != 0) y += this.height + ((height - totalHeight) >> 1);
		else y += this.height;
		
		if ((anchor & Graphics.RIGHT) != 0) x += width;
		else if ((anchor & Graphics.HCENTER) != 0) x += width / 2;
		
		for(int i = 0; i < lineCount; i++ ){
			if (lines[i][2]!=0){ //we only print out non-empty lines
				if (lines[i][2] > width){
					// The scroll cycle length grows with the overflow: a line 40 pixels too wide
					// with margin 10 gives (40 + 20) * 100 = 6000 ms per sweep.
					period = (lines[i][2] - width + (margin << 1)) * 100;
					long time = System.currentTimeMillis() % period;
					//if time elapsed since the beginning of the current period is < then the period,  scroll to the END
					//otherwise scroll backwards
					long cycleTime = System.currentTimeMillis() % (period * 2);
					// In the second half of each double period the offset runs back, so the line
					// swings between its two ends.
					if (cycleTime > period) time = period - time;
					
					// Scrolled lines always start from the box's left edge, whatever the anchor,
					// and shift left by up to the overflow plus both margins.
					int scrolledX = (int) (ox + margin + ((width - lines[i][2] - margin * 2) * time / period ));
					drawLine(g, chars, scrolledX, y, Graphics.LEFT, lines[i]);
				}else
					drawLine(g, chars, x, y, anchor, lines[i]);
			}
			y += this.leading + this.height;
		}
		return lines;
	}
		
	public final void drawLines (Graphics g, char[] buf, short[][] lines, int x,
			int y, int width, int anchor, int startIndex, int lineCount )
	{
		// Reaching past the end draws from startIndex to the last line; lineCount becomes an end
		// index here.
		if (startIndex + lineCount > lines.length) lineCount = lines.length;
		else lineCount += startIndex;
		
		y += this.height;
		
		if ((anchor & Graphics.RIGHT) != 0) x += width;
		else if ((anchor & Graphics.HCENTER) != 0) x += width / 2;
		
		for(int i = startIndex; i < lineCount; i++ ){
			if (lines[i][2]!=0) //we only print out non-empty lines
				drawLine(g, buf, x, y, anchor, lines[i]);
			
			y += this.leading + this.height;
		}
		
	}

	private void drawLine(Graphics g, char[] buf , int x, int y, int anchor, short[] line)
	{
		if ((anchor & Graphics.RIGHT) != 0) x -= line[2];
		else if ((anchor & Graphics.HCENTER) != 0) x -= line[2] / 2;
		
		// The range is inclusive of line[1], matching the {first, last, width} lines made by
		// wrapText.
		for (int i = line[0]; i < line[1] + 1; i++)
			x += drawGlyph(g, buf[i], x, y) + charSpacing;
	}	
	
	/**
	 * Returns the horizontal advance; characters not in the table draw nothing and advance 0.
	 */
	private int drawGlyph(Graphics g, char c, int x, int y)
	{
		if (c == ' ') return spaceWidth;

		int index =  binarySearch(c, 0, charCodes.length -1);

		if (index == -1) return 0;

		glyphs.drawFrame(g, glyphIndices[index], x, y, 0);
		// getLayoutWidth is used as the glyph's advance, both here and when measuring.
		return glyphs.getLayoutWidth(glyphIndices[index]);
	}
	
	
	//Each line is {first char index, last char index, pixel width}
	public final short[][] wrapText (char[] buf, int width)
	{
		Vector lineList = new Vector();
		int pos = 0;
		int wordWidth = 0;
		
		short[] currentLine = new short[3];
		currentLine[0] = 0;
		currentLine[1] = 0;
		currentLine[2] = 0;
		
		
		
		while (pos < buf.length){
			wordWidth = 0;
			
			while (pos < buf.length && buf[pos] != '\n' && buf[pos] != ' '){
				wordWidth += charWidth(buf[pos]) + charSpacing;
				pos++;
			}

			//The line is empty, the word goes on it
			if (currentLine[2] == 0){
				currentLine[1] = (short)(pos - 1);
				currentLine[2] += wordWidth;
			}else if (currentLine[2] + spaceWidth + charSpacing + wordWidth < width){ //Word fits on the current line
				currentLine[1] = (short)(pos - 1);
				currentLine[2] += spaceWidth + charSpacing + wordWidth;	
			}else{ //Word doesn't fit, start a new line
				lineList.addElement(currentLine);
				currentLine = new short[3];
				// The new line starts two past the previous last character, skipping the single
				// separating space or newline.
				currentLine [0] = (short) (((short[])(lineList.elementAt(lineList.size() - 1)))[1] + 2);
				currentLine [1] = (short)(pos - 1);
				currentLine [2] = (short)wordWidth;
			}
			
			//Create a new current line
			if (pos < buf.length && buf [ pos ] == '\n'){	
				lineList.addElement(currentLine);
				currentLine = new short[3];
				currentLine[0] = (short)(pos + 1);
				currentLine[1] = (short)(pos + 1);
				currentLine[2] = 0;
			}
			
			// Steps over the space or newline that ended the word.
			pos++;
		}
		
		//Make sure we don't go outside the buffer
		if (currentLine[0] > buf.length - 1) currentLine[0] = (short)(buf.length - 1);
		if (currentLine[1] > buf.length - 1) currentLine[1] = (short)(buf.length - 1);
		
		if (currentLine[0] < 0) currentLine[0] = 0;
		if (currentLine[1] < 0) currentLine[1] = 0;
		
		lineList.addElement(currentLine);
		
		//Remove the trailing spacing from each line width
		short[][] lines = new short[lineList.size()][];

		for (int i = 0; i < lineList.size(); i++){
			short[] line = (short[])lineList.elementAt(i);
			lines[i] = new short[3];			
			lines[i][0] = line[0];
			lines[i][1] = line[1];
			// Every added width included one charSpacing after the last glyph; it is taken off
			// here, never going below 0.
			lines[i][2] = (short)((line[2] - charSpacing < 0) ? 0 : (line[2] - charSpacing));
		}

		return lines;
	}
	
	
	//Computes height of wrapped text using the wrapping algorithm above
	public final int getWrappedHeight(char[] buf, int width)
	{
		int lineCount = wrapText(buf, width).length;
		// Leading is counted for every line, including the last, unlike drawLinesAnimated's
		// single-line case.
		return lineCount * height + lineCount * leading;
	}

	public final int getLinesHeight(short[][] lines)
	{
		int lineCount = lines.length;
		return lineCount * height + lineCount * leading;
	}
	
	public final int measureWidth (char[] chars)
	{	
		int width = 0;
		
		// Spacing is added only between characters, so the result has no trailing charSpacing.
		if (chars.length < 1) return 0;
		
		width += charWidth(chars [ 0 ]);
		
		for (int i =1; i < chars.length; i++)
			width += charWidth(chars [ i ]) + charSpacing;
		
		return width;
	}

	private int charWidth (char c)
	{
		int position;
		if (c == ' ') return spaceWidth;
		if ((position = binarySearch(c, 0, charCodes.length -1)) < 0) return 0;
		return glyphs.getLayoutWidth(glyphIndices[position]);
	}
	
	private int binarySearch (char val, int start, int end)
	{
		// Needs charCodes sorted ascending; returns -1 when absent.
		if (end < start) return -1;
		
		int midPoint = (start + end) / 2;
		if (charCodes [midPoint] == val) return midPoint;
		if (val < charCodes [midPoint]) return  binarySearch(val, start, midPoint - 1);
		return binarySearch(val, midPoint + 1, end);
	}
}
