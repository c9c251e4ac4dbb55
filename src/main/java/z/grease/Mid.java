/*
 * Boots the game as a MIDlet and keeps its launch settings: the first startApp shows a temporary
 * GameCanvas and starts a worker thread, and run() then reads the application properties, restores
 * the saved settings, derives the game-link and menu flags, runs the canvas loop and shuts down
 * when that loop returns. Settings persist as one XTEA-encrypted record, written through
 * saveSettings, saveRecord, writeRecord and encrypt, and read back through loadSettings,
 * readRecord and decrypt. getProperty reads through the static instance, so startApp must set
 * instance before any property is read. buildMenuItems reads the final flag values, so it runs
 * only after loadProperties has set them.
 */
package z.grease;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.Assets;
import game.GameCanvas;
import game.MusicPlayer;

public class Mid extends MIDlet implements Runnable {

  // instance
  public Display display;
  public Thread thread;

  // game description
  public static String userId = "";
  /**
   * These fields stay empty until loadProperties fills them from application properties, and
   * buildUrl sends them as positional query fields.
   */
  public static String rapsCode = "";
  public static String sourceId = "";
  public static String serviceId = "";
  public static String sourceCountry = "";
  public static String extendedData = "";
  public static String infoUrl = "";

  // GMG settings
  public static String mode = "";
  public static String url = "";
  public static String type = "";
  public static String location = "";
  public static String appState = "";
  public static String wapConnection = "";
  /**
   * This is null until loadProperties runs, where it defaults to "5", and it is the first field of
   * every buildUrl query.
   */
  public static String operation;
  
  // engine part
  public static Mid instance;
  /**
   * startApp creates this canvas only for the first paint and then clears it, so run() builds the
   * canvas that is actually played.
   */
  public static GameCanvas canvas;

  /**
   * This can stay null when the property is missing; buildPgUrl then appends it as the text
   * "null".
   */
  public static String pgServer;

  // oper flags
  public static boolean gameEnabled = false;

  public static boolean slideshow = false;
  
  public static boolean appOpen = false;
  public static boolean bootMode = false;
  public static boolean menuMode = false;
  public static boolean exitMode = false;
  public static String version;
  public static boolean wapMode = false;
  public static boolean cheatsEnabled = false;

  // slideshow
  public static int slideAmount = 0;

  public static boolean soundOn = false;

