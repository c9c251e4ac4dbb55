/*
 * Loads sprite data from a byte array and draws its frames, layouts and timed sequences through a
 * MIDP Graphics. The second header byte picks a format: 5 builds compound frames from named
 * sub-sheets, while the others read frame images (-2 rebuilds PNG streams around one shared header
 * and palette, 6 loads separate PNG files, 2 decodes run-length pixels into an int cache on
 * demand), then layouts of 4-byte entries and sequences of timed steps. Drawing flows from
 * drawSequence, which maps a time to a step, to drawFrame, which places and mirrors each layout
 * entry, to paintFrame, which draws one frame image or cached run. Layout sizes are computed after
 * the frames because they need frameSizes, and prepare can turn a type-2 sheet into images once.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    
    /**
     * Picks the palette row that colours type-2 frames and the PNG palette block a type -2 sheet
     * keeps; setPaletteRow accepts only values below rows.
     */
    public byte paletteRow = 0;
    /**
     * pixelBits is how many high bits of a run byte hold the length minus one; pixelRepeat is 2 to
     * that power, the longest run, e.g. 3 bits give runs of 1 to 8 pixels.
     */
    public int pixelBits, columns, pixelRepeat;
    public byte rows;
    /**
     * Palette colours as ARGB, each repeated pixelRepeat times consecutively so one arraycopy of
     * length n emits a run of n identical pixels.
     */
    public int[] pixelData;
    /**
     * One byte per run: colour index in the low bits (pixelMask), length minus one in the top
     * pixelBits bits (shifted down by runShift).
     */
    public byte[] runLengths;
    public int[] runStarts;
    public int pixelMask;
    public byte runShift;
    /**
     * Lazily built CRC-32 lookup table shared by all instances.
     */
    private static int[] crcTable;
    public int cacheSize;
    /**
     * cache holds decoded type-2 frames back to back; drawBuffer is whatever array the last
     * paintCached call drew from.
     */
    public int[] cache = null, drawBuffer;
    /**
     * Width and height of frame i sit at indices 2i and 2i+1 and are read unsigned.
     */
    public short[] frameSizes = null;
    public int frameCount;
    public Image[] frames;
    public String basePath;
    /**
     * Start of each decoded frame in cache, keyed by palette row and frame, or -1 when not cached.
     */
    public int[] cacheIndex;
    /**
     * Byte offsets into frameBytes: layout i spans frameStarts[i] to frameStarts[i+1], 4 bytes per
     * entry.
     */
    public short[] frameStarts;
    public short[] frameHeights;
    public short[] frameWidths;
    /**
     * Step found by the last sequence lookup; for type 5 it counts from the start of timings, not
     * of the sequence.
     */
    public int lastStep;
    /**
     * 4-byte layout entries: byte 0 holds bit 8 of the frame index (bit 7), the top two bits of x
     * (bits 5-6) and of y (bits 3-4), and a transform (bits 0-2); bytes 1-3 hold the low bits of
     * frame, x and y.
     */
    public byte[] frameBytes;
    private SpriteSheet[] subSprites;
    private String[] subNames;
    private byte subCount;
    private byte[] subPartCounts;
    private byte[] partIndices;
    private short[] partFrames;
    private byte compoundCount;
    private byte[] groupSizes;
    /**
     * Two values per step of a type-5 sequence: duration, then compound frame index.
     */
    private short[] timings;
    /**
     * Prefix sums: where each sequence's steps start in timings, and where each compound frame's
     * parts start in partIndices and partFrames.
     */
    private byte[] groupStarts, partStarts;
    /**
     * Two bytes per step of a non-compound sequence: layout index, then unsigned duration.
     */
    public byte[] frameData;
    /**
     * Sum of step durations per sequence, in the units that ticks / 10 is compared against.
     */
    public int[] sequenceLengths;
    public short sequenceCount;
    public short[] sequenceStarts;
    /**
     * Set by each sequence lookup when non-looping time has reached the end of the sequence.
     */
    public boolean finished;
    private int formatType;
    /**
     * Next free slot in cache.
     */
    public int cacheTop;

    /**
     * Any exception is printed and swallowed, leaving the fields read so far. Unlike the other
     * constructor this one leaves basePath unset, and type-6 loading appends frame numbers to
     * basePath.
     */
    public SpriteSheet(byte[] bytes, int palette, int cacheSize, boolean unusedFlag, boolean skipImages) {
    	try {
    		paletteRow = (byte) palette;
    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, bytes.length);
    		DataInputStream dis = new DataInputStream(bais);
    		// The first and third header bytes are read only to advance the stream; the second
    		// selects the format.
    		dis.readByte();
    		formatType = dis.readByte();
    		dis.readByte();
    		if (this.formatType == 5) {
    			this.readSequences(dis);
    		} else {
    			this.readBody(cacheSize, dis, skipImages);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Same parsing as the other constructor, but basePath is set first so type-6 frame images are
     * found as basePath followed by a four-digit number.
     */
    public SpriteSheet(byte[] data, int palette, int cacheSize, boolean unusedFlag, boolean skipImages, String basePath) {
        this.basePath = basePath;
    	try {
            paletteRow = (byte) palette;
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream dis = new DataInputStream(bais);
            dis.readByte();
            formatType = dis.readByte();
            dis.readByte();

            if (formatType == 5) {
                readSequences(dis);
            } else {
                readBody(cacheSize, dis, skipImages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only the frame images and the per-layout sizes into an existing object. usedFrames,
     * when not null, picks per frame whether its image is decoded; it must have at least
     * frameCount entries.
     */
    public final void load(byte[] bytes, int cacheSize, boolean[] usedFrames) {
    	try {
    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, bytes.length);
    		DataInputStream dis = new DataInputStream(bais);
    		dis.readByte();
    		formatType = dis.readByte();
    		dis.readByte();
    		if (formatType == 5) {
			    readSequences(dis);
		    } else {
    			boolean hasExtra = false;
    			// The body repeats the readBody layout up to the frames, so the same optional
    			// extra block is skipped; layouts and sequences after the frames are not read
    			// again.
    			if (hasExtra = dis.readBoolean()) {
    				skipExtras(dis);
    			}
			    frameCount = dis.readShort();
			    this.cacheSize = cacheSize;
			    // skipImages is true here, so with usedFrames null no image is decoded and only
			    // sizes are refreshed.
			    readFrames(dis, frameCount, true, usedFrames);
			    // Type-6 sizes come from the loaded images, so layout sizes are recomputed over
			    // the frameStarts kept from construction.
			    if (formatType == 6) {
				    frameHeights = new short[frameStarts.length + -1 + 1];
				    int k = 0;
				    for (; k < frameStarts.length + -1; k++) {
					    frameHeights[k] = (short) getHeight(k);
				    }
				    frameWidths = new short[frameStarts.length + -1 + 1];
				    for (k = 0; k < frameStarts.length + -1; k++) {
					    frameWidths[k] = (short) getWidth(k);
				    }
			    }
		    }
	    } catch (Exception e) {
    		e.printStackTrace();
	    }
    }

    /**
     * rows is set only when type-2 data is parsed, so for other types it stays 0 and every call is
     * ignored.
     */
    public final void setPaletteRow(int row) {
        if (row >= rows) {
            return;
        }
        paletteRow = (byte) row;
    }

    /**
     * Renders every frame of a type-2 sheet in the current palette row into frames, frees the run
     * and cache data and switches to -2 so paintFrame draws images; later palette changes no
     * longer affect these images.
     */
    public final void prepare() {
        if (formatType == 2) {
            frames = new Image[frameCount];

            for (int i = 0; i < frameCount; i++) {
                // With dontDraw set and zero coordinates, paintCached neither crops nor
                // translates, so the null Graphics is never used.
                paintCached(null, i, 0, 0, 0, true);
            }

            runLengths = null;
            runStarts = null;
            cache = null;
            pixelData = null;
            cacheIndex = null;
            formatType = -2;
        }
    }

    /**
     * Width of a single frame image, not of a layout.
     */
    public final int getFrameWidth(int frame) {
        return readUnsignedShort(frameSizes, frame << 1);
    }

    /**
     * Width computed by getWidth when the sheet was read.
     */
    public final int getLayoutWidth(int i) {
        return frameWidths[i];
    }

    /**
     * Bounding width of a layout, from the leftmost entry x to the farthest x plus frame width;
     * e.g. entries at x -10 width 20 and x 5 width 30 give 35 - (-10) = 45. Entry transforms are
     * not taken into account.
     */
    public final int getWidth(int frame) {
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;

        // A compound (type 5) frame spans the layouts of all its parts, which their sub-sheets
        // draw at the same point.
        for (int p = 0; p < (formatType == 5 ? subPartCounts[frame] : 1); p++) {
            SpriteSheet s = formatType == 5 ? subSprites[partIndices[partStarts[frame] + p]] : this;
            int f = formatType == 5 ? partFrames[partStarts[frame] + p] : frame;
            for (int i = s.frameStarts[f]; i < s.frameStarts[f + 1]; i += 4) {
                byte[] entry = s.readEntry(i);
                short x = getOffsetX(entry);
                int frm = decodeFrameIndex(entry);
                int w = s.getFrameWidth(frm);
                left = Math.min(left, x);
                right = Math.max(right, x + w);
            }
        }
        return right - left;
    }

    public final int getLayoutHeight(int i) {
        return frameHeights[i];
    }

    /**
     * Same scheme as getWidth, over y offsets and frame heights.
     */
    public final int getHeight(int frame) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int p = 0; p < (formatType == 5 ? subPartCounts[frame] : 1); p++) {
            SpriteSheet s = formatType == 5 ? subSprites[partIndices[partStarts[frame] + p]] : this;
            int f = formatType == 5 ? partFrames[partStarts[frame] + p] : frame;
            for (int i = s.frameStarts[f]; i < s.frameStarts[f + 1]; i += 4) {
                byte[] entry = s.readEntry(i);
                short y = getOffsetY(entry);
                int frm = decodeFrameIndex(entry);
                int h = s.getFrameHeight(frm);
                min = Math.min(min, y);
                max = Math.max(max, y + h);
            }
        }
        return max - min;
    }

    /**
     * Skips a 4-byte field and then a count-prefixed list whose entries are two shorts (4 bytes)
     * each.
     */
    private static void skipExtras(DataInputStream dataInputStream) throws IOException {
        dataInputStream.skipBytes(4);
        dataInputStream.skipBytes(dataInputStream.readShort() * 2 * 2);
    }

    /**
     * Big-endian 16-bit value from two bytes.
     */
    private static short readShortAt(byte[] bytes, int i) {
        return (short) (((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF));
    }

    /**
     * Sign-extends a 10-bit value: low 8 bits from bytes[i], top 2 bits in bits 0-1 of bytes[i+1];
     * when bit 1 is set, XOR with 0xFC fills bits 10-15. E.g. high bits 3 with low 0xFE give
     * 0xFFFE = -2, high bits 1 with low 0x10 give 272; range -512 to 511.
     */
    private static short readPackedShort(byte[] bytes, int i) {
        final byte signBit = (byte) (bytes[i + 1] & 2);
        final int signMask = signBit == 0 ? 0 : -1;
        final byte highByte = (byte) (bytes[i + 1] ^ signMask & 252);
        final int high = (highByte << 8) & 0xFF00;

        return (short) (high | (bytes[i] & 0xFF));
    }

    /**
     * Fills frameSizes and frames, or the run data for type 2, for count frames; usedFrames, when
     * given, overrides skipImages per frame.
     */
    private void readFrames(DataInputStream dataInputStream, int count, boolean skipImages, boolean[] usedFrames) throws IOException {
        if (this.formatType == -2) {
            frameSizes = new short[count << 2];
            int maxFrameSize = 0;

            for (int i2 = 0; i2 < count; ++i2) {
                readFrameSize(dataInputStream, i2);
            }

            // Each palette row is stored as a full PNG palette block of equal size. Only the block
            // at paletteRow is kept; the others are skipped so the stream stays aligned.
            final int paletteCount = dataInputStream.read();
            final int size = dataInputStream.readInt();
            byte[] palette = new byte[size];

            for (int i = 0; i < paletteCount; ++i) {
                if (i == paletteRow) {
                    dataInputStream.read(palette);
                    dataInputStream.skip((paletteCount - i - 1) * size);
                    break;
                } else {
                    dataInputStream.skip(size);
                }
            }

            // head goes before the palette and end after each frame's data; the int read next
            // reserves room for frame data in the shared buffer.
            byte[] head = new byte[dataInputStream.readInt()];
            dataInputStream.read(head);
            byte[] end = new byte[dataInputStream.readInt()];
            dataInputStream.read(end);

            // Every frame is assembled in this one buffer as head, palette, frame data, end, so
            // only the data and end change per frame.
            byte[] imageStart = new byte[head.length + dataInputStream.readInt() + palette.length + end.length];
            System.arraycopy(head, 0, imageStart, 0, head.length);
            System.arraycopy(palette, 0, imageStart, head.length, palette.length);
            frames = new Image[count];

            for (int i = 0; i < count; ++i) {
                final int index2 = i << 1;
                if (usedFrames != null) {
                    skipImages = !usedFrames[i];
                }
                frames[i] = skipImages ? skipImage(dataInputStream, imageStart, head, palette) : readImage(dataInputStream, imageStart, head, palette, end, readUnsignedShort(this.frameSizes, index2), readUnsignedShort(this.frameSizes, index2 + 1));
            }
        } else if (formatType == 2) {

            frameSizes = new short[count << 1];
            int maxFrameSize = 0;

            for (int i2 = 0; i2 < count; ++i2) {
                readFrameSize(dataInputStream, i2);
                // Tracks the largest frame area so the cache can always fit one whole frame after
                // clearing.
                int size = (0xFFFF & frameSizes[i2 << 1]) * (0xFFFF & frameSizes[(i2 << 1) + 1]);
                maxFrameSize = size > maxFrameSize ? size : maxFrameSize;
            }

            rows = dataInputStream.readByte();
            columns = dataInputStream.readByte() & 0xFF;
            pixelBits = dataInputStream.readByte() & 0xFF;

            // 2 to the power pixelBits, e.g. 3 gives 8; with 0 bits every run is one pixel.
            pixelRepeat = pixelBits == 0 ? 1 : 2 << pixelBits - 1;
            // Each palette colour is 2 bytes of 4-bit ARGB.
            final byte[] packedPixels = new byte[rows * columns * 2];
            dataInputStream.read(packedPixels);

            pixelData = new int[rows * columns * pixelRepeat];

            for (int r = 0; r < rows; ++r) {
                int offset = (r * columns) * 2;
                for (int i = 0; i < columns; ++i, offset += 2) {
                    final int argb = decodeColor(packedPixels, offset);
                    for (int j = 0; j < pixelRepeat; ++j) {
                        pixelData[pixelRepeat * columns * r + (pixelRepeat * i + j)] = argb;
                    }
                }
            }

            final int totalRuns = dataInputStream.readInt();
            // runStarts[i]..runStarts[i+1] is the run range of frame i. The extra last entry
            // lets the last frame use the same bound.
            runStarts = new int[count + 1];
            for (int i = 0; i < count; ++i) {
                runStarts[i] = dataInputStream.readInt();
            }
            runStarts[count] = totalRuns;

            runLengths = new byte[totalRuns];
            for (int i2 = 0; i2 < totalRuns; ++i2) {
                runLengths[i2] = dataInputStream.readByte();
            }

            // E.g. pixelBits 3 gives shift 5 and mask 0x1F, so run byte 0xA4 is colour 4 for (0xA4
            // >>> 5) + 1 = 6 pixels.
            runShift = (byte) (8 - pixelBits);
            pixelMask = 0xFF >>> pixelBits;
            cacheSize = maxFrameSize > cacheSize ? maxFrameSize : cacheSize;
            cache = new int[cacheSize];
            // Indexed by frameCount * paletteRow + frame, one slot per frame in each palette row.
            cacheIndex = new int[(count * rows) << 1];

            // Every slot starts at -1, so each frame decodes on first paint.
            clearCache();

            System.gc();
        } else if (formatType == 6) {
            frameSizes = new short[count << 2];
            int maxFrameSize = 0;
            frames = new Image[count];

            for (int i2 = 0; i2 < count; ++i2) {
                if (usedFrames != null) {
                    skipImages = !usedFrames[i2];
                }
                if (!skipImages) {
                    // Zero-pads to four digits: frame 7 loads basePath + "0007.png", frame 42
                    // "0042.png", frame 1000 "1000.png".
                    String numStr = "";
                    if (i2 < 1000) numStr += "0";
                    if (i2 < 100) numStr += "0";
                    if (i2 < 10) numStr += "0";
                    frames[i2] = loadImage(basePath + numStr + i2 + ".png");
                    // Skipped frames keep width and height 0 and a null image.
                    frameSizes[i2 << 1] = (short) frames[i2].getWidth();
                    frameSizes[(i2 << 1) + 1] = (short) frames[i2].getHeight();
                }
           }
        }
    }

    /**
     * Unpacks 3 bytes into two 12-bit values: the high nibble of byte 0 with byte 1 is the width,
     * the low nibble with byte 2 the height; e.g. 0x12 0x34 0x56 give 0x134 = 308 by 0x256 = 598.
     */
    private void readFrameSize(DataInputStream dataInputStream, int i) throws IOException {
        final byte[] sizeBytes = new byte[3];
        dataInputStream.read(sizeBytes, 0, 3);
        byte justFirst4bits = (byte) ((sizeBytes[0] >> 4) & 0x0F);
        byte justLast4bits = (byte) (sizeBytes[0] & 0x0F);
        short realFrameWidth = readShortAt(new byte[]{justFirst4bits, sizeBytes[1]}, 0);
        short realFrameHeight = readShortAt(new byte[]{justLast4bits, sizeBytes[2]}, 0);
        frameSizes[i << 1] = realFrameWidth;
        frameSizes[(i << 1) + 1] = realFrameHeight;
    }

    /**
     * Reads one frame's data after head and palette, appends end, writes width and height
     * big-endian at 16 and 20 and recomputes the CRC over the 17 bytes from 12, stored at 29; in a
     * PNG stream these are the IHDR chunk type and data and its CRC.
     */
    private static Image readImage(DataInputStream dataInputStream, byte[] output, byte[] start, byte[] palette, byte[] end, int frameW, int frameH) throws IOException {
        long crc;
        int headerLen = start.length + palette.length;
        final int pixelDataLength = dataInputStream.readInt();
        dataInputStream.read(output, headerLen, pixelDataLength);
        System.arraycopy(end, 0, output, headerLen + pixelDataLength, end.length);
        writeInt(frameW, output, 16);
        writeInt(frameH, output, 20);
        crc = crc32(output, 12, 17);
        writeInt((int) crc, output, 29);
        // The image covers only this frame's bytes, so bytes left past that length by a longer
        // earlier frame are ignored.
        return Image.createImage(output, 0, pixelDataLength + headerLen + end.length);
    }

    /**
     * Reads the frame's data only to advance the stream; the frame stays null and must not be
     * drawn.
     */
    private static Image skipImage(DataInputStream dataInputStream, byte[] output, byte[] start, byte[] palette) throws IOException {
    	dataInputStream.read(output, start.length + palette.length, dataInputStream.readInt());
    	return null;
    }

    private static void writeInt(int i, byte[] array, int offset) {
        array[offset] = (byte) ((i & 0xFF000000) >> 24);
        array[offset + 1] = (byte) ((i & 0x00FF0000) >> 16);
        array[offset + 2] = (byte) ((i & 0x0000FF00) >> 8);
        array[offset + 3] = (byte) ((i & 0x000000FF));
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320 and inverted start and end value, returned
     * unsigned in a long.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int k = i;
                int j = 8;

                while (--j >= 0) {
                    if ((k & 1) != 0) {
                        k = k >>> 1 ^ 0xEDB88320;
                    } else {
                        k >>>= 1;
                    }
                }
                crcTable[i] = k;
            }
        }
        int c = -1;
        while (--length >= 0) {
            c = crcTable[(c ^ bytes[offset++]) & 0xFF] ^ (c >>> 8);
        }
        c = ~c;
        return ((long) c) & 0xffffffffL;
    }

    private static Image loadImage(String path) {
        return Assets.getInstance().loadImage(path);
    }

    /**
     * Reads a compound sheet: named sub-sheets, compound frames as lists of (sub-sheet, frame)
     * parts, and sequences of (duration, compound frame) steps, then derives offsets, sequence
     * lengths and compound sizes. Exceptions are printed and leave the sheet partly filled.
     */
    private void readSequences(DataInputStream dataInputStream) {
        try {
            this.subCount = dataInputStream.readByte();
            this.subNames = new String[this.subCount];
            this.subSprites = new SpriteSheet[this.subCount];

            int i = 0;
            while (i < this.subCount) {
                // Each name is a length byte followed by that many UTF-16 chars.
                char[] c = new char[dataInputStream.readByte()];
                for (int j = 0; j < c.length; ++j) {
                    c[j] = dataInputStream.readChar();
                }
                this.subNames[i] = new String(c);
                // Sub-sheets are parsed immediately with a 10000-pixel cache, their images decoded;
                // a type-6 sub-sheet names its frame images after its own name.
                this.subSprites[i] = new SpriteSheet(Assets.getInstance().loadBytes(this.subNames[i], false), 0, 10000, true, false, this.subNames[i]);
                ++i;
            }

            this.compoundCount = dataInputStream.readByte();

            this.subPartCounts = new byte[this.compoundCount];
            dataInputStream.read(this.subPartCounts);

            i = 0;
            // The total part count over all compound frames sizes the part arrays.
            for (int i2 = 0; i2 < this.compoundCount; ++i2) {
                i += this.subPartCounts[i2];
            }

            this.partIndices = new byte[i]; // sub-sheet index of each part
            this.partFrames = new short[i]; // frame index within that sub-sheet
            for (int i2 = 0; i2 < i; ++i2) {
                this.partIndices[i2] = dataInputStream.readByte();
                this.partFrames[i2] = dataInputStream.readShort();
            }

            this.sequenceCount = dataInputStream.readByte();

            this.groupSizes = new byte[this.sequenceCount];
            dataInputStream.read(this.groupSizes);

            int j = 0;
            for (int i2 = 0; i2 < this.sequenceCount; ++i2) {
                j += this.groupSizes[i2];
            }

            this.timings = new short[j * 2];

            for (int i2 = 0; i2 < j; ++i2) {
                this.timings[i2 * 2] = dataInputStream.readShort();
                this.timings[i2 * 2 + 1] = dataInputStream.readShort();
            }

            this.partStarts = new byte[this.compoundCount];
            for (int i2 = 0; i2 < this.compoundCount; ++i2) {
                // Sum of the part counts before i; e.g. counts 2, 3, 1 give starts 0, 2, 5.
                this.partStarts[i2] = i2 == 0 ? 0 : (byte) (this.partStarts[i2 - 1] + this.subPartCounts[i2 - 1]);
            }

            this.sequenceLengths = new int[this.sequenceCount];
            this.groupStarts = new byte[this.sequenceCount];

            int total = 0;
            for (i = 0; i < this.sequenceCount; ++i) {
                int length = 0;
                int groupCount = this.groupSizes[i];

                for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                    // total walks timings in step order across all sequences, so each sequence
                    // sums only its own durations.
                    final short duration = this.timings[2 * total++];
                    length += duration;
                }
                this.sequenceLengths[i] = length;
                this.groupStarts[i] = i == 0 ? (byte) 0 : (byte) (this.groupSizes[i - 1] + this.groupStarts[i - 1]);
            }

            // Sizes need partStarts and the sub-sheets, so they are computed last.
            this.frameHeights = new short[this.compoundCount + 1];
            for (int i2 = 0; i2 < this.compoundCount; ++i2) {
                this.frameHeights[i2] = (short) this.getHeight(i2);
            }

            this.frameWidths = new short[this.compoundCount + 1];
            for (int i2 = 0; i2 < this.compoundCount; ++i2) {
                this.frameWidths[i2] = (short) this.getWidth(i2);
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads, in order, an optional extra block, the frames, the layouts and the sequences; layout
     * sizes are computed in between because getWidth and getHeight need both frameSizes and
     * frameStarts.
     */
    private void readBody(int cacheSize, DataInputStream dataInputStream, boolean skipImages) throws IOException {
    	int i;
    	boolean hasExtra = false;
    	if (hasExtra = dataInputStream.readBoolean()) {
    		skipExtras(dataInputStream);
    	}
    	frameCount = dataInputStream.readShort();
    	this.cacheSize = cacheSize;
    	readFrames(dataInputStream, frameCount, skipImages, null);
    	final short frameStartsLen = dataInputStream.readShort();
    	// Stored values are cumulative entry counts; times 4 they become byte offsets, and the
    	// leading 0 lets layout i span frameStarts[i] to frameStarts[i+1].
    	frameStarts = new short[frameStartsLen + 1];
    	frameStarts[0] = 0;
    	for (i = 0; i < frameStartsLen; i++) {
    		frameStarts[i + 1] = (short) (dataInputStream.readShort() * 4);
    	}
    	// After the loop i equals the layout count, so frameStarts[i] is the total size of all
    	// entries.
    	frameBytes = new byte[frameStarts[i]];
    	dataInputStream.read(frameBytes);
    	frameHeights = new short[frameStarts.length + -1 + 1];
    	int k;
    	for (k = 0; k < frameStarts.length + -1; k++) {
    		frameHeights[k] = (short) getHeight(k);
    	}
    	frameWidths = new short[frameStarts.length + -1 + 1];
    	for (k = 0; k < frameStarts.length + -1; k++) {
    		frameWidths[k] = (short) getWidth(k);
    	}
	    sequenceCount = dataInputStream.readShort();
	    sequenceStarts = new short[sequenceCount + 1];
	    sequenceStarts[0] = 0;
	    int j;
	    for (j = 0; j < sequenceCount; j++) {
		    // Same scheme with 2 bytes per step.
		    sequenceStarts[j + 1] = (short) (dataInputStream.readShort() * 2);
	    }
	    frameData = new byte[sequenceStarts[j]];
	    dataInputStream.read(frameData);
	    sequenceLengths = new int[sequenceStarts.length + -1];
	    for (k = 0; k < sequenceLengths.length;) {
		    sequenceLengths[k] = 0;
		    int m = 0;
		    // Adds the unsigned duration byte of each step; e.g. durations 3 and 5 give a length
		    // of 8.
		    for (; m < (sequenceStarts[k + 1] - sequenceStarts[k]) / 2; m++) {
			    sequenceLengths[k] += frameData[sequenceStarts[k] + m * 2 + 1] & 0xff;
		    }
		    k++;
	    }
	    System.gc();

    }

    /**
     * Reports whether ticks, without looping, has reached the end of sequence seq.
     */
    public final boolean hasEnded(int seq, long ticks) {
        findSequenceFrame(seq, ticks, false);
        return finished;
    }
    
    /**
     * Draws the step of sequence seq active at ticks and returns its step index, or -1 once a
     * non-looping sequence has ended; the last step is still drawn then.
     */
    public final int drawSequence(Graphics gfx, int seq, long ticks, int x, int y, int mirror, boolean looping) {
        int i = findSequenceFrame(seq, ticks, looping);

        // For type 5 the lookup already returns a compound frame; otherwise it returns the step
        // offset in frameData, whose first byte is the layout index.
        int idx = formatType == 5 ? i : frameData[i] & 0xFF;
        // draws frame
        drawFrame( gfx, idx, x, y, mirror);
        return finished ? -1 : lastStep;
    }

    /**
     * Finds the step whose cumulative duration first reaches ticks/10. Example with durations 3
     * and 5: 4 units reaches 8 at step 1. Zero ticks select step 0. lastStep and finished are
     * updated as side effects.
     */
    private int findSequenceFrame(int seq, long ticks, boolean isLoop) {
        int targetFrame;
        this.finished = false;
        long nticks = (ticks /= 10L); // durations are counted in units of 10

        // ticks wrap around the sequence length when looping, otherwise they are clamped to it
        if (isLoop) {
            // Looping needs a non-zero sequence length, as the modulus would throw.
            nticks %= this.sequenceLengths[seq];
        } else if (nticks >= this.sequenceLengths[seq]) {
            this.finished = true;
            nticks = this.sequenceLengths[seq];
        }

        int ticks_passed = 0;
        int group = 0;

        if (formatType == 5) {
            group = groupStarts[seq];
        }

        while (ticks_passed < nticks) {
            // Type 5 reads the duration from timings; the others read the unsigned second byte of
            // the step in frameData.
            ticks_passed += formatType == 5 ? this.timings[group * 2] : this.frameData[this.sequenceStarts[seq] + group * 2 + 1] & 0xFF;
            // The step advances only while the target lies beyond the running sum, so the loop
            // stops on the step that reaches it.
            if (ticks_passed < nticks) {
                ++group;
            }
        }
        lastStep = group;

        if (formatType == 5) {
	        targetFrame = this.timings[group * 2 + 1];
        } else {
	        targetFrame = this.sequenceStarts[seq] + group * 2;
        }
        return targetFrame;
    }

    /**
     * transform uses the MIDP Sprite transform numbers that drawRegion takes: mirrorX negates x
     * for 2, 3, 6 and 7, mirrorY negates y for 1, 3, 5 and 7, and 4 to 7 swap the axes. Type 5
     * hands each part to its sub-sheet at the same point.
     */
    public final void drawFrame(Graphics gfx, int frame, int x, int y, int transform) {
        // True only for transforms 0 and 2.
        final boolean hFlip = (transform | 2) == 2;
        
        if (this.formatType == 5) {
            int firstPart = this.partStarts[frame];
            int i = 0;
            while (i < this.subPartCounts[frame]) {
                this.subSprites[this.partIndices[firstPart + i]].drawFrame(gfx, this.partFrames[firstPart + i], x, y, transform);
                ++i;
            }
        } else {
            for (int i = this.frameStarts[frame]; i < this.frameStarts[frame + 1]; i += 4) {
                int fW, fH, transformX, transformY, subFrame;
                final byte[] entry = this.readEntry(i);
                subFrame = decodeFrameIndex(entry);
                short subX = this.getOffsetX(entry);
                short subY = this.getOffsetY(entry);
                fW = this.getFrameWidth(subFrame);
                // Mirroring maps an entry at x with width w to -x - w, keeping it on the far side
                // of the anchor: x 4 with width 10 becomes -14.
                transformX = mirrorX(transform, fW, subX);
                fH = this.getFrameHeight(subFrame);
                transformY = mirrorY(transform, fH, subY);
                final byte transformIndex = getEntryFlags(i);

                if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
                    final int temp = transformX;
                    transformX = transformY;
                    transformY = temp;
                }
                // A rotated entry turns about its centre, so its top-left moves by half the
                // difference of width and height.
                if (transformIndex == 5 || transformIndex == 6 || transformIndex == 7 || transformIndex == 4) {
                    final int subCenterX = transformX + fW / 2;
                    final int subCenterY = transformY + fH / 2;
                    transformX = subCenterX - fH / 2;
                    transformY = subCenterY - fW / 2;
                }
                // Since hFlip is true for 2, this shift applies only to 3, 6 and 7, and only when
                // the entry x is not negative.
                if ((transform == 2 || transform == 3 || transform == 6 || transform == 7) && subX >= 0 && !hFlip) {
                    transformX += this.getLayoutWidth(frame);
                }
                // The sheet transform and the entry transform are combined by XOR.
                paintFrame(gfx, subFrame, x + transformX, y + transformY, transform ^ transformIndex);
            }
        }
    }

    /**
     * Copies the 4 entry bytes starting at byte offset i of frameBytes.
     */
    public final byte[] readEntry(int i) {
        final byte[] entry = new byte[4];
	    System.arraycopy(frameBytes, i, entry, 0, 4);
        return entry;
    }

    /**
     * Bits 5-6 of byte 0 plus byte 2 form the signed 10-bit x offset. getOffsetY uses bits 3-4
     * and byte 3.
     */
    private static short getOffsetX(byte[] entry) {
        byte highBits = (byte) ((byte) (entry[0] >> 5) & 3);
        return readPackedShort(new byte[]{entry[2], highBits}, 0);
    }

    private static short getOffsetY(byte[] entry) {
        final byte highBits = (byte) ((byte) (entry[0] >> 3) & 3);
        return readPackedShort(new byte[]{entry[3], highBits}, 0);
    }

    private byte getEntryFlags(int i) {
        return (byte) (7 & frameBytes[i]);
    }

    /**
     * 9-bit frame index, bit 7 of byte 0 above byte 1, so 0 to 511.
     */
    public static short decodeFrameIndex(byte[] entry) {
        final byte highBit = (byte) (entry[0] >>> 7 & 1);
        return readShortAt(new byte[]{highBit, entry[1]}, 0);
    }

    private static int mirrorY(int transform, int size, int y) {
        int result = y;
        if (transform == 1 || transform == 3 || transform == 5 || transform == 7) {
            result = -y - size;
        }
        return result;
    }

    private static int mirrorX(int transform, int size, int x) {
        int result = x;
        if (transform == 2 || transform == 3 || transform == 6 || transform == 7) {
            result = -x - size;
        }
        return result;
    }

    public final void paintFrame(Graphics graphics, int subFrame, int x, int y, int transform) {
        // Type 2 draws from the run cache; every other type, including -2 after prepare, draws the
        // frame Image.
        if (formatType != 2)   drawImageFrame(graphics, subFrame, x, y, transform);
        else paintCached(graphics, subFrame, x, y, transform, false);
    }

    private void drawImageFrame(Graphics graphics, int subFrame, int x, int y, int transform) {
        if (transform != 0) {
            // Anchor 20 is TOP | LEFT, so x, y is the top-left corner.
            graphics.drawRegion(this.frames[subFrame], 0, 0, this.frames[subFrame].getWidth(), this.frames[subFrame].getHeight(), transform, x, y, 20);
        } else {
            graphics.drawImage(this.frames[subFrame], x, y, 20);
        }
    }

    /**
     * Decodes frame subFrame for the current palette row into cache on first use, then draws it,
     * or with dontDraw stores it as an Image in frames.
     */
    private void paintCached(Graphics graphics, int subFrame, int x, int y, int transform, boolean dontDraw) {
        int offset = 0;
    	int w = this.frameSizes[subFrame << 1];
        int h = this.frameSizes[(subFrame << 1) + 1];
        final int index = subFrame;
        
        offset = 0;
        int start;
        // Each palette row caches its own copy of a frame.
        if ((start = this.cacheIndex[this.frameCount * this.paletteRow + subFrame]) == -1) {
            int cacheTop = this.cacheTop;
            // When the frame does not fit after cacheTop, every cached frame is dropped and
            // decoding restarts at 0; cacheSize is at least the largest frame, so it then fits.
            if ((this.cacheSize - (cacheTop + w * h)) < 0) {
                this.clearCache();
                cacheTop = 0;
            }
            this.cacheIndex[this.frameCount * this.paletteRow + subFrame] = cacheTop;
            start = cacheTop;
            // Runs are decoded in order and must add up to w * h pixels.
            for (int i = this.runStarts[index]; i < this.runStarts[index + 1]; ++i) {
                final long systemTime = System.currentTimeMillis();
                int colorIndex = this.pixelMask & this.runLengths[i];
                int length = ((this.runLengths[i] & 0xFF) >>> this.runShift) + 1;
                final int paletteOffset = paletteRow * pixelRepeat * columns;
                // Copies length identical colours from the palette row; e.g. colour 4 with
                // pixelRepeat 8 starts at paletteOffset + 32.
                System.arraycopy(pixelData, paletteOffset + (colorIndex * pixelRepeat), cache, cacheTop, length);
                cacheTop += length;
            }
            this.cacheTop = cacheTop;
        }
        if (transform != 0) {
            // A transformed frame gets its own array starting at index 0, as createRGBImage reads
            // from there.
            drawBuffer = new int[w * h];
            System.arraycopy(cache, start, drawBuffer, 0, w * h);
        } else {
            drawBuffer = cache;
        }
        if (transform == 0) {
            int xOffset = 0;
            int yOffset = 0;
            // For untransformed draws the off-screen top or left part is cropped: x -3 with width
            // 10 keeps columns 3 to 9, 7 wide, drawn at x 0.
            if (x < 0) {
                xOffset = -x;
                x = 0;
            }
            if (y < 0) {
                yOffset = -y;
                y = 0;
            }
            if (xOffset != 0 || yOffset != 0) {
                final int lw = w - xOffset;
                final int lh = h - yOffset;
                // A frame wholly off the top or left draws nothing.
                if (lw <= 0 || lh <= 0) {
                    return;
                }
                final int[] array = new int[lw * lh];
                int offset2 = start + yOffset * w + xOffset;
                int k = 0;
                while (k < array.length) {
                    // Copies row by row, stepping w in the cache and lw in the new array.
                    System.arraycopy(this.cache, offset2, array, k, lw);
                    offset2 += w;
                    k += lw;
                }
                this.drawBuffer = array;
	            start = 0;
	            w = lw;
	            h = lh;
            }
        }
        int tempX = 0;
        int tempY = 0;
        // Only transformed draws can still have negative coordinates here; the origin is moved so
        // the draw call gets 0, 0, and is restored afterwards.
        boolean translated = (x < 0 || y < 0);
        if (translated) {
            tempX = x;
            tempY = y;
            x = 0;
            y = 0;
            graphics.translate(tempX, tempY);
        }
        if (dontDraw) {
            // createRGBImage reads from index 0, so the frame is moved to the front of drawBuffer,
            // which here is cache itself.
            if (start > 0) {
                for (int i = 0; i < w * h; ++i) {
                    this.drawBuffer[i] = this.drawBuffer[start + i];
                }
            }
            this.frames[subFrame] = Image.createRGBImage(this.drawBuffer, w, h, true);
        } else if (transform != 0) {
            Image tempImage = Image.createRGBImage(this.drawBuffer, w, h, true);
            graphics.drawRegion(tempImage, 0, 0, w, h, transform, x, y, 20);
        } else {
            // drawRGB reads straight from the cache at start with scanline w, without copying.
            graphics.drawRGB(this.drawBuffer, start, w, x, y, w, h, true);
        }
        if (translated) {
            graphics.translate(-tempX, -tempY);
        }
    }

    public final int getFrameHeight(int subFrame) {
        return readUnsignedShort(frameSizes, (subFrame << 1) + 1);
    }

    private static int readUnsignedShort(short[] array, int i) {
        return (0xFFFF & array[i]);
    }

    /**
     * Expands 4-bit A, R, G and B nibbles to 8 bits by multiplying by 17 (0xF becomes 0xFF); e.g.
     * bytes 0xF8 0x3C give 0xFF8833CC.
     */
    private static int decodeColor(byte[] data, int offset) {
        final int a = ((data[offset] & 0xF0) * 17) << 20;
        final int r = ((data[offset] & 0x0F) * 17) << 16;
        final int g = ((data[offset + 1] & 0xF0) * 17) << 4;
        final int b = (data[offset + 1] & 0x0F) * 17;
        return a | r | g | b;
    }

    /**
     * Marks every frame in every palette row as not cached; the caller resets cacheTop.
     */
    private void clearCache() {
        int i = 0;
        for (int length = this.cacheIndex.length; i < length; ++i) {
            this.cacheIndex[i] = -1;
        }
    }
}