  // Language
  public static short[] indexes = {0x0000, 0x0001, 0x0002, 0x0003, 0x0004};
  /**
   * The entries line up by index with languageNames and languageCodes, and languageIndex selects
   * the same position in all three.
   */
  public static final String[] languageKeys = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};

  public static final String [] languageNames =
  {
     "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" 
  };

  public static String[] languageCodes={"en", "fr", "de", "it", "es"};


  // etc
  public static int languageIndex = -1;
  // XTEA key for the record store data
  public static int xteaKey[] =
  {
    0x00000000, 0x00000000, 0x00000000, 0x00000000
  };

  public static int centerX = 120;
  public static int centerY = 152;

   /**
    * The platform calls this, and so does shutdown() on the normal exit path; all cleanup is left
    * to the canvas.
    */
   public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
    // all handled in canvas by "shutdown"
     canvas.shutdown();
  }  //destroyApp


  /**
   * run() calls this after canvas.run() returns: music stops first, then destroyApp(true), then
   * notifyDestroyed ends the MIDlet.
   */
  public final void shutdown() {
     //Clear music
     MusicPlayer.getInstance();
     MusicPlayer.stopAll();
    try {
       destroyApp(true);
       notifyDestroyed();
    } // try
    
    catch (MIDletStateChangeException msce) {
       msce.printStackTrace();
    }// catch MIDletStateChangeException msce
    
  } // shutdown

  /**
   * The null check covers the window between startApp clearing canvas and run() creating the real
   * one.
   */
  public void pauseApp() {
     if (canvas != null)
     {
        canvas.hideNotify();
     }
  }  //pauseApp

  /**
   * On the first call (instance null), this paints a temporary canvas with gameRunning false,
   * records instance and starts the worker thread; on a later resume, it only shows the existing
   * canvas again.
   */
  public void startApp() {

     if (instance == null)
     {
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        GameCanvas.gameRunning = false;    
        display.setCurrent(canvas); 
        canvas.repaint();
        canvas = null;
        
        // Must be set before thread.start(), because loadProperties reads every property through
        // instance.
        instance = this;
        display = Display.getDisplay(this);
        
        thread = new Thread(this);
        thread.start();
     }
     // start game

     if (canvas != null)
     {
         display.setCurrent(canvas);
     }
  }

  /**
   * The order matters: properties and settings must be loaded before the canvas exists, because
   * the menu indices and flags are built first; canvas.run() blocks until the game ends.
   */
  public void run()
  {
     // load properties

     loadProperties();

     
    if (canvas == null)
     {
        canvas = new GameCanvas();
        display.setCurrent(canvas);
     }
     // start game
     canvas.run();
     
     shutdown();    
  } // run method  
  
  
  /**
   * Record layout is an int languageIndex followed by a boolean reloadFlag, 5 bytes that encrypt
   * pads to 8. loadSettings reads the fields in the same order.
   */
  public static void saveSettings () {
     try{
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        //to write into bytearray
        DataOutputStream _data = new DataOutputStream(bo) ;

        _data.writeInt (languageIndex);
        _data.writeBoolean (GameCanvas.reloadFlag);
        // DataOutputStream writes straight through to bo, so the bytes are already present before
        // _data is closed.
        saveRecord("ud", bo);
        _data.close() ;
        bo.close() ;
     }
     catch(Exception e){e.printStackTrace();}
  } //saveSettings

  /**
   * A missing record (readRecord returns null) or a failed read both reset to -1/false and write
   * those defaults, so the next start finds a record.
   */
  public static void loadSettings () {
      try {
        DataInputStream dat = readRecord("ud");
        if (dat != null)
        {
           languageIndex = dat.readInt();
           GameCanvas.reloadFlag = dat.readBoolean();
        }
        else
        {
           languageIndex = -1;
           GameCanvas.reloadFlag = false;
           saveSettings ();
        }
     }
     catch (Exception e)
     {
        languageIndex = -1;
        GameCanvas.reloadFlag = false;
        saveSettings ();
     }
  } // loadSettings

  
  
  /**
   * loadGame fills this holder; image stays null when no -Image property exists.
   */
  public static class GameInfo
  {
     public String name = null;
     public String desc = null;
     public String url = null;
     public Image image = null;
  }

  /**
   * Returns defaultStr only when the property is absent; an empty property value is returned as
   * is.
   */
  private static String getProperty (String property, String defaultStr)
  {
     String ret =  instance.getAppProperty(property);
     return ((ret == null) ? defaultStr : ret);
  }

  /**
   * Property values hold one variant per language, separated by ';'. The loop skips languageIndex
   * fields, and the field after them is cut at the next ';'. Example: "Hello;Bonjour;Hallo" gives
   * "Bonjour" at index 1, and "Hallo" at index 4, because the loop stops when separators run out.
   * At -1 the first field is returned.
   */
  private static String selectField (String str)
  {
     String ret = str;
     int sep = 0;

     for (int i = 0; i < languageIndex; ++i)
     {
        sep = ret.indexOf (";");

        if (sep != -1)
        {
           ret = ret.substring (sep + 1, ret.length());
        }
        else
        {
           // Ends the loop early when no separator remains, so the last field is kept.
           i = languageIndex;
        }

        str = str.substring (sep + 1, str.length());
     }

     sep = ret.indexOf (";");
     
     if (sep != -1)
     {
        ret = ret.substring (0, sep);
     }

     return ret;
  }
  
  /**
   * id is zero-based but property names count from 1: id 0 reads GMG-Game1-Name, -URL, -Desc and
   * -Image, and underscores in the text become spaces.
   */
  public static GameInfo loadGame(int id)
  {
     String gameBase = "GMG-Game" + (id + 1), path = null;
     GameInfo ret = new GameInfo ();

     ret.name = getProperty (gameBase + "-Name", "");
     ret.name = selectField (ret.name);
     ret.name = GameCanvas.replaceAll (ret.name, "_", " ");

     ret.url = getProperty (gameBase + "-URL", "");
     ret.desc = getProperty (gameBase + "-Desc", ret.url);

     // When Desc is absent it equals the URL, and it is then kept verbatim, without language
     // splitting or underscore replacement.
     if (ret.url.compareTo (ret.desc) != 0)
     {
        ret.desc = selectField (ret.desc);
        ret.desc = GameCanvas.replaceAll (ret.desc, "_", " ");
     }

     path = getProperty(gameBase+"-Image", null);

     if(path != null)
     {
       // Image names are resolved under /gmgimages/ and loaded through Assets.
       path = "/gmgimages/"+path;
       ret.image=Assets.getInstance().loadImage(path);
     }
     
     return ret;
  } //loadGame

  /**
   * Settings are loaded before country detection, so a stored languageIndex suppresses it;
   * detection needs userId, so it comes after userId is read.
   */
  public final void loadProperties()
  {
     String flags = null;
   
     version = instance.getAppProperty("MIDlet-Version"); 

      //for options and countrycode

    loadSettings();

    userId = getProperty("zedid", "");
    operation = getProperty("zggwoperation", "5");

    getProperty("pw_cu", "NONE");
    
    mode = getProperty("GMG-Mode", "off");
    url = getProperty("GMG-URL", "");
    location = getProperty("GMG-Location", "menu");
    type = getProperty("GMG-Type", "static");
    appState = getProperty("GMG-AppState", "closed");
    wapConnection = getProperty("WAP-Connection", "enabled");

    serviceId = getProperty("serviceid", "2");
    pgServer = getAppProperty("pg_server"); 
    getAppProperty("pg2_server");
    getAppProperty("pg2_port");
    
    rapsCode = getProperty("rapscode", "");

    sourceId = getProperty("sourceid", "");
    sourceCountry = getProperty("sourcecountry", "");
    extendedData = getProperty("optextendeddata", "");
    infoUrl = getProperty("mginfourl", "");
    
    
    // sflags: char 1 enables games, char 2 the cheats (debug keys), char 3 reload
    flags = instance.getAppProperty("sflags");

    // Only when no language is stored. A detected language is saved so detection runs once, while
    // an unmatched userId leaves -1 and saves nothing.
    if(languageIndex==-1)
    {
      //if country is not set yet, try to detect
      if(detectCountry()!=-1)
      {
        saveSettings();
      }
    }

    
    // In the GMG branch, games are enabled if either URL is set, the location picks exactly one of
    // menu/boot/exit, and a non-empty url replaces infoUrl.
    if (mode.equals("on") || mode.equals("slideshow"))
    {
       gameEnabled = (!url.equals("") || !infoUrl.equals(""));
       slideshow = mode.equals("slideshow");
       appOpen = appState.equals("open");
       menuMode = gameEnabled && location.equals("menu");
       bootMode = gameEnabled &&location.equals("boot");
       exitMode = gameEnabled && location.equals("exit");
       wapMode = type.equals("wap") && wapConnection.equals("enabled");

       if (slideshow)
       {
          // A non-numeric GMG-Slide-Amount throws NumberFormatException out of loadProperties.
          slideAmount = Integer.parseInt(getProperty("GMG-Slide-Amount", "0"));
       } // if

       if (!url.equals(""))
       {
          infoUrl = url;
       } 

    } // (mode.equals("on"))
    else
    {
      // Indexes are zero-based: for "0101", charAt(1) enables games, which are shown only in the
      // menu, and charAt(3) sets reloadFlag over the stored value. Flags shorter than 3 chars
      // leave every flag at false.
      if (flags != null && flags.length() >= 3)
      {
          gameEnabled = (flags.charAt(1) == '1');

          if (flags.length() > 3) GameCanvas.reloadFlag = (flags.charAt(3) == '1');

          slideshow = false;

          menuMode = gameEnabled;
          bootMode = false;
          exitMode = false;
          appOpen = appState.equals("open");
          wapMode = type.equals("wap") && wapConnection.equals("enabled");

      } // read settings

        buildPgUrl(0);
        if(gameEnabled)
        { 
          infoUrl = "WWW.GAMES.EXAMPLE";  //just to check working url existing

          if (wapMode)
          {

            // WAP mode needs both a server and a userId; any exception from buildUrl, such as
            // non-hex digits in userId, disables games.
            if (pgServer != null && !pgServer.equals("") && !userId.equals("") )
            {
              try{
                  infoUrl = buildUrl(buildPgUrl(1));
              }catch(Exception e)
              {
                  gameEnabled = false;
              }
            }
            else
            {
              gameEnabled=false;
            }

          }
          
        }

    }

    // Runs after all flags are final, because it reads gameEnabled, menuMode and reloadFlag.
    buildMenuItems ();

    // Read in both branches; for "0101", charAt(2) is '0', so cheats stay off.
    if(flags!=null && flags.length()>=3)
    {
        cheatsEnabled = (flags.charAt(2) == '1');
    }
  } // loadProperties


  public static String buildUrl (String str) {
    StringBuffer url = new StringBuffer();
    url.append(operation);
    url.append('&');

    url.append("197");

    url.append('&');

    if (userId != null && !userId.equals("")) {
      // The first three characters pass through plainly, and the rest is decoded from hex,
      // encrypted and re-encoded; 6 hex digits (3 bytes) pad to one block and become 16 hex
      // digits.
      url.append(userId.substring(0, 3));
      url.append(toHex(encrypt(fromHex(userId.substring(3))),false));
    }
    url.append('&');
    
    if(rapsCode != null) {
       url.append(rapsCode);
    }

    url.append('&');

    if(sourceId != null) {
       url.append(sourceId);
    }

    url.append('&');

    if(sourceCountry != null) {
       url.append(sourceCountry);
    } //sourceCountry 

    url.append('&');
    url.append(serviceId);
    url.append('&');

    if(extendedData != null) {
       url.append(extendedData);
    }

    return str + "?" + url.toString();
  } // buildUrl  
	
  /**
   * Each byte becomes two uppercase hex digits, optionally followed by a space; {0x0A, (byte)0xFF}
   * gives "0AFF" without spaces or "0A FF " with them.
   */
  public final static String toHex(byte [] data,boolean space)
  {
     int intg = 0;
     StringBuffer strBuf = new StringBuffer(data.length*2);
     
     for (int i = 0; i < data.length; i++)
     {
      // The mask maps negative bytes to 0..255 so toHexString produces no sign-extended digits.
      intg = ((int)data[i]) & 0x0ff;
      
      if (intg < 0x010)
         strBuf.append( '0');
      strBuf.append(Integer.toHexString(intg));
      if(space)
        strBuf.append(' ');
     }
     return strBuf.toString().toUpperCase();
  } // toHex

  /**
   * Reads digit pairs, so "0aFF" gives {10, -1}. A trailing odd character is ignored, and a
   * non-hex pair throws NumberFormatException.
   */
  public static byte [] fromHex(String data)
  {
    byte [] ret = new byte[data.length()/2];
    
    for (int i = 0; i < ret.length; i++)
    {
       ret[i] = (byte)Integer.parseInt(data.substring(i*2,i*2+2),16);
    }
    
    return ret;
  } // fromHex

  /**
   * Row 0 of menuTable is the main menu: item 4 is dropped unless games show in the menu, and item
   * 2 is dropped unless reload is on. With row 0 {0,1,2,3,4}, reload off and games on, the result
   * is {0,1,3,4}.
   */
  public static void buildMenuItems()
  {
     int cntr = 0, count = GameCanvas.menuTable[0].length;
     
     boolean gamesInMenu = gameEnabled && menuMode;
     
     if (!gamesInMenu)
     {
        // The size assumes items 4 and 2 each appear exactly once in row 0; otherwise count no
        // longer matches the entries the filter keeps.
        count--;
     }
     
     if (!GameCanvas.reloadFlag)
     {
        count--;
     }
     
     
     
     // count the legal indices:
     // item 4 only when games are enabled in the menu, item 2 only with reload on
     
     short [] menuInd = new short[count];
     
     for (int i = 0; i < GameCanvas.menuTable[0].length; i++)
     {
        
        if ((gamesInMenu || (GameCanvas.menuTable[0][i] != 4)) &&
        (GameCanvas.reloadFlag || (GameCanvas.menuTable[0][i] != 2)))
        {
           menuInd[cntr] = GameCanvas.menuTable[0][i];
           ++cntr; 
        }
     }
     
     // allocate the table
     
     GameCanvas.actionIndices = new short[GameCanvas.menuTable.length][];
          
     // Now add the indices one by one, first - main menu items
     
     for (int i = 0; i < GameCanvas.menuTable.length; i++)
     {
        GameCanvas.actionIndices[i] = (i == 0) ? new short[count] : new short[GameCanvas.menuTable.length];
      
        // Rows other than 0 share the arrays of menuTable rather than copies.
        GameCanvas.actionIndices[i] = (i == 0) ? menuInd : GameCanvas.menuTable[i];
     }
  } // buildMenuItems
  
  
  
       public static String buildPgUrl (int level)
       {
          StringBuffer ret = new StringBuffer("http://");
          
          ret.append(pgServer);
       
          ret.append("/pg/");
          
          switch (level)
          {
          case 0 : ret.append("miv3");
          break;
          case 1 : ret.append("dg");
          break;
          default : break;
          }
       
          return ret.toString();
       } // buildPgUrl
  


  /**
   * The first three characters of userId are parsed as a number, so "044..." reads as 44, which
   * selects index 0. A non-numeric prefix returns -1 through the catch, while unmatched numbers
   * also set languageIndex to -1.
   */
  public static int detectCountry () {
     int ret = -1;
     try {

        
        if(userId==null || userId == "" || userId.length() < 3) return -1;

        int cntry=Integer.parseInt(userId.substring(0,3));

        switch (cntry) {
        case 1:
        case 27:
        case 44:
        case 353:
          ret = 0; break;
        case 33: ret = 1; break;
        case 49: ret = 2; break;
        case 39: ret = 3; break;
        case 34: ret = 4; break;
        default:  ret = -1; 
        }

        languageIndex=ret;
        return languageIndex;
    }
    catch (Exception e) {
      return -1;
    }
    
     }

  /**
   * Opening with create=true means a missing store is created and then deleted; errors are only
   * printed.
   */
  public static void clearRecordStore(String recordName) {
    try {
        RecordStore rs = RecordStore.openRecordStore(recordName, true);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        while (re.hasNextElement()) {
            rs.deleteRecord(re.nextRecordId());
        }
        rs.closeRecordStore();
        RecordStore.deleteRecordStore(recordName);
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
  
  public static void saveRecord(String recordName, ByteArrayOutputStream bo) {
    writeRecord (recordName, bo.toByteArray());
    try {
        bo.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
  }
  
  /**
   * The store holds a single record, since old records are deleted before the encrypted one is
   * added, so readRecord's first record is always the current one.
   */
  public static void writeRecord(String recordName, byte[] data) {
    
    try{
        RecordStore rs = RecordStore.openRecordStore(recordName, true);             
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        while (re.hasNextElement())
        {      
            rs.deleteRecord(re.nextRecordId());
        }        
        data=encrypt(data);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }catch(Exception e)
    {
        e.printStackTrace();
    }
  }
  
  /**
   * Opening without create makes a missing store throw, and an empty store makes nextRecord throw;
   * both cases return null. The stream reads an in-memory copy, so it stays valid after the store
   * closes.
   */
  public static DataInputStream readRecord(String recordName)
  {
    RecordStore rs = null;
    try{
        rs = RecordStore.openRecordStore(recordName, false);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        byte[] data=decrypt(re.nextRecord());
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        DataInputStream _data = new DataInputStream(bi);
        rs.closeRecordStore();
        return _data;
    }
    catch (Exception e)
    {
        try{
            if (rs != null) rs.closeRecordStore();
        }catch(Exception e2){}
        return null;
    }
  }

  /**
   * For example, 5 bytes become one 8-byte block with 3 zero bytes, and empty input gives empty
   * output. The padding survives decryption, so readers must know their own layout.
   */
  public final static byte[] encrypt(byte[] input){
    // input is zero-padded to a multiple of 8 bytes
    int blocks=input.length/8;
    int lastblk=input.length%8;

    if(lastblk>0)
       blocks++;

    byte [] input1 = new byte[blocks*8];
    byte [] output = new byte[input1.length];
    System.arraycopy(input, 0, input1, 0, input.length);

    for(int i=0;i<blocks;i++)
    {
        System.arraycopy(xteaBlock(input1,i*8,false), 0, output, i*8, 8);
    }

    return output;
  }

  /**
   * Reads 8 bytes at offset as two little-endian 32-bit words, runs 32 XTEA rounds with xteaKey,
   * and returns a new little-endian block; data is not modified.
   */
  public final static byte[] xteaBlock(byte []data, int offset, boolean decrypt)
  {
    // The top byte needs no mask because shifting left by 24 discards its sign-extension bits.
    int v0 = (data[offset++] & 0xff) |
             ((data[offset++] & 0xff) << 8) |
             ((data[offset++] & 0xff) << 16) |
             ((data[offset++]) << 24);
    int v1 = (data[offset++] & 0xff) |
             ((data[offset++] & 0xff) << 8) |
             ((data[offset++] & 0xff) << 16) |
             ((data[offset]) << 24);
    int sum = 0;
    int delta = 0x9e3779b9;
    int n=32;

    if(!decrypt)
    {
        while (n-- > 0) {
          v0+=(((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + (xteaKey[sum & 3]));
          sum += delta;
          v1+=(((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + (xteaKey[(sum >> 11) & 3]));
        }
    }
    else
    {
        // 0xC6EF3720 is 32 × delta modulo 2^32, the sum reached after encryption, so the rounds
        // are undone in reverse.
        sum=0xC6EF3720;
        while (n-- > 0) {
          v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + (xteaKey[(sum >> 11) & 3]));
          sum -= delta;
          v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + (xteaKey[sum & 3]));
        }
    }

    byte ret[] = new byte[8];

    ret[0]=(byte)v0;
    ret[1]=(byte)(v0>>>8);
    ret[2]=(byte)(v0>>>16);
    ret[3]=(byte)(v0>>>24);
    ret[4]=(byte)v1;
    ret[5]=(byte)(v1>>>8);
    ret[6]=(byte)(v1>>>16);
    ret[7]=(byte)(v1>>>24);

    return ret;
  }

  /**
   * Input is expected to be a multiple of 8 bytes, as encrypt produces, and the output has the
   * same length.
   */
  public static byte [] decrypt(byte [] input)
  {
    int last=input.length;
    byte [] output= new byte[last];
    int blocks=input.length/8;

    for(int i=0;i<blocks;i++)
    {
        System.arraycopy(xteaBlock(input,i*8,true), 0, output, i*8, 8);
    }

   return output;
 }//decrypt
  
   /**
    * Maps the listed negative key codes to small char values (0 to 6 and 9); every other key gives
    * 8.
    */
   public static char keyToChar (int key)
   {
      char res = (char)8;
      switch (key)
      {
	case -6: res = (char)0;break;
	case -8: res = (char)9;break;
	case -7: res = (char)1;break;
	case -5: res = (char)2;break;
	case -1: res = (char)5;break;
    case -4: res = (char)4;break;
    case -2: res = (char)6;break;
    case -3: res = (char)3;break;
     }
     
     return res;
   } //keyToChar
  
  
} // Mid
