package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.grease.Mid;

public final class GameCanvas extends Canvas
{
    // Number of parameters that follow each trigger condition type in the room data
    public static final int[] COND_MAX_PARAMS = {0, 4, 4, 1, 3, 2, 2, 2, 1, 0, 0, 0, 0, 0, 1};
    // Number of parameters that follow each trigger effect type in the room data
    public static final int[] EFFE_MAX_PARAMS = {0, 1, 1, 4, 5, 4, 1, 1, 3, 1, 3, 2, 2, 0, 2, 2, 3, 3, 3, 1, 1, 1, 1, 3, 0, 0, 1, 1,
            0, 0, 2, 1, 1, 4, 0, 0, 1, 1, 1, 2};
    public static int hintIconId;
    public static Dialog activeDialog = null;
    public static Dialog activeMenu = null;
    public static int score;
    public static int mapOffsetX = 0;
    public static int mapOffsetY = 0;
    public static int viewW = 240;
    public static int viewH = 304;
    public static int mapPixelW = 0;
    public static int mapPixelH = 0;
    public static byte gameState = 0;
    public static byte menuState = 0;
    public static byte subState = 0;
    private static int[][][] condTable;
    private static int[][][] effectTable;
    private static boolean[] triggerEnabled;
    public static long fadeDuration = 800L;
    public static int transitionKind;
    public static int transitionPos;
    public static int transitionX;
    public static int transitionY;
    public static long transitionBase;
    public static int screenIndex;
    public static int roomIndex;
    private static int[] propVals;
    private static boolean[][] ownedItems;
    private static short[] optionIndices;
    public static int chosenItem = -1;
    public static boolean chosenItemUsed = false;
    public static int gameVar;
    private int hX;
    private int hY;
    private int activeTrigger;
    private int actionStep;
    public static int lastEffect = 0;
    private static boolean pausedScript;
    private long waitEnd;
    public static boolean hasHotspot;
    public static boolean itemUsable;
    private boolean actionHeld;
    private static int gainedItem;
    private static int barH;
    private static int objectiveLine = -1;
    public static int transOffset = 0;
    public static boolean exitPending = false;
    public static boolean saveOnEnter;
    private int[] circleRadii = new int[2];
    private int[] circleRadii2 = new int[2];
    public static int circleMaskColor = -16711936;
    public static int[][] circles = new int[2][];
    public static long fadeStart;
    public static int transPhase = 0;
    public static int imgH;
    public static int imgW;
    public static int halfW;
    public static int halfH;
    public static String[] langStrings;
    public static String[] gameStrings;
    public static Image logoImg;
    public static Image[] paramountImages;
    public static Image zedImg;
    public static Image logoImage;
    public static Image[] splashImages;
    public static Image rydellImg;
    public static Image chapterImg;
    public static Image[][] bgTiles;
    public static SpriteSheet playerSpr;
    public static SpriteSheet uiSprite;
    public static SpriteSheet intSpr;
    public static SpriteSheet baseSpr;
    public static SpriteSheet tileSpr;
    public static SpriteSheet[] mapSpr;
    public static boolean[] trackActive = new boolean[6];
    public static boolean[] trackLoop = new boolean[6];
    public static byte currentTrack = -1;
    public static byte[] midiArr = new byte[3];
    public static byte[] midiArr2 = new byte[2];
    public static byte menuMidi;
    public static boolean restore;
    public static byte savedTrack;
    public static BitmapFont bigFont;
    public static BitmapFont smallFont;
    public static BitmapFont smallFont2;
    public static String[] tileNames;
    public static String[] objectNames;
    public static Vector[] objectFiles;
    public static Vector neededLines;
    public static MapView worldRender;
    public static Player player;
    public static Map map;
    public static TileObject[] tiledObjects;
    public static TileGraph[] tileGraphs;
    public static Sprite[] scenes;
    public static Npc[] npcList;
    public static Sprite[] gameObjects;
    public static Vector visibleObjects;
    public static boolean hasSave;
    public static int currentRoom = 1;
    public static int currentRoomIndex = -1;
    public static int currentCharacter = 0;
    public static int textId = -1;
    public static boolean gameWon = false;
    public static byte roomLayoutId = -1;
    public static InputHandler input;
    public static int[] heldKeyOrder = {0, 0, 0, 0, 0};
    public static final char[] keyCodes = {'2', '8', '4', '6', '5'};
    public static char[] keyMap;
    public static Image offscreenImg;
    public static Graphics offscreenGfx;
    public static int bufferCols;
    public static int bufferRows;
    private static boolean worldLoaded;
    private boolean menuBgLoaded;
    public SpriteSheet cutsceneSheet;
    public long cutsceneTicks = 0L;
    public int cutsceneSequence;
    public int cutsceneId = -1;
    public int slideX = 0;
    public int textX = 0;
    public int textY = 0;
    public int textH;
    public int textEndY;
    public short[][] lines;
    public static int letterbox = 0;
    public static byte leftButton = 0;
    public static byte rightButton = 0;
    public static final short[][] menuTable = {{1, 2, 3, 4, 5, 6}, {12, 11}, {15, 16}, Mid.indexes, {17, 18}, {21}, {17, 18},
            {51}, {32, 33, 5, 15, 35}, {32, 5, 15, 35}};
    public static short[][] actionIndices;
    public static short[] menuIds;
    public static int[] backStack = new int[120];
    public static byte backIndex = -1;
    public static int[] layoutArr = new int[4];
    public static int scrollY = 0;
    public static int scrollX = 0;
    public static int textWinH;
    public static int loadProgress = 0;
    public static int loadMax = 0;
    public static boolean isLoading = false;
    public Battle battle;
    public MemoryBoard minigame;
    private int pendingProp = -1;
    public static boolean reloadFlag;
    public static Mid.GameInfo[] creditLines = null;
    public static int creditPage = 0;
    public static boolean fadeFlag = false;
    public static boolean resetFlag = false;
    public boolean frameOk = false;
    public static boolean debug = false;
    public static boolean debugMusic = false;
    public static boolean debugFlag = false;
    public static int roomCount = 0;
    public static int startRoom = 0;
    public static long nowTime = 0L;
    public static long keyDelay = 0L;
    public static long gameTime = 0L;
    public static long iconBobStart;
    public static Sprite actorA;
    public static Sprite actorB;
    public static int dialogPage;
    public static int dialogPageCount = 0;
    public static int bubbleX;
    public static int bubbleY;
    public static int bubbleW;
    public static int bubbleH;
    public static int cornerW;
    public static int cornerH;
    public static int tailX;
    public static int tailH;
    public static boolean tailFlip;
    public static int bubbleState;
    public static int bubbleTargetX;
    public static int bubbleTargetW;
    public static boolean bubbleAbove;
    public static boolean dialogActive = false;
    public static char[] dialogText;
    public static int dialogSpeaker;
    public static int dialogListener;
    public static int dialogLine;
    public static int dialogExtra;
    public static int dialogTable;
    public static byte dirUp = 1;
    public static byte dirDown = 2;
    public char keyChar;
    public static int tX;
    public static int tY;
    public static int cX;
    public static int cY;
    public static boolean moving = false;
    public static boolean exitRequested = false;
    public static boolean gameRunning = false;
    public static boolean done = false;
    public static boolean paintEnabled = true;
    public static boolean ready = true;
    public static long lastFrameTime;
    public static int acc;

    public GameCanvas()
    {
        setFullscreen(true);
        input = new InputHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
        clearHeldKeys();
        keyMap = keyCodes;
    }

    private void setFullscreen(boolean fullscreen)
    {
        super.setFullScreenMode(fullscreen);
    }

    public static final void clearHeldKeys()
    {
        for (int i = 0; i < heldKeyOrder.length; i++)
        {
            heldKeyOrder[i] = 0;
        }
    }

    private static void pressHeldKey(byte key)
    {
        for (int i = 0; i < heldKeyOrder.length; i++)
        {
            if (heldKeyOrder[i] > 0) heldKeyOrder[i]++;
        }
        heldKeyOrder[key] = 1;
    }

    private static void releaseHeldKey(byte key)
    {
        int oldPos;
        if ((oldPos = heldKeyOrder[key]) > 0)
        {
            heldKeyOrder[key] = 0;
            for (int i = 0; i < heldKeyOrder.length; i++)
            {
                if (heldKeyOrder[i] > oldPos) heldKeyOrder[i]--;
            }
        }
    }

    public static final int getHeldDirection()
    {
        int key = -1;
        int low = 100;
        for (int i = 0; i < heldKeyOrder.length; i++)
        {
            if (heldKeyOrder[i] < low && heldKeyOrder[i] > 0)
            {
                low = heldKeyOrder[i];
                key = i;
            }
        }
        return key;
    }

    private void pumpFrame()
    {
        if (isLoading)
        {
            loadProgress++;
            repaint();
            serviceRepaints();
        }
    }

    private void loadUi()
    {
        isLoading = true;
        loadMax = 7;
        loadProgress = 0;
        pumpFrame();
        uiSprite = new SpriteSheet(Assets.getInstance().loadBytes("ui", false), 0, 1, true, false);
        pumpFrame();
        zedImg = Assets.getInstance().loadImage("zed.png");
        imgH = zedImg.getHeight();
        imgW = zedImg.getWidth();
        halfW = imgW >> 1;
        halfH = imgH >> 1;
        pumpFrame();
        paramountImages = new Image[2];
        paramountImages[0] = Assets.getInstance().loadImage("paramount.png");
        pumpFrame();
        logoImg = Assets.getInstance().loadImage("s.png");
        bigFont = new BitmapFont(Assets.getInstance().loadBytes("bigfont", false), 0);
        pumpFrame();
        smallFont = new BitmapFont(Assets.getInstance().loadBytes("smallfont", false), 0);
        smallFont.setFrame(0);
        smallFont.resetFrame();
        pumpFrame();
        smallFont2 = new BitmapFont(Assets.getInstance().loadBytes("smallfont", false), 0);
        smallFont2.setFrame(1);
        smallFont2.resetFrame();
        pumpFrame();
        isLoading = false;
    }

    private static void releaseTitleImages()
    {
        zedImg = null;
        paramountImages = null;
        System.gc();
    }

    private void loadMenuBg()
    {
        if (menuBgLoaded) return;
        if (bgTiles == null)
        {
            bgTiles = new Image[2][4];
            for (int i = 0; i < 4; i++)
            {
                bgTiles[0][i] = Assets.getInstance().loadImage("mbg_" + i + ".png");
            }
        }
        menuBgLoaded = true;
    }

    private void releaseMenuBg()
    {
        if (menuBgLoaded)
        {
            bgTiles = null;
            menuBgLoaded = false;
        }
    }

    private static void computeViewport()
    {
        mapPixelW = map.width * 32;
        mapPixelH = map.height * 32;
        int w = mapPixelW > 240 ? 240 : mapPixelW;
        int h = mapPixelH > 304 ? 304 : mapPixelH;
        mapOffsetX = 240 - w >> 1;
        mapOffsetY = 304 - h >> 1;
        viewW = w;
        viewH = h;
        if (offscreenImg == null || offscreenImg.getWidth() != viewW || offscreenImg.getHeight() != viewH)
        {
            bufferCols = w / 32 + (w % 32 == 0 ? 1 : 2);
            bufferRows = h / 32 + (h % 32 == 0 ? 1 : 2);
            offscreenImg = Image.createImage(bufferCols * 32, bufferRows * 32);
            offscreenGfx = offscreenImg.getGraphics();
        }
    }

    private static final void releaseOffscreen()
    {
        offscreenImg = null;
    }

    private void loadWorld()
    {
        initWorld();
        loadLevel();
    }

    private void buildCredits()
    {
        int leftKey = Mid.wapMode ? 1 : 0;
        int rightKey = Mid.bootMode ? (Mid.wapMode ? 2 : 12) : (Mid.exitMode ? 7 : 3);
        int pageCount = Mid.slideAmount + 1;
        isLoading = true;
        loadProgress = 0;
        loadMax = 3;
        if (Mid.slideshow) loadMax += pageCount - 1;
        pumpFrame();
        sleepBriefly();
        loadMenuBg();
        if (logoImage == null) logoImage = Assets.getInstance().loadImage("glogo.png");
        creditLines = new Mid.GameInfo[pageCount];
        creditLines[pageCount - 1] = new Mid.GameInfo();
        creditLines[pageCount - 1].name = langStrings[4];
        if (!Mid.wapMode)
        {
            creditLines[pageCount - 1].desc = replaceAll(langStrings[42], "$MGINFOURL", Mid.infoUrl);
        }
        else
        {
            creditLines[pageCount - 1].desc = Mid.mode.equals("off") ? langStrings[44] : langStrings[43];
            if (!Mid.appOpen) creditLines[pageCount - 1].desc += langStrings[45];
            creditLines[pageCount - 1].desc += langStrings[46];
        }
        creditLines[pageCount - 1].url = Mid.infoUrl;
        pumpFrame();
        for (int page = 0; page < pageCount - 1; page++)
        {
            pumpFrame();
            creditLines[page] = Mid.loadGame(page);
        }
        creditPage = 0;
        setMenuState((byte) 13, (byte) leftKey, (byte) rightKey, 1, true, 12, subState);
        sleepBriefly();
        pumpFrame();
        isLoading = false;
    }

    private static void allocTileNames(byte count)
    {
        tileSpr = null;
        tileNames = new String[count];
    }

    private static void addTileName(String name)
    {
        byte slot = 0;
        while (tileNames[slot] != null) slot++;
        tileSpr = null;
        tileNames[slot] = name;
    }

    private static void loadRooms(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getInstance().loadBytes(path, true)));
            in.readByte(); // the room count, not needed here
            for (byte room = 0; room <= roomLayoutId; room++)
            {
                byte tileset = in.readByte();
                byte mapW = in.readByte();
                byte mapH = in.readByte();
                int tileTotal = mapW * mapH;
                if (room == roomLayoutId)
                {
                    map = new Map(mapW, mapH, tileTotal);
                    map.tileset = tileset;
                }
                for (int t = 0; t < tileTotal; t++)
                {
                    if (room == roomLayoutId)
                    {
                        map.setTileId(t, in.readShort());
                        map.setBlocked(t, in.readBoolean());
                        map.setFlipped(t, in.readBoolean());
                    }
                    else
                    {
                        in.readShort();
                        in.readBoolean();
                        in.readBoolean();
                    }
                }
                short objectCount = in.readShort();
                if (room == roomLayoutId) gameObjects = new Sprite[objectCount];
                for (int o = 0; o < objectCount; o++)
                {
                    if (room == roomLayoutId)
                    {
                        gameObjects[o] = new Sprite();
                        gameObjects[o].visible = true;
                        gameObjects[o].tag = in.readShort();
                        gameObjects[o].tileCol = in.readByte();
                        gameObjects[o].tileRow = (byte) (in.readByte() + 1);
                        gameObjects[o].flipped = in.readBoolean();
                        gameObjects[o].visible = true;
                    }
                    else
                    {
                        in.skipBytes(4);
                        in.readBoolean();
                    }
                }
                byte tiledCount = in.readByte();
                tiledObjects = new TileObject[tiledCount];
                for (byte tNo = 0; tNo < tiledCount; tNo++)
                {
                    if (room == roomLayoutId)
                    {
                        byte tileId = in.readByte();
                        byte tx = in.readByte();
                        byte ty = in.readByte();
                        tiledObjects[tNo] = new TileObject(tx, ty, tNo);
                        tiledObjects[tNo].graphIndex = tileId;
                    }
                    else in.skipBytes(3);
                }
                byte doorCount = in.readByte();
                for (byte dNo = 0; dNo < doorCount; dNo++)
                {
                    if (room == roomLayoutId)
                        map.addEntry(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
                    else in.skipBytes(5);
                }
            }
            for (int i = 0; i < npcList.length; i++)
            {
                if (npcList[i].visible && npcList[i].tileRow > 0)
                    map.setOccupied(Map.toIndex(npcList[i].tileCol, npcList[i].tileRow - 1), true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void loadObjects(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getInstance().loadBytes(path, true)));
            byte fileCount;
            objectNames = new String[fileCount = in.readByte()];
            for (byte fNo = 0; fNo < fileCount; fNo++)
            {
                byte nameLen = in.readByte();
                String name = "";
                for (byte cNo = 0; cNo < nameLen; cNo++) name = name + in.readChar();
                objectNames[fNo] = name;
            }
            short objCount = in.readShort();
            System.out.println("numObjects: " + objCount);
            for (short oNo = 0; oNo < objCount; oNo++)
            {
                short fileId = in.readShort();
                if (in.readBoolean())
                {
                    short npcIdx;
                    if ((npcIdx = findNpcIndex(oNo)) >= 0)
                    {
                        npcList[npcIdx].setSheet(loadNpcSheet(fileId, true, -1, -1));
                        npcList[npcIdx].refreshSize();
                        npcList[npcIdx].sheetIndex = fileId;
                        npcList[npcIdx].visible = true;
                        npcList[npcIdx].setBaseFrame((byte) in.readShort());
                    }
                    else in.readShort();
                }
                else
                {
                    applyObjectState(in.readByte(), in.readBoolean(), oNo, fileId);
                }
            }
            for (int t = 0; t < effectTable.length; t++)
            {
                for (int e = 0; e < effectTable[t].length; e++)
                {
                    if (effectTable[t][e][0] == 16)
                    {
                        addSheetRef(gameObjects[effectTable[t][e][1]].sheetIndex, effectTable[t][e][2], effectTable[t][e][3]);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void loadTiles()
    {
        tileSpr = new SpriteSheet(Assets.getInstance().loadBytes(tileNames[map.tileset], false), 0, 1, true, true);
        boolean[] tileUsed = new boolean[tileSpr.frameCount];
        for (int i = 0; i < map.width * map.height; i++) tileUsed[map.getTileId(i)] = true;
        tileSpr.load(Assets.getInstance().loadBytes(tileNames[map.tileset], false), 1, tileUsed);
        for (int i = 0; i < objectFiles.length; i++)
        {
            if (objectFiles[i] != null)
            {
                mapSpr[i] = new SpriteSheet(Assets.getInstance().loadBytes(objectNames[i], false), 0, 1, true, true, objectNames[i]);
                boolean[] framesUsed = new boolean[mapSpr[i].frameStarts.length - 1];
                boolean[] animsUsed = new boolean[mapSpr[i].sequenceCount];
                for (int j = 0; j < objectFiles[i].size(); j++)
                {
                    int[] entry = (int[]) objectFiles[i].elementAt(j);
                    (entry[1] == 1 ? framesUsed : animsUsed)[entry[0]] = true;
                }
                for (int j = 0; j < animsUsed.length; j++)
                {
                    if (animsUsed[j])
                    {
                        for (int k = mapSpr[i].sequenceStarts[j]; k < mapSpr[i].sequenceStarts[j + 1]; k += 2)
                            framesUsed[mapSpr[i].frameData[k]] = true;
                    }
                }
                boolean[] modulesUsed = new boolean[mapSpr[i].frameCount];
                for (int j = 0; j < framesUsed.length; j++)
                {
                    if (framesUsed[j])
                    {
                        for (int k = mapSpr[i].frameStarts[j]; k < mapSpr[i].frameStarts[j + 1]; k += 4)
                            modulesUsed[SpriteSheet.decodeFrameIndex(mapSpr[i].readEntry(k))] = true;
                    }
                }
                mapSpr[i].load(Assets.getInstance().loadBytes(objectNames[i], false), 1, modulesUsed);
            }
        }
        for (int i = 0; i < gameObjects.length; i++)
        {
            gameObjects[i].setSheet(mapSpr[gameObjects[i].sheetIndex]);
            gameObjects[i].refreshSize();
        }
    }

    private static short findNpcIndex(short objectId)
    {
        for (byte idx = 0; idx < npcList.length; idx++)
        {
            if (npcList[idx].tag == objectId) return idx;
        }
        return -1;
    }

    private static void applyObjectState(byte action, boolean animated, short objectId, short sheetIdx)
    {
        int mode = animated ? 0 : 1;
        for (int i = 0; i < gameObjects.length; i++)
        {
            if (gameObjects[i].tag == objectId)
            {
                gameObjects[i].sheetIndex = sheetIdx;
                gameObjects[i].setFrame((byte) mode, action, true);
                loadNpcSheet(sheetIdx, false, action, mode);
            }
        }
    }

    private static SpriteSheet loadNpcSheet(short sheetId, boolean load, int index, int kind)
    {
        if (load)
        {
            if (mapSpr[sheetId] == null)
            {
                mapSpr[sheetId] = new SpriteSheet(Assets.getInstance().loadBytes(objectNames[sheetId], false), 0, 1, true, false, objectNames[sheetId]);
            }
            return mapSpr[sheetId];
        }
        addSheetRef(sheetId, index, kind);
        return null;
    }

    private static void addSheetRef(int sheet, int index, int kind)
    {
        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = kind;
        if (objectFiles[sheet] == null) objectFiles[sheet] = new Vector();
        objectFiles[sheet].addElement(entry);
    }

    private static void loadRoomData(String path)
    {
        try
        {
            ByteArrayInputStream countStream = new ByteArrayInputStream(Assets.getInstance().loadBytes("e.d", true));
            DataInputStream countIn = new DataInputStream(countStream);
            byte nameCount = countIn.readByte();
            objectNames = new String[nameCount];
            mapSpr = new SpriteSheet[nameCount];
            objectFiles = new Vector[nameCount];
            countIn.close();
            countStream.close();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getInstance().loadBytes(path, true)));
            in.skipBytes(2);
            byte tileNameCount;
            allocTileNames(tileNameCount = in.readByte());
            for (int n = 0; n < tileNameCount; n++)
            {
                String name = "";
                byte len = in.readByte();
                for (byte c = 0; c < len; c++) name = name + in.readChar();
                addTileName(name);
            }
            tileGraphs = new TileGraph[in.readByte()];
            for (int g = 0; g < tileGraphs.length; g++)
            {
                TileGraph graph = tileGraphs[g] = new TileGraph();
                graph.rows = in.readByte();
                graph.cols = in.readByte();
                graph.tiles = new short[graph.rows * graph.cols];
                graph.tileFlags = new boolean[graph.tiles.length];
                for (int t = 0; t < graph.tiles.length; t++)
                {
                    graph.tiles[t] = in.readShort();
                    graph.tileFlags[t] = in.readBoolean();
                }
            }
            byte rooms;
            roomCount = rooms = in.readByte();
            for (byte room = 0; room < rooms; room++)
            {
                byte roomId = in.readByte();
                short npcCount = in.readByte();
                if (room == currentRoom)
                {
                    npcList = new Npc[npcCount];
                }
                for (byte nNo = 0; nNo < npcCount; nNo++)
                {
                    if (room == currentRoom)
                    {
                        npcList[nNo] = new Npc();
                        npcList[nNo].tag = in.readShort();
                        npcList[nNo].tileCol = in.readByte();
                        npcList[nNo].tileRow = (byte) (in.readByte() + 1);
                        npcList[nNo].setDirection(in.readByte());
                        npcList[nNo].setAction((byte) (in.readByte() / 2));
                        npcList[nNo].visible = true;
                    }
                    else in.skipBytes(6);
                }
                boolean needsMinigameSprite = false;
                byte triggerCount = in.readByte();
                condTable = new int[triggerCount][][];
                effectTable = new int[triggerCount][][];
                triggerEnabled = new boolean[triggerCount];
                neededLines = null;
                for (int t = 0; t < triggerCount; t++)
                {
                    triggerEnabled[t] = in.readBoolean();
                    byte condCount = in.readByte();
                    condTable[t] = new int[condCount][];
                    boolean needsReorder = false;
                    for (byte cond = 0; cond < condCount; cond++)
                    {
                        byte condType = in.readByte();
                        condTable[t][cond] = new int[COND_MAX_PARAMS[condType] + 1];
                        condTable[t][cond][0] = condType;
                        switch (condType)
                        {
                        case 0:
                        case 11:
                            break;
                        case 2:
                            needsReorder = true;
                        case 1:
                            condTable[t][cond][1] = in.readByte() * 32;
                            condTable[t][cond][2] = in.readByte() * 32;
                            condTable[t][cond][3] = in.readByte() * 32;
                            condTable[t][cond][4] = in.readByte() * 32;
                            break;
                        case 3:
                        case 14:
                            condTable[t][cond][1] = in.readByte();
                            needsReorder = true;
                            break;
                        case 4:
                            condTable[t][cond][1] = in.readByte();
                            condTable[t][cond][2] = in.readByte();
                            condTable[t][cond][3] = in.readShort();
                            break;
                        case 5:
                            condTable[t][cond][1] = in.readByte();
                            condTable[t][cond][2] = in.readShort();
                            break;
                        case 6:
                            condTable[t][cond][1] = in.readByte();
                            condTable[t][cond][2] = in.readInt();
                            break;
                        case 7:
                            condTable[t][cond][1] = in.readByte();
                            condTable[t][cond][2] = in.readShort();
                            needsReorder = true;
                            break;
                        case 8:
                            condTable[t][cond][1] = in.readByte();
                            break;
                        case 9:
                            needsReorder = true;
                            break;
                        case 10:
                            needsReorder = true;
                            break;
                        case 12:
                            needsReorder = true;
                            break;
                        case 13:
                            needsReorder = true;
                            break;
                        default:
                            break;
                        }
                    }
                    // Conditions that wait for player input are moved to the end of the list
                    if (needsReorder)
                    {
                        int[][] reordered = new int[condTable[t].length][];
                        int[][] inputConds = new int[condTable[t].length][];
                        int inputs = 0;
                        int count = 0;
                        for (int q = 0; q < condTable[t].length; q++)
                        {
                            if (condTable[t][q][0] != 2 && condTable[t][q][0] != 7 && condTable[t][q][0] != 10
                                    && condTable[t][q][0] != 9 && condTable[t][q][0] != 14 && condTable[t][q][0] != 13
                                    && condTable[t][q][0] != 12 && condTable[t][q][0] != 3)
                            {
                                reordered[count] = condTable[t][q];
                                count++;
                            }
                            else inputConds[inputs++] = condTable[t][q];
                        }
                        System.arraycopy(inputConds, 0, reordered, count, inputs);
                        condTable[t] = reordered;
                    }
                    byte effectCount = in.readByte();
                    effectTable[t] = new int[effectCount][];
                    for (byte e = 0; e < effectCount; e++)
                    {
                        byte effectType = in.readByte();
                        effectTable[t][e] = new int[EFFE_MAX_PARAMS[effectType] + 1];
                        effectTable[t][e][0] = effectType;
                        switch (effectType)
                        {
                        case 0:
                        case 13:
                        case 24:
                        case 25:
                        case 28:
                        case 29:
                        case 34:
                        case 35:
                            break;
                        case 1:
                        case 2:
                        case 6:
                        case 7:
                        case 20:
                        case 22:
                        case 31:
                            effectTable[t][e][1] = in.readByte();
                            break;
                        case 3:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readShort();
                            effectTable[t][e][3] = in.readShort();
                            effectTable[t][e][4] = in.readByte();
                            effectTable[t][e][4] = -1;
                            addNeededLine(effectTable[t][e][2]);
                            break;
                        case 4:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readShort();
                            effectTable[t][e][3] = in.readShort();
                            effectTable[t][e][4] = in.readShort();
                            effectTable[t][e][5] = in.readByte();
                            for (int i = effectTable[t][e][2]; i <= effectTable[t][e][3]; i++) addNeededLine(i);
                            break;
                        case 5:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readByte();
                            effectTable[t][e][4] = in.readShort();
                            break;
                        case 8:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readShort();
                            break;
                        case 9:
                        case 19:
                        case 21:
                        case 32:
                            effectTable[t][e][1] = in.readShort();
                            break;
                        case 10:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readShort();
                            effectTable[t][e][3] = in.readShort();
                            break;
                        case 11:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readByte();
                            break;
                        case 12:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readInt();
                            break;
                        case 14:
                        case 15:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readByte();
                            break;
                        case 16:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readBoolean() ? 0 : 1;
                            break;
                        case 17:
                        case 18:
                            effectTable[t][e][1] = in.readShort();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readByte();
                            break;
                        case 23:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readByte();
                            break;
                        case 26:
                            effectTable[t][e][1] = in.readShort();
                            addNeededLine(effectTable[t][e][1]);
                            break;
                        case 27:
                            effectTable[t][e][1] = in.readByte();
                            break;
                        case 30:
                        case 39:
                            effectTable[t][e][1] = in.readByte() * 32;
                            effectTable[t][e][2] = in.readByte() * 32;
                            break;
                        case 33:
                            effectTable[t][e][1] = in.readByte();
                            effectTable[t][e][2] = in.readByte();
                            effectTable[t][e][3] = in.readShort();
                            effectTable[t][e][4] = in.readShort();
                            if (effectTable[t][e][1] == 3 || effectTable[t][e][1] == 4) needsMinigameSprite = true;
                            break;
                        case 36:
                        case 37:
                            effectTable[t][e][1] = in.readByte();
                            break;
                        case 38:
                            effectTable[t][e][1] = in.readByte();
                            break;
                        default:
                            break;
                        }
                    }
                }
                if (objectiveLine != -1) addNeededLine(objectiveLine);
                if (room != currentRoom)
                {
                    triggerEnabled = null;
                    condTable = null;
                    effectTable = null;
                    continue;
                }
                roomLayoutId = roomId;
                if (needsMinigameSprite)
                    baseSpr = new SpriteSheet(Assets.getInstance().loadBytes("dm_Int", false), 0, 1, true, false, "dm_Int");
                break;
            }
            if (roomLayoutId < 0) throw new Exception();
            in.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void addNeededLine(int line)
    {
        if (neededLines == null) neededLines = new Vector();
        int[] entry = new int[1];
        entry[0] = line;
        neededLines.addElement(entry);
    }

    private static int tileIndex(int row, int column)
    {
        return row * map.width + column;
    }

    private final void loadLevel()
    {
        loadRoomData("l.d");
        pumpFrame();
        loadRooms("r.d");
        pumpFrame();
        computeViewport();
        pumpFrame();
        loadObjects("e.d");
        pumpFrame();
        loadTiles();
        pumpFrame();
        gameStrings = loadTextLines("lang" + Mid.languageCodes[Mid.languageIndex] + "g" + ".dat", neededLines);
        pumpFrame();
        MapView.setMapSize(map.width, map.height, (byte) 32, (byte) 32);
        pumpFrame();
    }

    private final void initWorld()
    {
        loadPlayerSprite();
        pumpFrame();
        if (!worldLoaded)
        {
            pumpFrame();
            worldRender = new MapView();
            pumpFrame();
            worldLoaded = true;
        }
    }

    private static void loadPlayerSprite()
    {
        playerSpr = new SpriteSheet(Assets.getInstance().loadBytes("mc" + currentCharacter, false), 0, 1, true, false,
                "mc" + currentCharacter);
        player.setSheet(playerSpr);
    }

    private static final void clearLevel(boolean releaseOff)
    {
        map = null;
        tiledObjects = null;
        tileSpr = null;
        tileNames = null;
        objectNames = null;
        mapSpr = null;
        objectFiles = null;
        npcList = null;
        scenes = null;
        tiledObjects = null;
        visibleObjects = null;
        gameObjects = null;
        if (releaseOff)
        {
            releaseOffscreen();
            offscreenGfx = null;
        }
    }

    private static final void releaseWorld()
    {
        if (worldLoaded)
        {
            playerSpr = null;
            player = null;
            tiledObjects = null;
            actorA = null;
            actorB = null;
            worldRender = null;
            baseSpr = null;
            worldLoaded = false;
        }
    }

    private final void reloadRoom()
    {
        clearTracks();
        releaseMenuBg();
        System.gc();
        resetSession();
        loadWorld();
        resetState();
        player.canMove = true;
    }

    private static void clearPendingFlag()
    {
        if (fadeFlag) fadeFlag = false;
    }

    private static void resetSession()
    {
        neededLines = null;
        dialogActive = false;
        pausedScript = false;
        exitPending = false;
    }

    private static void resetState()
    {
        MapView.recentre();
        input.reset();
        clearHeldKeys();
        visibleObjects = null;
        resetFlag = true;
        gameTime = 0L;
        restore = false;
    }

    private static void setLanguage(int languageIndex, boolean save)
    {
        if (save)
        {
            Mid.languageIndex = languageIndex;
            Mid.saveSettings();
        }
        langStrings = loadTextLines("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat", null);
    }

    public static final String replaceAll(String text, String target, String replacement)
    {
        if (text.length() == 0) return text;
        int targetLength;
        if ((targetLength = target.length()) == 0) return text;
        StringBuffer out = new StringBuffer();
        int found;
        while ((found = text.indexOf(target)) != -1)
        {
            if (found != 0)
                out.append(text.substring(0, found - targetLength + target.length()) + replacement);
            else out.append(replacement);
            text = text.substring(found + targetLength);
        }
        out.append(text);
        return out.toString();
    }

    private static String[] loadTextLines(String path, Vector selected)
    {
        try
        {
            byte[] data = Assets.getInstance().loadBytes(path, true);
            Vector lineList = new Vector();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
            int value;
            while ((value = byteStream.read()) != -1)
            {
                lineBuf.write(value);
                if (value == 10)
                {
                    lineList.addElement(new String(lineBuf.toByteArray(), "UTF-8"));
                    lineBuf.reset();
                }
            }
            if (lineBuf.size() > 0) lineList.addElement(new String(lineBuf.toByteArray(), "UTF-8"));
            boolean[] wanted = new boolean[lineList.size()];
            if (selected != null)
            {
                for (int k = 0; k < selected.size(); k++)
                {
                    int[] sel = (int[]) selected.elementAt(k);
                    if (sel[0] < wanted.length && sel[0] >= 0)
                        wanted[sel[0]] = true;
                }
            }
            else
            {
                for (int k = 0; k < lineList.size(); k++) wanted[k] = true;
            }
            String[] result = new String[lineList.size()];
            for (int k = 0; k < lineList.size(); k++)
            {
                if (wanted[k])
                {
                    result[k] = (String) lineList.elementAt(k);
                    if (result[k].endsWith("\r\n"))
                        result[k] = result[k].substring(0, result[k].length() - 2);
                    result[k] = replaceAll(result[k], "^", "\n");
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private static boolean loadSaveData()
    {
        DataInputStream in;
        if ((in = Mid.readRecord("gd196")) == null)
        {
            writeSaveData(false);
            currentCharacter = 2;
            hasSave = false;
            return false;
        }
        try
        {
            hasSave = in.readBoolean();
            currentRoom = in.readByte();
            currentRoomIndex = in.readByte();
            gameVar = in.readByte();
            score = in.readInt();
            objectiveLine = in.readShort();
            player = new Player(in.readShort(), in.readShort());
            player.syncGlobals();
            player.setDirection(in.readByte());
            currentCharacter = in.readByte();
            player.setFrame((byte) 0, 0 + player.direction, true);
            propVals = new int[128];
            for (int p = 0; p < 128; p++) propVals[p] = in.readShort();
            ownedItems = new boolean[3][40];
            for (int c = 0; c < 3; c++)
            {
                for (int item = 0; item < 40; item++) ownedItems[c][item] = in.readBoolean();
            }
            return true;
        }
        catch (IOException ex)
        {
            writeSaveData(false);
            return false;
        }
    }

    private static void writeSaveData(boolean keep)
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeBoolean(keep);
            out.writeByte(currentRoom);
            out.writeByte(currentRoomIndex);
            out.writeByte(gameVar);
            out.writeInt(score);
            out.writeShort(objectiveLine);
            if (player == null)
            {
                out.writeShort(0);
                out.writeShort(0);
                out.writeByte(0);
                out.writeByte(2);
            }
            else
            {
                out.writeShort(player.getX());
                out.writeShort(player.getY());
                out.writeByte(player.direction);
                out.writeByte(currentCharacter);
            }
            if (!keep)
            {
                propVals = new int[128];
                ownedItems = new boolean[3][40];
            }
            for (int p = 0; p < 128; p++) out.writeShort(propVals[p]);
            for (int c = 0; c < 3; c++)
            {
                for (int item = 0; item < 40; item++) out.writeBoolean(ownedItems[c][item]);
            }
            Mid.saveRecord("gd196", byteStream);
            out.close();
            byteStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void showNotify()
    {
        handlePause();
    }

    public final void hideNotify()
    {
        handlePause();
    }

    private void handlePause()
    {
        if (activeMenu == null && langStrings != null && !exitPending && gameState != 2 && ready
                && (gameState != 7 || subState != 5) && gameState != 8)
        {
            MusicPlayer.getInstance().stopAll();
            clearTracks();
            restore = true;
            savedTrack = currentTrack;
            currentTrack = -1;
            resetInput();
            exitPending = true;
        }
        if (exitRequested)
        {
            shutdown();
            Mid.instance.shutdown();
        }
    }

    public static final void drawTileSprite(Graphics graphics, int x, int y, int tile, boolean flip)
    {
        if (tile != -1) tileSpr.drawFrame(graphics, tile, x, y, flip ? 2 : 0);
    }

    public final void paint(Graphics graphics)
    {
        drawScene(graphics);
        if (debug)
        {
            graphics.setColor(0);
            graphics.fillRect(120 - bigFont.height, bigFont.height >> 1, bigFont.height << 1, bigFont.height << 1);
            bigFont.drawString(graphics, currentRoom + "".toUpperCase(), 120, bigFont.height, 17);
        }
    }

    private void drawScene(Graphics graphics)
    {
        if (gameRunning && paintEnabled)
        {
            if (!isLoading && subState != 5)
            {
                if (activeMenu != null)
                {
                    activeMenu.paint(graphics);
                    return;
                }
                if (activeDialog != null)
                {
                    activeDialog.paint(graphics);
                    return;
                }
                switch (gameState)
                {
                case 0:
                case 1:
                    if (logoImage != null) graphics.drawImage(logoImage, Mid.centerX, 10, 17);
                    break;
                case 2:
                    drawTransition(graphics, zedImg);
                    break;
                case 3:
                    drawTransitionText(graphics, paramountImages[screenIndex], null);
                    break;
                case 4:
                    drawTransitionText(graphics, splashImages[screenIndex], langStrings[23]);
                    break;
                case 5:
                    if (battle != null) battle.render(graphics);
                    else drawWorld(graphics);
                    drawMenu(graphics);
                    break;
                case 6:
                    drawMenu(graphics);
                    break;
                case 7:
                    switch (subState)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        drawWorld(graphics);
                        break;
                    default:
                        break;
                    }
                    drawDialog(graphics);
                    break;
                case 8:
                    if (battle != null) battle.render(graphics);
                    else drawWorld(graphics);
                    drawLetterboxBars(graphics);
                    drawMenu(graphics);
                    break;
                case 9:
                    battle.render(graphics);
                    break;
                case 10:
                    drawWorld(graphics);
                    minigame.render(graphics);
                    break;
                case 11:
                    if (cutsceneSheet != null)
                    {
                        int pictureBottom = 10 + cutsceneSheet.getFrameHeight(0);
                        int leftX = (240 - cutsceneSheet.getFrameWidth(0)) / 2;
                        graphics.setClip(0, 0, 240, 304);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 304);
                        switch (cutsceneId)
                        {
                        case 1:
                            graphics.setClip(leftX, 10, cutsceneSheet.getFrameWidth(0) - 1, cutsceneSheet.getFrameHeight(0));
                            cutsceneSheet.drawFrame(graphics, 0, leftX, 10, 0);
                            if (slideX < 40) slideX = 40;
                            cutsceneSheet.drawFrame(graphics, 1, leftX + slideX, pictureBottom - cutsceneSheet.getFrameHeight(1), 0);
                            graphics.setClip(0, 0, 240, 304);
                            graphics.setColor(16730341);
                            graphics.drawRect(leftX, 10, cutsceneSheet.getFrameWidth(0) - 1, cutsceneSheet.getFrameHeight(0));
                            if (10 + cutsceneSheet.getFrameHeight(0) > textY && cutsceneId == 1)
                                graphics.drawLine(leftX, textY, leftX + cutsceneSheet.getFrameWidth(0) - 1, textY);
                            break;
                        case 2:
                        {
                            int pickY = 304 - cutsceneSheet.getFrameHeight(0) >> 1;
                            cutsceneSheet.drawSequence(graphics, cutsceneSequence, cutsceneTicks, leftX, pickY, 0, true);
                            cutsceneTicks += 40L;
                            graphics.setColor(16730341);
                            graphics.drawRect(leftX, pickY, cutsceneSheet.getFrameWidth(0) - 1, cutsceneSheet.getFrameHeight(0));
                            break;
                        }
                        default:
                            break;
                        }
                        if (cutsceneId == 1)
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, textY, 240, 304 - textY);
                            smallFont2.drawLinesAnimated(graphics, langStrings[214 + cutsceneId - 1].toCharArray(), textX, textY, 240 - (textX << 1), textH, 3, lines);
                            graphics.setColor(16730341);
                            if (10 + cutsceneSheet.getFrameHeight(0) >= textY)
                                graphics.drawLine(leftX, textY, leftX + cutsceneSheet.getFrameWidth(0) - 1, textY);
                            if (screenIndex == 0)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 269, 240, 35);
                            }
                            else
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, -166, 240, 470);
                            }
                        }
                    }
                    break;
                case 12:
                    drawCredits(graphics);
                    break;
                case 13:
                    graphics.setClip(0, 0, 240, 304);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 304);
                    smallFont2.drawWrapped(graphics, langStrings[53], 0, 0, 240, 304, 3);
                    break;
                default:
                    break;
                }
                if ((lastEffect == 26 || lastEffect == 6) && gameState != 6 && gameState != 8 && subState == 1)
                    drawButtons(graphics, (byte) 5, (byte) 9, false);
                else drawButtons(graphics, leftButton, rightButton, false);
                return;
            }
            drawLoading(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
    }

    private void drawCredits(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
        if (creditPage == creditLines.length - 1)
        {
            if (Mid.slideshow && !"static".equals(Mid.type))
            {
                if (debug)
                {
                    graphics.setColor(65280);
                    graphics.drawRect(0, 0, 240, 50);
                    graphics.setColor(16711680);
                    graphics.drawRect(8, 50, 224, 204);
                }
                bigFont.drawWrapped(graphics, creditLines[creditPage].name.toUpperCase(), 0, 0, 240, 50, 3);
                graphics.setColor(16777215);
                graphics.drawLine(0, 50, 240, 50);
                graphics.setColor(16711680);
                graphics.drawLine(0, 51, 240, 51);
                smallFont2.drawWrapped(graphics, creditLines[creditPage].desc, 8, 50, 224, 204, 3);
            }
            else
            {
                drawBackdrop(graphics);
                if (debug)
                {
                    graphics.setColor(65280);
                    graphics.drawRect(150 - Mid.centerX, 85, 240, 28);
                    graphics.setColor(16711680);
                    graphics.drawRect(MenuLayout.left, 114, 240 - MenuLayout.left, 161);
                }
                bigFont.drawWrapped(graphics, creditLines[creditPage].name, 150 - Mid.centerX, 85, 240, 28, 3);
                graphics.setColor(16777215);
                smallFont2.drawWrapped(graphics, creditLines[creditPage].desc, MenuLayout.left, 114, 240 - MenuLayout.left, 161, 3);
            }
        }
        else
        {
            bigFont.drawWrapped(graphics, creditLines[creditPage].name.toUpperCase(), 0, 0, 240, 50, 3);
            graphics.setColor(16777215);
            graphics.drawLine(0, 50, 240, 50);
            graphics.setColor(16711680);
            graphics.drawLine(0, 51, 240, 51);
            int bodyY = 91;
            int bodyH = 182;
            if (creditLines[creditPage].image != null)
            {
                graphics.drawImage(creditLines[creditPage].image, 120, 127, 3);
                bodyY = 182;
                bodyH = 91;
            }
            smallFont2.drawWrapped(graphics, creditLines[creditPage].desc, 12, bodyY, 216, bodyH, 3);
        }
        if (Mid.slideshow)
        {
            if (creditPage > 0) drawArrow(graphics, 8, 199, 16777215, (byte) 1, 4);
            if (creditPage < creditLines.length - 1) drawArrow(graphics, 232, 199, 16777215, (byte) 0, 4);
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int color, byte dir, int size)
    {
        int span = (size << 1) - 1;
        int step = 1;
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 304);
        if (dir == 1 || dir == 2) step = -1;
        if (dir != 2 && dir != 3)
        {
            int yStart = y - span;
            while (span > 0)
            {
                graphics.drawLine(x, yStart, x, yStart + span - 1);
                span -= 2;
                yStart++;
                x += step;
            }
        }
        else
        {
            int xStart = x - span;
            while (span > 0)
            {
                graphics.drawLine(xStart, y, xStart + span, y);
                span -= 2;
                xStart++;
                y += step;
            }
        }
    }

    private static void startRandomDialog()
    {
        int line = MathUtil.randomInt(168, 177);
        setMenuState(menuState, (byte) 1, (byte) 9, 1, true, gameState, 2);
        showDialog(-100, -1, line, -1, 0);
    }

    private final void drawMenu(Graphics graphics)
    {
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 240, 304);
        switch (menuState)
        {
        case 0:
        case 4:
            break;
        case 1:
            if (debug)
            {
                graphics.setColor(65280);
                graphics.drawRect(150 - Mid.centerX, 85, 240, 28);
            }
            bigFont.drawWrapped(graphics, langStrings[1], 150 - Mid.centerX, 85, 240, 28, 17);
            drawMenuUnderline(graphics);
            break;
        case 2:
            if (debug)
            {
                graphics.setColor(65280);
                graphics.drawRect(150 - Mid.centerX, 85, 240, 28);
            }
            bigFont.drawWrapped(graphics, langStrings[3], 150 - Mid.centerX, 85, 240, 28, 17);
            drawMenuUnderline(graphics);
            break;
        case 3:
        {
            if (debug)
            {
                graphics.setColor(65280);
                graphics.drawRect(0, 0, 240, 85);
            }
            graphics.setColor(16777215);
            int lineY = 42 + bigFont.height;
            graphics.drawLine(0, lineY + 1, 240, lineY + 1);
            graphics.setColor(16711680);
            graphics.drawLine(0, lineY + 1 + 1, 240, lineY + 1 + 1);
            bigFont.drawWrapped(graphics, Mid.languageKeys[MenuList.selected], 0, 0, 240, 85, 3);
            break;
        }
        case 6:
            bigFont.drawWrapped(graphics, langStrings[15], 150 - Mid.centerX, 85, 240, 28, 17);
            drawMenuUnderline(graphics);
            break;
        case 8:
        case 9:
            if (debug)
            {
                graphics.setColor(65280);
                graphics.drawRect(0, 0, 240, 50);
            }
            bigFont.drawWrapped(graphics, langStrings[49], 0, 0, 240, 50, 3);
            break;
        case 15:
            if (debug)
            {
                graphics.setColor(65280);
                graphics.drawRect(0, 0, 240, 50);
            }
            bigFont.drawWrapped(graphics, langStrings[34], 0, 0, 240, 50, 3);
            break;
        case 16:
            bigFont.drawWrapped(graphics, Mid.languageKeys[Mid.languageIndex], 150 - Mid.centerX, 85, 240, 28, 17);
            drawMenuUnderline(graphics);
            break;
        default:
            bigFont.drawWrapped(graphics, langStrings[menuState], 150 - Mid.centerX, 85, 240, 28, 17);
            break;
        }
        drawMenuItems(graphics);
        drawMenuHint(graphics);
    }

    private static void drawMenuHint(Graphics graphics)
    {
        switch (menuState)
        {
        case 15:
            graphics.setColor(5316682);
            graphics.fillRect(0, 304 - letterbox - 33, 240, 33);
            graphics.setColor(10502288);
            graphics.drawRect(0, 304 - letterbox - 33, 239, 33);
            graphics.setClip(0, 304 - letterbox - 33, 239, 33);
            if (MenuList.selected >= 0)
            {
                String hint = langStrings[menuIds[MenuList.selected] + 40 + 1];
                int stringWidth;
                if ((stringWidth = smallFont2.measureWidth(hint.toCharArray())) > 220)
                {
                    smallFont2.drawString(graphics, hint, 20 + scrollX, 304 - letterbox - 16 - 0, 6);
                    if (scrollX < -stringWidth) scrollX = 220;
                }
                else
                {
                    smallFont2.drawString(graphics, hint, 120, 304 - letterbox - 16 - 0, 3);
                }
            }
            break;
        default:
            break;
        }
    }

    private static void drawMenuUnderline(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.drawLine(MenuLayout.left, 85 + bigFont.height + 1, 240, 85 + bigFont.height + 1);
        graphics.setColor(16711680);
        graphics.drawLine(MenuLayout.left, 85 + bigFont.height + 1 + 1, 240, 85 + bigFont.height + 1 + 1);
    }

    public static final void drawWorld(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
        worldRender.paint(graphics, -MapView.getOffsetX(), -MapView.getOffsetY());
        if (debug)
        {
            graphics.setClip(0, 0, 240, 304);
            for (int k = 0; k < visibleObjects.size(); k++)
            {
                Sprite obj = (Sprite) visibleObjects.elementAt(k);
                graphics.setColor(65280);
                graphics.drawRect(obj.getDrawX() - MapView.getViewX(), obj.getTop() - MapView.getViewY(), obj.getWidth(), obj.getHeight());
                graphics.drawLine(obj.getX() - 5 - MapView.getViewX(), obj.getY() - 5 - MapView.getViewY(), obj.getX() + 5 - MapView.getViewX(),
                        obj.getY() + 5 - MapView.getViewY());
                graphics.drawLine(obj.getX() - 5 - MapView.getViewX(), obj.getY() + 5 - MapView.getViewY(), obj.getX() + 5 - MapView.getViewX(),
                        obj.getY() - 5 - MapView.getViewY());
                if (obj.getType() != -100)
                {
                    graphics.setColor(0);
                    graphics.drawString("" + objectNames[obj.sheetIndex], obj.getDrawX() - MapView.getViewX(), obj.getTop() - MapView.getViewY(), 20);
                    graphics.drawString("" + objectNames[obj.sheetIndex], obj.getDrawX() - MapView.getViewX(), obj.getYAnchor() - MapView.getViewY(), 20);
                }
            }
            for (int k = 0; k < npcList.length; k++)
            {
                graphics.setColor(255);
                graphics.drawRect(npcList[k].tileCol * 32 - 32 - MapView.getViewX(), npcList[k].tileRow * 32 - 64 - MapView.getViewY(), 96, 128);
            }
            graphics.setColor(0);
            graphics.drawRect(player.getX() - (player.boxWidth >> 1) - MapView.getViewX(), player.getY() - (player.boxHeight >> 1) - MapView.getViewY(),
                    player.boxWidth, player.boxHeight);
            graphics.setColor(16751001);
            graphics.drawString("Ap_st: " + gameState, player.getRight() - MapView.getViewX(), player.getTop() - MapView.getViewY(), 20);
            graphics.drawString("Gm_st: " + subState, player.getRight() - MapView.getViewX(),
                    player.getTop() + (player.getHeight() >> 1) - MapView.getViewY(), 20);
            graphics.drawString("Mn_st: " + menuState, player.getRight() - MapView.getViewX(),
                    player.getTop() + player.getHeight() - MapView.getViewY(), 20);
            if (triggerEnabled != null)
            {
                for (int t = 0; t < triggerEnabled.length; t++)
                {
                    if (triggerEnabled[t])
                    {
                        for (int k = 0; k < condTable[t].length; k++)
                        {
                            int condType;
                            if ((condType = condTable[t][k][0]) == 1 || condType == 2)
                            {
                                graphics.setColor(16711680);
                                graphics.drawRect(condTable[t][k][1] - MapView.getViewX(), condTable[t][k][2] - MapView.getViewY(),
                                        condTable[t][k][3], condTable[t][k][4]);
                            }
                        }
                    }
                }
            }
        }
        if (hasHotspot && subState == 0 && hintIconId != -1)
        {
            intSpr.drawSequence(graphics, hintIconId, System.currentTimeMillis(), player.getDrawX() + player.getWidth() / 2 - MapView.getViewX(),
                    player.getTop() - MapView.getViewY() + 5, 0, true);
        }
        if (pausedScript)
        {
            switch (lastEffect)
            {
            case 6:
            case 26:
                if (gameState != 8)
                {
                    int boxX = 240 - viewW >> 1;
                    int boxW = viewW;
                    String title = lastEffect == 6 ? langStrings[57] : langStrings[58];
                    String body = lastEffect == 6 ? langStrings[86 + gainedItem] : gameStrings[objectiveLine];
                    graphics.setColor(10070749);
                    graphics.fillRect(boxX, scrollY, boxW, textWinH);
                    graphics.fillRect(boxX, scrollY + textWinH, boxW, barH + 2);
                    graphics.setColor(2245768);
                    graphics.fillRect(boxX + 2, 112, boxW - 4, barH);
                    if (debug)
                    {
                        graphics.setColor(16776960);
                        graphics.drawRect(boxX + 2, scrollY, boxW - 4, textWinH);
                        graphics.drawRect(boxX + 2, 112, boxW - 4, barH - 2);
                    }
                    bigFont.drawWrapped(graphics, title, boxX + 2, scrollY, boxW - 4, textWinH, 3);
                    graphics.setClip(boxX + 2, 112, boxW - 4, barH - 2);
                    smallFont2.drawWrapped(graphics, body, boxX + 2, 112 + barH - 80, boxW - 4, 78, 3);
                    graphics.setClip(0, 0, 240, 304);
                }
                break;
            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 304);
                break;
            default:
                break;
            }
        }
        drawLetterboxBars(graphics);
        drawVignetteOverlay(graphics);
    }

    private static void drawLetterboxBars(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, letterbox);
        graphics.fillRect(0, 304 - letterbox, 240, letterbox);
    }

    private static void collectVisibleObjects()
    {
        byte[] scroll = new byte[2];
        if (visibleObjects == null) visibleObjects = new Vector();
        else visibleObjects.removeAllElements();
        for (int k = 0; k < tiledObjects.length; k++)
        {
            if (tiledObjects[k].visible && MapView.intersectsView(tiledObjects[k].getDrawX(), tiledObjects[k].getTop(), tiledObjects[k].getWidth(), tiledObjects[k].getHeight()))
                visibleObjects.addElement(tiledObjects[k]);
        }
        if (npcList != null)
        {
            for (int k = 0; k < npcList.length; k++)
            {
                if (npcList[k].visible && MapView.intersectsView(npcList[k].getDrawX(), npcList[k].getTop(), npcList[k].getWidth(), npcList[k].getHeight()))
                    visibleObjects.addElement(npcList[k]);
            }
        }
        if (gameObjects != null)
        {
            for (int k = 0; k < gameObjects.length; k++)
            {
                if (gameObjects[k].visible && MapView.intersectsView(gameObjects[k].getDrawX(), gameObjects[k].getTop(), gameObjects[k].getWidth(), gameObjects[k].getHeight()))
                    visibleObjects.addElement(gameObjects[k]);
            }
        }
        if (player != null && MapView.intersectsView(player.getDrawX(), player.getTop(), player.getWidth(), player.getHeight()))
            visibleObjects.addElement(player);
        if (MapView.encodeScroll(scroll) != 0) worldRender.scroll(scroll);
    }

    private void drawTransitionText(Graphics graphics, Image image, String text)
    {
        frameOk = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
        switch (transPhase)
        {
        case 1:
            graphics.drawImage(image, 240 - image.getWidth() >> 1, 304 - image.getHeight() >> 1, 20);
            break;
        case 5:
            graphics.drawImage(image, 240 - image.getWidth() >> 1, 304 - image.getHeight() >> 1, 20);
            if (isReady())
            {
                fadeStart = nowTime;
                transPhase = 8;
            }
            break;
        case 7:
            graphics.drawImage(image, 240 - image.getWidth() >> 1, 304 - image.getHeight() >> 1, 20);
            if (text != null)
            {
                int bandH = bigFont.getWrappedHeight(text.toCharArray(), 240) + bigFont.height;
                graphics.setColor(41386);
                graphics.fillRect(0, 304 - bandH >> 1, 240, bandH);
                bigFont.drawWrapped(graphics, text, 0, 0, 240, 302, 3);
            }
            break;
        default:
            break;
        }
        frameOk = true;
    }

    private void drawTransition(Graphics graphics, Image img)
    {
        frameOk = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
        switch (transPhase)
        {
        case 1:
            graphics.drawImage(img, 120, 152, 3);
            if (isReady() && nowTime - fadeStart > 1000L)
            {
                transPhase = 2;
                fadeStart = nowTime;
            }
            break;
        case 2:
        case 4:
            graphics.drawImage(img, 120, 152, 3);
            break;
        case 3:
            graphics.drawImage(img, 120, 152, 3);
            drawCircleFade(graphics, 0, nowTime, 0);
            if (nowTime - fadeStart < 150L)
                graphics.drawRGB(circles[0], 0, 70, 120 - (imgW >> 1) + halfW - 35, 152 - (imgH >> 1) + halfH - 35, 70, 70, true);
            if (nowTime - fadeStart > 150L)
            {
                drawCircleFade(graphics, 1, nowTime - 150L, -10);
                if (nowTime - 150L - fadeStart < 100L)
                    graphics.drawRGB(circles[1], 0, 70, 120 - (imgW >> 1) + halfW - 35, 152 - (imgH >> 1) + halfH - 35, 70, 70, true);
            }
            break;
        case 5:
            graphics.drawImage(img, 120, 152, 3);
            if (isReady() && nowTime - fadeStart > 1000L)
            {
                fadeStart = nowTime;
                transPhase = 6;
            }
            break;
        default:
            break;
        }
        frameOk = true;
    }

    private boolean updateTransition()
    {
        switch (transPhase)
        {
        case 0:
            allocCircleBuffers();
            circleRadii[0] = 4;
            circleRadii[1] = 4;
            transPhase = 1;
            fadeStart = nowTime;
            break;
        case 2:
            if (frameOk && nowTime - fadeStart > 100L)
            {
                transPhase = 3;
                fadeStart = nowTime;
            }
            break;
        case 3:
            if (frameOk && nowTime - fadeStart < 550L)
            {
                if (frameOk && nowTime - fadeStart < 400L)
                {
                    circleRadii[0] = 4 + (int) (230L * (nowTime - fadeStart) / 400L);
                    if (nowTime - fadeStart > 150L)
                        circleRadii2[0] = 4 + (int) (240L * (nowTime - fadeStart - 150L) / 250L);
                    else buildCircleMask(0, nowTime);
                }
                if (frameOk && nowTime - fadeStart > 150L)
                {
                    circleRadii[1] = 4 + (int) (230L * (nowTime - fadeStart - 150L) / 400L);
                    if (nowTime - 150L - fadeStart > 150L)
                        circleRadii2[1] = 4 + (int) (240L * (nowTime - fadeStart - 150L - 150L) / 250L);
                    else buildCircleMask(1, nowTime - 150L);
                }
                break;
            }
            if (frameOk && nowTime - fadeStart > 400L)
            {
                transPhase = 4;
                fadeStart = nowTime;
            }
            break;
        case 4:
            if (frameOk && nowTime - fadeStart > 1000L)
            {
                transPhase = 5;
                fadeStart = nowTime;
            }
            break;
        case 6:
            if (frameOk && nowTime - fadeStart > 1000L)
            {
                transPhase = 9;
                fadeStart = nowTime;
            }
            break;
        case 9:
            return true;
        default:
            break;
        }
        return false;
    }

    private void drawCircleFade(Graphics g, int idx, long time, int shift)
    {
        g.setColor(blendColor(-6951677, -((int) (320L * (time - fadeStart) / 400L) + 10 + shift)));
        for (int r = 0; r < 1; r++)
        {
            g.drawArc(120 - (imgW >> 1) + halfW - (circleRadii[idx] >> 1) - (1 - r),
                    152 - (imgH >> 1) + halfH - (circleRadii[idx] >> 1) - (1 - r), circleRadii[idx] + (1 - r << 1),
                    circleRadii[idx] + (1 - r << 1), 0, 360);
        }
        if (circleRadii2[idx] > 0)
        {
            g.setColor(blendColor(-6951677, -((int) (350L * (time - fadeStart - 150L) / 200L) + 50 + shift)));
            for (int r = 0; r < 1; r++)
            {
                g.drawArc(120 - (imgW >> 1) + halfW - (circleRadii2[idx] >> 1) - (1 - r),
                        152 - (imgH >> 1) + halfH - (circleRadii2[idx] >> 1) - (1 - r), circleRadii2[idx] + (1 - r << 1),
                        circleRadii2[idx] + (1 - r << 1), 0, 360);
            }
        }
    }

    private static int blendColor(int color, int delta)
    {
        int blue = (0xff & color) + delta;
        int green = ((0xff00 & color) >> 8) + delta;
        int red = ((0xff0000 & color) >> 16) + delta;
        int alpha = (~0xffffff & color) >> 24;
        if (blue > 255) blue = 255;
        if (blue < 0) blue = 0;
        if (green > 255) green = 255;
        if (green < 0) green = 0;
        if (red > 255) red = 255;
        if (red < 0) red = 0;
        return (0xff & alpha) << 24 | (0xff & red) << 16 | (0xff & green) << 8 | 0xff & blue;
    }

    private static void buildCircleMask(int idx, long time)
    {
        int alpha = (int) (150L * (time - fadeStart) / 150L);
        int radius = (int) (35L * (time - fadeStart) / 150L);
        if (alpha > 255) alpha = 255;
        int color = blendColor(circleMaskColor, alpha);
        int inv = 200 - alpha;
        for (int py = 0; py < 70; py++)
        {
            for (int px = 0; px < 70; px++)
            {
                int dist;
                if ((dist = (px - 35) * (px - 35) + (py - 35) * (py - 35)) < radius * radius)
                {
                    int fade = 255 - 255 * dist / (radius * radius);
                    int mixed = (fade + inv) / 2;
                    if (mixed > 255) mixed = 255;
                    circles[idx][py * 70 + px] = mixed << 24 | color & 0xffffff;
                }
            }
        }
    }

    private static void allocCircleBuffers()
    {
        circles[0] = new int[4900];
        circles[1] = new int[4900];
    }

    private void drawMenuItems(Graphics graphics)
    {
        int itemY = MenuList.getStartY();
        for (int n = MenuList.firstVisible; n <= MenuList.lastVisible; n++)
        {
            if (debug)
            {
                graphics.setColor(16711680);
                graphics.drawRect(MenuList.x, MenuList.y, MenuList.width, MenuList.height);
            }
            graphics.setClip(MenuList.x, MenuList.y, MenuList.width, MenuList.height);
            drawMenuItem(graphics, n, itemY, MenuList.focused ? n == MenuList.selected : false);
            itemY += MenuList.getItemHeight(n);
        }
        graphics.setClip(0, 0, 240, 304);
        MenuList.paintScrollbar(graphics, 16777215);
    }

    private int drawMenuItem(Graphics graphics, int index, int y, boolean selected)
    {
        int drawn = 0;
        switch (MenuList.type)
        {
        case 0:
            drawn = drawListItem(graphics, index, y, selected);
            break;
        default:
            break;
        }
        return drawn;
    }

    private static int drawListItem(Graphics graphics, int index, int y, boolean selected)
    {
        int offsetX = index % 2 == 0 ? transOffset : -transOffset;
        if (selected)
        {
            graphics.setColor(16730341);
            graphics.fillRect(0, y - 2, 240, MenuList.itemHeights[index] + MenuList.spacing);
        }
        String text;
        if (menuState != 3 && menuState != 16)
        {
            if ((menuState == 8 || menuState == 9) && menuIds[index] == 15)
            {
                String prefix = langStrings[menuIds[index]] + " ";
                String full = Mid.soundOn ? prefix + langStrings[17] : prefix + langStrings[18];
                bigFont.drawWrapped(graphics, full, MenuList.x - offsetX, y, MenuList.width, MenuList.height, 17);
                text = full;
            }
            else
            {
                bigFont.drawWrapped(graphics, langStrings[menuIds[index]], MenuList.x - offsetX, y, MenuList.width, MenuList.height, 17);
                text = langStrings[menuIds[index]];
            }
        }
        else
        {
            bigFont.drawWrapped(graphics, Mid.languageNames[menuIds[index]], MenuList.x - offsetX, y, MenuList.width, MenuList.height, 17);
            text = Mid.languageNames[menuIds[index]];
        }
        return bigFont.measureWidth(text.toCharArray());
    }

    public static final void drawBackdrop(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 304);
        switch (gameState)
        {
        case 1:
            clearScreen(graphics);
            if (logoImage != null)
            {
                graphics.drawImage(logoImage, Mid.centerX, 10, 17);
                return;
            }
            break;
        case 5:
        case 8:
        case 9:
        case 10:
            switch (menuState)
            {
            case 5:
            case 6:
            case 14:
                break;
            default:
                letterbox = letterbox + 50 >> 1;
                break;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 304);
            graphics.drawImage(rydellImg, 120, 152, 3);
            graphics.setColor(16777215);
            graphics.drawLine(0, 50, 240, 50);
            graphics.setColor(16711680);
            graphics.drawLine(0, 51, 240, 51);
            break;
        case 6:
        case 12:
            switch (menuState)
            {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
            case 13:
            case 16:
            case 17:
                if (bgTiles != null)
                {
                    graphics.setColor(2500134);
                    graphics.fillRect(0, 0, 240, 304);
                    graphics.drawImage(bgTiles[screenIndex][0], 0, 0, 20);
                    int tileW = bgTiles[screenIndex][0].getWidth();
                    graphics.drawImage(bgTiles[screenIndex][1], tileW, 0, 20);
                    graphics.drawImage(bgTiles[screenIndex][2], 240, 0, 24);
                    graphics.drawImage(bgTiles[screenIndex][3], 240, 304, 40);
                    graphics.drawImage(logoImage, MenuLayout.left + (240 - MenuLayout.left >> 1),
                            bgTiles[screenIndex][1].getHeight() - (logoImage.getHeight() >> 1), 17);
                }
                return;
            case 3:
            case 4:
                clearScreen(graphics);
                if (logoImage != null) graphics.drawImage(logoImage, Mid.centerX, 10, 17);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
    }

    public static void drawButtons(Graphics graphics, byte first, byte second, boolean force)
    {
        if (activeMenu != null && !force) return;
        graphics.setClip(0, 0, 240, 304);
        if (debug)
        {
            graphics.setColor(65280);
            graphics.drawRect(21, 269, screenIndex == 0 ? 198 : 219, 35);
        }
        int iconId = 13;
        for (byte slot = 0; slot < 2; slot++)
        {
            byte code = slot == 0 ? first : second;
            int offset = 0;
            if (code != 0)
            {
                switch (code)
                {
                case 1:
                case 5:
                    iconId = 13;
                    break;
                case 2:
                case 6:
                    iconId = 12;
                    break;
                case 3:
                    iconId = 14;
                    break;
                case 4:
                    iconId = 17;
                    break;
                case 7:
                    iconId = 16;
                    break;
                case 9:
                    iconId = 18;
                    break;
                case 10:
                    iconId = 17;
                    break;
                case 11:
                    iconId = 16;
                    break;
                case 12:
                    iconId = 9;
                    offset = 0 + (uiSprite.getFrameHeight(9) >> 1);
                    break;
                default:
                    break;
                }
                int x;
                int finalY;
                if (screenIndex == 0)
                {
                    x = slot == 0 ? 21 : 219;
                    finalY = offset + (269 + uiSprite.getFrameHeight(iconId));
                }
                else
                {
                    x = 21 + (uiSprite.getFrameWidth(iconId) >> 1);
                    finalY = offset + ((slot == 0 ? 35 : 269) + (uiSprite.getFrameHeight(iconId) >> 1));
                }
                // The item icon bobs up and down while a usable item hint is active
                if (itemUsable && iconId == 17)
                {
                    int bob = uiSprite.getFrameHeight(iconId) >> 3;
                    if (nowTime < iconBobStart + 200L) finalY -= bob;
                    else if (nowTime < iconBobStart + 400L) finalY += bob;
                    else
                    {
                        finalY -= bob;
                        iconBobStart = nowTime;
                    }
                }
                uiSprite.paintFrame(graphics, iconId, x, finalY, 0);
            }
        }
    }

    private static void drawLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 304);
        int lineY = 10;
        if (logoImage != null)
        {
            graphics.drawImage(logoImage, Mid.centerX, 10, 17);
            lineY = 10 + (logoImage.getHeight() + 10);
        }
        if (chapterImg != null)
        {
            graphics.drawImage(chapterImg, Mid.centerX, lineY, 17);
            lineY += chapterImg.getHeight();
        }
        if (langStrings != null && textId != -1)
        {
            int textHeight = smallFont2.height * 4;
            if (304 - lineY - (smallFont2.height << 1) > textHeight)
            {
                if (debug)
                {
                    graphics.setColor(65280);
                    graphics.drawRect(0, lineY, 240, 304 - lineY - (smallFont2.height << 1));
                }
                smallFont2.drawWrappedChars(graphics, langStrings[textId].toCharArray(), 0, lineY, 240, 304 - lineY - (smallFont2.height << 1), 3);
            }
            else
            {
                int boxTop = 304 - textHeight - (smallFont2.height << 1);
                graphics.setColor(0);
                graphics.fillRect(0, boxTop, 240, 304 - boxTop);
                if (debug)
                {
                    graphics.setColor(65280);
                    graphics.drawRect(0, boxTop, 240, 304 - boxTop);
                }
                smallFont2.drawWrappedChars(graphics, langStrings[textId].toCharArray(), 0, boxTop, 240, textHeight, 3);
            }
        }
        if (subState == 5)
        {
            smallFont2.drawChars(graphics, langStrings[23].toCharArray(), Mid.centerX, 298, 33);
            return;
        }
        graphics.setColor(8947848);
        graphics.fillRect(4, 297, 232, 4);
        graphics.setColor(0);
        graphics.fillRect(5, 298, 230, 2);
        graphics.setColor(8947848);
        graphics.fillRect(5, 298, loadProgress * 230 / loadMax, 2);
    }

    private void resetMenu()
    {
        if (Mid.languageIndex != -1)
        {
            setLanguage(Mid.languageIndex, false);
            setMenuState(menuState, (byte) 0, (byte) 0, 1, false, 2, subState);
        }
        else
        {
            Mid.languageIndex = 0;
            setLanguage(Mid.languageIndex, true);
            setMenuState((byte) 3, (byte) 1, (byte) 0, 0, false, 6, subState);
        }
    }

    private void tick()
    {
        nowTime += 40L;
        if (gameState == 7 || gameState == 10 || gameState == 9) gameTime += 40L;
        clearPendingFlag();
        updateTransitionPos();
        handleKeys();
        if (exitPending)
        {
            Dialog.runScreen(1, 5, langStrings[29].toCharArray(), langStrings[49].toCharArray(), bigFont, Mid.canvas, (byte) 1, (byte) 0, 3);
            resetInput();
            if (battle != null) battle.clearKeys();
            exitPending = false;
            return;
        }
        if (gameState != 8 && gameState != 5) letterbox /= 2;
        switch (gameState)
        {
        case 0:
            resetMenu();
            return;
        case 1:
            askSound();
            return;
        case 2:
            if (updateTransition())
            {
                resetTransPhase();
                setMenuState(menuState, (byte) 0, (byte) 0, 1, false, 3, subState);
                return;
            }
            break;
        case 3:
            if (updateSlide())
            {
                resetTransPhase();
                askSound();
                return;
            }
            break;
        case 4:
            if (updateSlide())
            {
                resetTransPhase();
                startMainMenu();
                return;
            }
            break;
        case 5:
            transOffset = transOffset < 0 ? transOffset + 25 : 0;
            scrollX--;
            return;
        case 6:
        case 8:
            transOffset = transOffset < 0 ? transOffset + 25 : 0;
            scrollX--;
            return;
        case 7:
            updateDialog();
            moveCamera();
            MapView.scrollTo(cX, cY);
            switch (subState)
            {
            case 0:
                if (gameWon)
                {
                    clearLevel(true);
                    releaseWorld();
                    loadMenuBg();
                    openCutscene(2);
                }
                else
                {
                    MapView.update();
                    int fired;
                    if (triggerEnabled != null && (fired = checkTriggers()) != -1) runTrigger(fired);
                }
                if (debugFlag)
                {
                    for (int room = 0; room < roomCount; room++)
                    {
                        subState = 4;
                        enterRoom(room, 0, false);
                    }
                    reloadFlag = true;
                    Mid.buildMenuItems();
                    debugFlag = false;
                }
                return;
            case 1:
                MapView.update();
                updatePending();
                updateObjectivePanel();
                return;
            case 2:
                MapView.update();
                return;
            case 4:
                enterRoom(currentRoom, currentRoomIndex, true);
                return;
            case 5:
                if (actionHeld)
                {
                    chapterImg = null;
                    logoImage = null;
                    textId = -1;
                    actionHeld = false;
                    MapView.setViewport(cX, cY, viewW, viewH);
                    MapView.redrawAll();
                    startTransition(1, true);
                    currentRoomIndex = -1;
                    isLoading = false;
                    setMenuState(menuState, leftButton, rightButton, 1, false, 7, 0);
                    if (Mid.soundOn)
                    {
                        currentTrack = midiArr[MathUtil.randomInt(0, 2)];
                        playSound(currentTrack, true, false, true);
                        return;
                    }
                }
                return;
            default:
                return;
            }
        case 9:
            battle.update();
            if (battle.finished)
            {
                isLoading = true;
                loadMax = 4;
                loadProgress = 0;
                pumpFrame();
                battle.dispose();
                score += Battle.getBonus();
                if (pendingProp > 0) propVals[pendingProp] = battle.getNitro();
                battle = null;
                System.gc();
                pumpFrame();
                loadPlayerSprite();
                pumpFrame();
                MapView.redrawAll();
                setMenuState(menuState, roomIndex == 0 ? (byte) 10 : (byte) 0, (byte) 9, 1, false, 7, 1);
                player.canMove = true;
                pausedScript = false;
                pumpFrame();
                isLoading = false;
                return;
            }
            break;
        case 10:
            minigame.update();
            MapView.update();
            moveCamera();
            MapView.scrollTo(cX, cY);
            if (minigame.done)
            {
                player.setDirection((byte) 0);
                player.reset();
                setMenuState(menuState, roomIndex == 0 ? (byte) 10 : (byte) 0, (byte) 9, 1, false, 7, 1);
                minigame.releaseController();
                score += minigame.score;
                if (pendingProp > 0)
                {
                    propVals[pendingProp] = minigame.getProgress();
                }
                minigame = null;
                System.gc();
                player.canMove = true;
                for (int k = 0; k < npcList.length; k++)
                {
                    npcList[k].enabled = true;
                    npcList[k].setAction((byte) 0);
                }
                pausedScript = false;
                return;
            }
            break;
        case 11:
            if (cutsceneId == 1)
            {
                slideX--;
            }
            else if (cutsceneId == 2 && cutsceneSequence == 0 && cutsceneSheet.hasEnded(cutsceneSequence, cutsceneTicks))
            {
                cutsceneSequence = 1;
                cutsceneTicks = 0L;
            }
            if (textY > textEndY) textY--;
            if (actionHeld)
            {
                actionHeld = false;
                finishCutscene();
                return;
            }
            break;
        default:
            break;
        }
    }

    private static void updateObjectivePanel()
    {
        if (pausedScript)
        {
            switch (lastEffect)
            {
            case 6:
            case 26:
            {
                int boxW = viewW;
                String title = lastEffect == 6 ? langStrings[57] : langStrings[58];
                short[][] wrapped = bigFont.wrapText(title.toCharArray(), boxW - 4);
                textWinH = 40;
                if (wrapped.length > 1) textWinH = 60;
                int target = 112 - textWinH;
                if (scrollY > target)
                {
                    int step = scrollY - 72 >> 2;
                    if (step <= 0) step = 1;
                    else if (step > 15) step = 15;
                    scrollY -= step;
                    barH = 0;
                }
                else
                {
                    scrollY = target;
                    int step = 80 - barH >> 2;
                    if (step <= 0) step = 1;
                    else if (step > 15) step = 15;
                    barH = barH < 80 ? barH + step : 80;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    private void startTransition(int kind, boolean unused)
    {
        setTransitionState(kind == 1);
        transitionX = Mid.centerX;
        transitionY = Mid.centerY;
        transitionKind = kind;
        transitionBase = nowTime;
    }

    private static void setTransitionState(boolean closed)
    {
        if (closed)
        {
            transitionKind = 2;
            transitionPos = 0;
        }
        else
        {
            transitionKind = -1;
            transitionPos = 240;
        }
    }

    private static void updateTransitionPos()
    {
        switch (transitionKind)
        {
        case 0:
            transitionPos = 240 - (int) ((nowTime - transitionBase) * 240L / fadeDuration);
            if (transitionPos <= 0) transitionKind = 2;
            break;
        case 1:
            transitionPos = (int) ((nowTime - transitionBase) * 240L / fadeDuration);
            if (transitionPos >= 240) transitionKind = -1;
            break;
        default:
            break;
        }
        if (subState == 3 && transitionKind == 2) subState = 4;
    }

    private static void drawVignetteOverlay(Graphics graphics)
    {
        switch (transitionKind)
        {
        case -1:
            return;
        case 0:
        case 1:
            drawVignette(graphics, transitionX, transitionY, transitionPos, 0);
            return;
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 304);
            break;
        default:
            break;
        }
    }

    private static void drawVignette(Graphics graphics, int cx, int cy, int radius, int color)
    {
        graphics.setClip(0, 0, 240, 304);
        graphics.setColor(color);
        graphics.fillRect(0, 0, cx - radius, 304);
        graphics.fillRect(cx - radius, 0, radius * 2, cy - radius);
        graphics.fillRect(cx + radius, 0, 240 - (cx + radius), 304);
        graphics.fillRect(cx - radius, cy + radius, radius * 2, 304 - (cy + radius));
        // Midpoint circle: fill the corners outside the circle
        int err = 1 - radius;
        int dx = 0;
        int dd = -2 * radius;
        int px = 0;
        int py = radius;
        while (px < py)
        {
            if (err >= 0)
            {
                py--;
                dd += 2;
                err += dd;
            }
            px++;
            dx += 2;
            err += dx + 1;
            graphics.fillRect(cx + px, cy + py, radius - px, 1);
            graphics.fillRect(cx - radius, cy + py, radius - px, 1);
            graphics.fillRect(cx + px, cy - py, radius - px, 1);
            graphics.fillRect(cx - radius, cy - py, radius - px, 1);
            graphics.fillRect(cx + py, cy + px, radius - py, 1);
            graphics.fillRect(cx - radius, cy + px, radius - py, 1);
            graphics.fillRect(cx + py, cy - px, radius - py, 1);
            graphics.fillRect(cx - radius, cy - px, radius - py, 1);
        }
    }

    private void runTrigger(int trigger)
    {
        setMenuState(menuState, leftButton, rightButton, 1, false, gameState, 1);
        activeTrigger = trigger;
        actionStep = 0;
        updatePending();
    }

    private void startEncounter(int kind, int param, int property, int extra)
    {
        isLoading = true;
        loadMax = 4;
        loadProgress = 0;
        pumpFrame();
        resetInput();
        clearHeldKeys();
        player.canMove = false;
        setMenuState(menuState, (byte) 0, (byte) 9, 1, false, gameState, subState);
        pumpFrame();
        switch (kind)
        {
        case 1:
            gameState = 9;
            releaseTitleImages();
            releasePlayerSprite();
            pumpFrame();
            battle = new Battle(param, true, extra);
            battle.jumpEnabled = false;
            pendingProp = property;
            break;
        case 2:
            gameState = 9;
            releaseTitleImages();
            pumpFrame();
            battle = new Battle(param, extra);
            battle.jumpEnabled = true;
            pendingProp = property;
            break;
        case 3:
            if (param > 0)
            {
                gameState = 10;
                minigame = new MemoryBoard(baseSpr, param, extra, this);
                minigame.setController(player);
                pumpFrame();
                for (int k = 0; k < npcList.length; k++)
                {
                    npcList[k].enabled = false;
                }
                minigame.reset();
                minigame.showScore();
                pendingProp = property;
            }
            break;
        case 4:
            if (param > 0)
            {
                gameState = 10;
                minigame = new MemoryBoard(baseSpr, param, extra, this, 0);
                pumpFrame();
                minigame.reset();
                minigame.showScore();
                pendingProp = property;
            }
            break;
        default:
            break;
        }
        clearHeldKeys();
        pumpFrame();
        isLoading = false;
    }

    private static void releasePlayerSprite()
    {
        player.sheet = null;
        playerSpr = null;
        System.gc();
    }

    private void updatePending()
    {
        if (!pausedScript)
        {
            actionStep = runActions(effectTable[activeTrigger], actionStep);
            if (pausedScript) resetInput();
            if (subState != 3 && actionStep >= effectTable[activeTrigger].length && !pausedScript)
            {
                setMenuState(menuState, roomIndex == 0 ? (byte) 10 : (byte) 0, (byte) 9, 1, false, gameState, 0);
                player.reset();
            }
        }
        else
        {
            switch (lastEffect)
            {
            case 6:
            case 26:
                return;
            case 9:
                if (System.currentTimeMillis() >= waitEnd)
                {
                    pausedScript = false;
                    barH = 0;
                    scrollY = 304;
                }
                return;
            case 27:
                pausedScript = false;
                System.gc();
                return;
            case 28:
            case 29:
                if (transitionKind != 2 && transitionKind != -1) return;
                pausedScript = false;
                break;
            case 30:
            case 31:
            case 32:
                pausedScript = moving;
                break;
            case 33:
            default:
                pausedScript = false;
                break;
            }
        }
    }

    private int checkTriggers()
    {
        int fired = -1;
        hX = player.getX();
        hY = player.getY();
        hasHotspot = false;
        hintIconId = -1;
        itemUsable = false;
        for (int t = 0; t < triggerEnabled.length && fired < 0; t++)
        {
            if (triggerEnabled[t])
            {
                boolean allOk = true;
                for (int c = 0; c < condTable[t].length && allOk; c++)
                {
                    if (!checkCondition(condTable[t][c])) allOk = false;
                }
                if (allOk)
                {
                    fired = t;
                    resetInput();
                }
            }
        }
        if (chosenItem >= 0 && !chosenItemUsed) startRandomDialog();
        chosenItemUsed = false;
        chosenItem = -1;
        return fired;
    }

    private boolean checkCondition(int[] cond)
    {
        boolean ok = true;
        switch (cond[0])
        {
        case 0:
        case 11:
            break;
        case 1:
            if (hX > cond[1] && hX < cond[1] + cond[3] && hY > cond[2] && hY < cond[2] + cond[4]) break;
            ok = false;
            break;
        case 2:
            if (hX > cond[1] && hX < cond[1] + cond[3] && hY > cond[2] && hY < cond[2] + cond[4])
            {
                if (actionHeld)
                {
                    actionHeld = false;
                    break;
                }
                hasHotspot = true;
                ok = false;
                break;
            }
            ok = false;
            break;
        case 3:
            if (chosenItem >= 0 && chosenItem == cond[1])
            {
                ok = true;
                chosenItemUsed = true;
                break;
            }
            ok = false;
            if (ownedItems[currentCharacter][cond[1]])
            {
                itemUsable = true;
                hasHotspot = true;
            }
            break;
        case 4:
            ok = checkProperty(propVals[cond[1]], cond[2], cond[3]);
            break;
        case 5:
            ok = checkProperty(gameVar, cond[1], cond[2]);
            break;
        case 6:
            ok = checkProperty(score, cond[1], cond[2]);
            break;
        case 8:
            ok = triggerEnabled[cond[1]];
            break;
        case 9:
            if (actionHeld)
            {
                ok = true;
                actionHeld = false;
                break;
            }
            ok = false;
            if (!hasHotspot)
            {
                hasHotspot = true;
                hintIconId = 0;
            }
            break;
        case 10:
            if (actionHeld)
            {
                ok = true;
                actionHeld = false;
                break;
            }
            ok = false;
            if (!hasHotspot)
            {
                hasHotspot = true;
                hintIconId = 2;
            }
            break;
        case 12:
            if (actionHeld)
            {
                ok = true;
                actionHeld = false;
                break;
            }
            ok = false;
            if (!hasHotspot)
            {
                hasHotspot = true;
                hintIconId = 4;
            }
            break;
        case 13:
            if (actionHeld)
            {
                ok = true;
                actionHeld = false;
                break;
            }
            ok = false;
            if (!hasHotspot)
            {
                hasHotspot = true;
                hintIconId = 3;
            }
            break;
        case 14:
            if (chosenItem >= 0 && chosenItem != cond[1])
            {
                ok = true;
                chosenItemUsed = true;
                break;
            }
            ok = false;
            itemUsable = true;
            hasHotspot = true;
            break;
        default:
            break;
        }
        return ok;
    }

    private boolean checkProperty(int value, int op, int arg)
    {
        switch (op)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            if (compareValues(value, op, arg)) return true;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            if (compareValues(value, op - 6, propVals[arg])) return true;
            break;
        default:
            break;
        }
        return false;
    }

    private static boolean compareValues(int left, int op, int right)
    {
        switch (op)
        {
        case 0:
            if (left > right) return true;
            break;
        case 1:
            if (left < right) return true;
            break;
        case 2:
            if (left >= right) return true;
            break;
        case 3:
            if (left <= right) return true;
            break;
        case 4:
            if (left == right) return true;
            break;
        case 5:
            if (left != right) return true;
            break;
        default:
            break;
        }
        return false;
    }

    private int runActions(int[][] actions, int start)
    {
        int idx;
        for (idx = start; idx < actions.length && !pausedScript; idx++)
        {
            pausedScript = false;
            lastEffect = actions[idx][0];
            switch (lastEffect)
            {
            case 0:
            case 25:
                break;
            case 1:
                triggerEnabled[actions[idx][1]] = true;
                break;
            case 2:
                triggerEnabled[actions[idx][1]] = false;
                break;
            case 3:
                setMenuState(menuState, (byte) 1, (byte) 9, 1, true, gameState, 2);
                showDialog(actions[idx][1], actions[idx][3], actions[idx][2], actions[idx][4], 1);
                pausedScript = true;
                break;
            case 4:
                setMenuState(menuState, (byte) 1, (byte) 9, 1, true, gameState, 2);
                showDialog(actions[idx][1], actions[idx][4], MathUtil.randomInt(actions[idx][2], actions[idx][3]), actions[idx][5], 1);
                pausedScript = true;
                break;
            case 5:
                goToRoom(actions[idx][1], actions[idx][2], actions[idx][3], actions[idx][4]);
                break;
            case 6:
                addItem(actions[idx][1]);
                break;
            case 7:
                loseItem(actions[idx][1]);
                break;
            case 8:
                propVals[actions[idx][1]] = applyOp(propVals[actions[idx][1]], actions[idx][2], actions[idx][3]);
                break;
            case 9:
                waitEnd = System.currentTimeMillis() + actions[idx][1];
                pausedScript = true;
                break;
            case 10:
                propVals[actions[idx][1]] = MathUtil.randomInt(actions[idx][2], actions[idx][3]);
                break;
            case 12:
                score = applyOp(score, actions[idx][1], actions[idx][2]);
                break;
            case 14:
                npcList[actions[idx][1]].setAction((byte) actions[idx][2]);
                npcList[actions[idx][1]].enabled = actions[idx][2] == 0;
                break;
            case 15:
                npcList[actions[idx][1]].setDirection((byte) actions[idx][2]);
                break;
            case 16:
                if (actions[idx][3] == 0)
                {
                    gameObjects[actions[idx][1]].setFrame((byte) 0, (byte) actions[idx][2], true);
                    gameObjects[actions[idx][1]].resetTimer();
                    break;
                }
                gameObjects[actions[idx][1]].setFrame((byte) 1, (byte) actions[idx][2], true);
                break;
            case 17:
                map.setOccupied(Map.toIndex(npcList[actions[idx][1]].tileCol, npcList[actions[idx][1]].tileRow - 1), false);
                npcList[actions[idx][1]].tileCol = (byte) actions[idx][2];
                npcList[actions[idx][1]].tileRow = (byte) actions[idx][3];
                npcList[actions[idx][1]].refreshSize();
                map.setOccupied(Map.toIndex(npcList[actions[idx][1]].tileCol, npcList[actions[idx][1]].tileRow - 1), true);
                break;
            case 18:
                gameObjects[actions[idx][1]].setX(actions[idx][2]);
                gameObjects[actions[idx][1]].setY(actions[idx][3]);
                break;
            case 19:
                npcList[actions[idx][1]].visible = false;
                map.setOccupied(Map.toIndex(npcList[actions[idx][1]].tileCol, npcList[actions[idx][1]].tileRow - 1), false);
                break;
            case 20:
                gameObjects[actions[idx][1]].visible = false;
                break;
            case 21:
                npcList[actions[idx][1]].visible = true;
                map.setOccupied(Map.toIndex(npcList[actions[idx][1]].tileCol, npcList[actions[idx][1]].tileRow - 1), true);
                break;
            case 22:
                gameObjects[actions[idx][1]].visible = true;
                break;
            case 23:
                map.setBlocked(tileIndex(actions[idx][2], actions[idx][1]), actions[idx][3] == 1);
                break;
            case 24:
                gameWon = true;
                break;
            case 26:
                if (actions[idx][1] >= 0)
                {
                    scrollY = 304;
                    pausedScript = true;
                }
                objectiveLine = actions[idx][1];
                break;
            case 27:
                pausedScript = true;
                break;
            case 28:
                startTransition(1, true);
                pausedScript = true;
                break;
            case 29:
                startTransition(0, true);
                pausedScript = true;
                break;
            case 30:
                setTarget(actions[idx][1], actions[idx][2]);
                pausedScript = true;
                break;
            case 31:
                tX = gameObjects[actions[idx][1]].getX();
                tY = gameObjects[actions[idx][1]].getY();
                pausedScript = true;
                break;
            case 32:
                tX = npcList[actions[idx][1]].getX();
                tY = npcList[actions[idx][1]].getY();
                pausedScript = true;
                break;
            case 33:
                startEncounter(actions[idx][1], actions[idx][2], actions[idx][3], actions[idx][4]);
                pausedScript = true;
                break;
            case 34:
                player.visible = false;
                break;
            case 35:
                player.visible = true;
                break;
            case 36:
                player.startAction((byte) actions[idx][1], true);
                break;
            case 37:
                player.setDirection((byte) actions[idx][1]);
                break;
            case 38:
            {
                int sound = actions[idx][1];
                clearTracks();
                if (sound == -1)
                {
                    currentTrack = midiArr[MathUtil.randomInt(0, 2)];
                    playSound(currentTrack, true, false, true);
                    break;
                }
                playSound(midiArr2[sound - 1], true, true, true);
                break;
            }
            case 39:
                player.setX(actions[idx][1]);
                player.setY(actions[idx][2]);
                break;
            default:
                break;
            }
        }
        return idx;
    }

    private void goToRoom(int newRoom, int entry, int character, int text)
    {
        currentCharacter = character;
        if (text == 0)
        {
            textId = 203 + MathUtil.randomInt(0, 10);
        }
        else if (text <= -1)
        {
            textId = -1;
        }
        else
        {
            textId = 179 + text - 1;
            if (textId >= 213) textId = 212;
        }
        subState = 3;
        currentRoom = newRoom;
        currentRoomIndex = entry;
        startTransition(0, true);
    }

    private static void addItem(int item)
    {
        gainedItem = item;
        ownedItems[currentCharacter][item] = true;
        pausedScript = true;
    }

    private void loseItem(int item)
    {
        ownedItems[currentCharacter][item] = false;
        waitEnd = System.currentTimeMillis() + 2000L;
    }

    private static int applyOp(int value, int op, int operand)
    {
        switch (op)
        {
        case 0:
            value = value + operand;
            break;
        case 1:
            value = value - operand;
            break;
        case 2:
            value = value * operand;
            break;
        case 3:
            value = value / operand;
            break;
        case 4:
            value = operand;
            break;
        case 5:
            value = value + propVals[operand];
            break;
        case 6:
            value = value - propVals[operand];
            break;
        case 7:
            value = value * propVals[operand];
            break;
        case 8:
            value = value / propVals[operand];
            break;
        case 9:
            value = propVals[operand];
            break;
        default:
            break;
        }
        return value;
    }

    private static void showDialog(int speakerId, int listenerId, int lineIdx, int extra, int table)
    {
        dialogSpeaker = speakerId;
        dialogListener = listenerId;
        dialogLine = lineIdx;
        dialogExtra = extra;
        dialogTable = table;
        String[] source = table == 0 ? langStrings : gameStrings;
        if (lineIdx > source.length - 1) lineIdx = source.length - 1;
        cornerW = uiSprite.getFrameWidth(0);
        cornerH = uiSprite.getFrameHeight(0);
        tailH = uiSprite.getFrameHeight(4);
        dialogPage = 0;
        dialogText = ("" + source[lineIdx]).toCharArray();
        dialogActive = true;
        actorA = speakerId == -100 ? player : speakerId >= 0 ? npcList[speakerId] : null;
        actorB = listenerId == -100 ? player : listenerId >= 0 ? npcList[listenerId] : null;
        if (actorA != null && actorB != null)
        {
            Sprite lastActor;
            if (actorA.getType() == -100 && actorB.getType() == -100)
            {
                actorA.setDirection((byte) 0);
                lastActor = actorA;
            }
            else
            {
                actorA.faceTowards(actorB.getX(), actorB.getY());
                if (actorA.getType() == 1) ((Npc) actorA).setAction((byte) 0);
                else actorA.setAction((byte) 0);
                actorB.faceTowards(actorA.getX(), actorA.getY());
                lastActor = actorB;
            }
            lastActor.setAction((byte) 0);
        }
        bubbleX = 0;
        bubbleW = 239;
        short[][] wrapped = smallFont.wrapText(dialogText, bubbleW - (cornerW << 1));
        dialogPageCount = wrapped.length / 5;
        if (wrapped.length % 5 != 0) dialogPageCount++;
        bubbleState = 0;
    }

    private static void closeDialog()
    {
        dialogActive = false;
        bubbleState = 2;
    }

    private static void nextDialogPage()
    {
        dialogPage++;
        if (dialogPage > dialogPageCount)
        {
            bubbleState = 5;
            return;
        }
        tailX = actorA.getX() - MapView.getViewX();
        if (actorA.getType() == -100 && (actorB == null || actorB.getType() == -100))
        {
            if (tailX > 120)
            {
                tailFlip = true;
                tailX = tailX - (uiSprite.getFrameWidth(4) >> 1);
            }
            else
            {
                tailFlip = false;
                tailX = tailX + (3 * uiSprite.getFrameWidth(4) >> 2);
            }
        }
        else if (actorA.getDirection() == 1 || actorA.getDirection() == 2)
        {
            tailFlip = true;
            tailX = tailX - (uiSprite.getFrameWidth(4) >> 1);
        }
        else
        {
            tailFlip = false;
            tailX = tailX + (3 * uiSprite.getFrameWidth(4) >> 2);
        }
        bubbleX = mapOffsetX;
        bubbleW = viewW - 1;
        short[][] wrapped = smallFont.wrapText(dialogText, bubbleW - (cornerW << 1));
        int linesThisPage = dialogPage < dialogPageCount ? 5 : wrapped.length - 5 * (dialogPageCount - 1);
        bubbleH = linesThisPage * smallFont.height + (linesThisPage - 1) * smallFont.leading + (cornerH << 1) + tailH;
        int actorTop = actorA.getY() - actorA.getHeight() - MapView.getViewY();
        if (dialogPage == 1)
        {
            bubbleAbove = actorTop - bubbleH >= (screenIndex == 0 ? 0 : 269);
        }
        bubbleY = bubbleAbove ? actorTop - bubbleH + 4 : actorTop + 17;
    }

    private void updateDialog()
    {
        if (dialogActive)
        {
            switch (bubbleState)
            {
            case 0:
                setTarget(actorA.getX(), actorA.getY());
                bubbleState = 1;
                return;
            case 1:
                if (!moving)
                {
                    bubbleState = 2;
                    return;
                }
                break;
            case 2:
                nextDialogPage();
                bubbleTargetX = bubbleX;
                bubbleTargetW = bubbleW;
                bubbleX += bubbleW >> 1;
                bubbleW = 0;
                bubbleState = 3;
                return;
            case 3:
                bubbleX -= 30;
                bubbleW += 60;
                if (bubbleX < bubbleTargetX)
                {
                    bubbleX = bubbleTargetX;
                    bubbleW = bubbleTargetW;
                    bubbleState = 4;
                    return;
                }
                break;
            case 4:
                return;
            case 5:
                bubbleX += 30;
                bubbleW -= 60;
                if (bubbleW < cornerW << 1)
                {
                    if (actorA != null && actorB != null)
                    {
                        if (actorA.getType() == 1) actorA.setAction((byte) 0);
                        if (actorB.getType() == 1) actorB.setAction((byte) 0);
                    }
                    closeDialog();
                    popBack();
                    pausedScript = false;
                }
                break;
            default:
                break;
            }
        }
    }

    private static void setTarget(int targetX, int targetY)
    {
        tX = targetX;
        tY = targetY;
        moving = true;
    }

    private static void moveCamera()
    {
        if (subState == 0)
        {
            tX = player.getX();
            tY = player.getY();
        }
        int dx = tX - cX >> 2;
        int dy = tY - cY >> 2;
        if (dx % 2 != 0) dx--;
        if (dy % 2 != 0) dy--;
        cX += dx;
        cY += dy;
        moving = dx != 0 || dy != 0;
    }

    private static void drawDialog(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 304);
        if (dialogActive && (bubbleState == 4 || bubbleState == 3 || bubbleState == 5))
        {
            int boxY = bubbleY;
            int innerW = bubbleW - (cornerW << 1);
            if (!bubbleAbove) boxY += tailH;
            int boxH = bubbleH - tailH;
            uiSprite.paintFrame(graphics, 3, bubbleX, boxY, 0);
            uiSprite.paintFrame(graphics, 2, bubbleX + bubbleW, boxY, 0);
            uiSprite.paintFrame(graphics, 0, bubbleX, boxY + boxH, 0);
            uiSprite.paintFrame(graphics, 1, bubbleX + bubbleW, boxY + boxH, 0);
            int innerH = boxH - (cornerH << 1);
            graphics.setColor(16777215);
            graphics.fillRect(bubbleX + cornerW, boxY, innerW, cornerH);
            graphics.fillRect(bubbleX + cornerW, boxY + innerH + cornerH, innerW, cornerH);
            graphics.fillRect(bubbleX, boxY + cornerH, cornerW, innerH);
            graphics.fillRect(bubbleX + cornerW + innerW, boxY + cornerH, cornerW, innerH);
            graphics.fillRect(bubbleX + cornerW, boxY + cornerH, innerW, innerH);
            graphics.setColor(0);
            graphics.fillRect(bubbleX + cornerW, boxY, innerW, 1);
            graphics.fillRect(bubbleX + cornerW, boxY + innerH + (cornerH << 1), innerW, 1);
            graphics.fillRect(bubbleX, boxY + cornerH, 1, innerH);
            graphics.fillRect(bubbleX + (cornerW << 1) + innerW, boxY + cornerH, 1, innerH);
            if (bubbleState == 4)
            {
                uiSprite.paintFrame(graphics, bubbleAbove ? 4 : 5, tailX, bubbleAbove ? bubbleY + bubbleH : bubbleY + 1, tailFlip ? 2 : 0);
                short[][] wrapped = smallFont.wrapText(dialogText, innerW);
                graphics.setClip(bubbleX + cornerW, boxY + 1, innerW, innerH + (smallFont.height >> 1));
                smallFont.drawLines(graphics, dialogText, wrapped, bubbleX + cornerW, boxY + 1, innerW, 17, 5 * (dialogPage - 1), 5);
            }
        }
    }

    private void openPauseMenu()
    {
        MusicPlayer.getInstance().stopAll();
        resetInput();
        if (battle != null) battle.clearKeys();
        letterbox = 0;
        setMenuState(roomIndex == 0 ? (byte) 8 : (byte) 9, (byte) 1, (byte) 0, 0, true, 8, subState);
    }

    private static void resetInput()
    {
        if (player != null && player.animType == 1)
        {
            player.reset();
            player.prevX = player.getX();
            player.prevY = player.getY();
        }
        input.reset();
        clearHeldKeys();
    }

    private static boolean isReady()
    {
        return true;
    }

    private static void resetTransPhase()
    {
        transPhase = 0;
    }

    private boolean updateSlide()
    {
        switch (transPhase)
        {
        case 0:
            fadeStart = nowTime;
            transPhase = 1;
            break;
        case 1:
            if (frameOk && nowTime - fadeStart > 3000L)
            {
                fadeStart = nowTime;
                if (gameState == 4)
                {
                    transPhase = 7;
                    break;
                }
                transPhase = 5;
            }
            break;
        case 8:
            if (frameOk && nowTime - fadeStart > 500L)
            {
                fadeStart = nowTime;
                transPhase = 9;
            }
            break;
        case 9:
            transPhase = 0;
            return true;
        default:
            break;
        }
        return false;
    }

    private static void loadUiSprites()
    {
        uiSprite = new SpriteSheet(Assets.getInstance().loadBytes("ui", false), 0, 1, true, false);
        intSpr = new SpriteSheet(Assets.getInstance().loadBytes("int", false), 0, 1, true, false);
    }

    private final void loadMusicAssets()
    {
        isLoading = true;
        loadMax = 7;
        loadProgress = 0;
        pumpFrame();
        for (int k = 0; k < 3; k++)
        {
            pumpFrame();
            midiArr[k] = MusicPlayer.getInstance().findTrack("mig" + k + ".mid");
        }
        menuMidi = MusicPlayer.getInstance().findTrack("menu.mid");
        for (int k = 0; k < 2; k++)
        {
            pumpFrame();
            midiArr2[k] = MusicPlayer.getInstance().findTrack("mmg" + k + ".mid");
        }
        pumpFrame();
        isLoading = false;
    }

    private void askSound()
    {
        loadMusicAssets();
        setMenuState((byte) 4, (byte) 0, (byte) 0, 1, false, 1, subState);
        isLoading = false;
        if (Dialog.showStory(1, 1, langStrings[41].toCharArray(), null, bigFont, this, (byte) 5, (byte) 6, 17) == 1)
            runMenuAction(17);
        else runMenuAction(18);
    }

    private void showResetSettingsPrompt()
    {
        setMenuState((byte) 10, (byte) 0, (byte) 0, 1, true, gameState, subState);
        if (Dialog.showStory(1, 6, langStrings[54].toCharArray(), null, smallFont2, this, (byte) 5, (byte) 6, 3) == 1)
            Dialog.showStory(0, 6, langStrings[55].toCharArray(), null, smallFont2, this, (byte) 1, (byte) 0, 3);
        popBack();
    }

    private void loadSplash()
    {
        isLoading = true;
        loadProgress = 0;
        loadMax = 3;
        pumpFrame();
        releaseTitleImages();
        splashImages = new Image[2];
        splashImages[0] = Assets.getInstance().loadImage("splash.png");
        pumpFrame();
        rydellImg = Assets.getInstance().loadImage("rydell.png");
        pumpFrame();
        isLoading = false;
        logoImage = Assets.getInstance().loadImage("glogo.png");
    }

    private static void releaseSplash()
    {
        splashImages = null;
        System.gc();
    }

    private void startTitle()
    {
        loadSplash();
        setMenuState(menuState, (byte) 0, (byte) 0, 1, false, 4, subState);
        if (Mid.soundOn) playSound(menuMidi, true, true, true);
    }

    private void startMainMenu()
    {
        releaseSplash();
        isLoading = true;
        loadMax = 3;
        loadProgress = 0;
        pumpFrame();
        loadMenuBg();
        pumpFrame();
        loadUiSprites();
        pumpFrame();
        isLoading = false;
        setMenuState((byte) 0, (byte) 1, (byte) 11, 0, true, 6, subState);
    }

    private static void setMenuState(byte nextMenu, byte leftKey, byte rightKey, int listType, boolean pushStack, int gameStateArg, int subStateArg)
    {
        transOffset = -120;
        if (gameState == 0 || gameState == 1 || menuState == 0 && gameState == 6 || gameState == 7 && subState == 0)
        {
            backIndex = -1;
        }
        if (pushStack) pushBack((byte) MenuList.type);
        menuState = nextMenu;
        leftButton = leftKey;
        rightButton = rightKey;
        gameState = (byte) gameStateArg;
        subState = (byte) subStateArg;
        int itemCount;
        if (listType == 1)
        {
            itemCount = 0;
            menuIds = null;
        }
        else
        {
            selectMenuIds();
            itemCount = menuIds.length;
        }
        computeLayout();
        MenuList.type = listType;
        if (listType != 1)
        {
            int[] itemHeights = new int[itemCount];
            for (int k = 0; k < itemCount; k++)
            {
                itemHeights[k] = bigFont.getWrappedHeight((menuState != 3 && menuState != 16 ? langStrings[menuIds[k]] : Mid.languageNames[menuIds[k]]).toCharArray(), layoutArr[2]);
            }
            int itemPad = menuState != 6 && menuState != 3 && menuState != 16 && menuState != 2 ? 6 : 8;
            int wrapFlag = 1;
            if (gameState == 5 && menuState == 15) wrapFlag = 0;
            MenuList.init(listType, layoutArr, itemHeights, itemPad, wrapFlag, 0, 0, 0);
        }
        transOffset = -120;
    }

    private static void computeLayout()
    {
        switch (gameState)
        {
        case 5:
        case 8:
            if (menuState == 15)
            {
                scrollX = 0;
                layoutArr[0] = 0;
                layoutArr[1] = 50;
                layoutArr[2] = 240;
                layoutArr[3] = 171;
            }
            else
            {
                layoutArr[0] = 0;
                layoutArr[1] = 50;
                layoutArr[2] = 240;
                layoutArr[3] = 204;
            }
            break;
        case 6:
        case 12:
            switch (menuState)
            {
            case 0:
                layoutArr[0] = MenuLayout.wideLeft;
                layoutArr[1] = 90;
                layoutArr[2] = 240 - layoutArr[0];
                layoutArr[3] = 180;
                break;
            case 1:
            case 2:
            case 5:
            case 6:
            case 16:
            case 17:
                layoutArr[0] = MenuLayout.left;
                layoutArr[1] = 114;
                layoutArr[2] = 240 - layoutArr[0];
                layoutArr[3] = 161;
                break;
            case 3:
                layoutArr[0] = 0;
                layoutArr[1] = 85;
                layoutArr[2] = 240;
                layoutArr[3] = 184;
                break;
            default:
                layoutArr[0] = 0;
                layoutArr[1] = 110;
                layoutArr[2] = 240;
                layoutArr[3] = 194;
                break;
            }
            break;
        default:
            layoutArr[0] = MenuLayout.left;
            layoutArr[1] = 114;
            layoutArr[2] = 240;
            layoutArr[3] = 161;
            break;
        }
    }

    private static void selectMenuIds()
    {
        short[] ids;
        switch (menuState)
        {
        case 3:
        case 16:
            ids = Mid.indexes;
            break;
        case 15:
            ids = optionIndices;
            break;
        default:
            ids = actionIndices[menuState];
            break;
        }
        menuIds = ids;
    }

    private static void pushBack(byte listType)
    {
        if (backIndex >= 14) return;
        backIndex++;
        int base = backIndex * 8;
        backStack[base] = menuState;
        base++;
        backStack[base] = leftButton;
        base++;
        backStack[base] = rightButton;
        base++;
        backStack[base] = MenuList.selected;
        base++;
        backStack[base] = MenuList.scrollPos;
        base++;
        backStack[base] = gameState;
        base++;
        backStack[base] = subState;
        base++;
        backStack[base] = listType;
    }

    private static void popBack()
    {
        int base = backIndex * 8;
        menuState = (byte) backStack[base];
        base++;
        leftButton = (byte) backStack[base];
        base++;
        rightButton = (byte) backStack[base];
        base++;
        int cursor = backStack[base];
        base++;
        base++;
        gameState = (byte) backStack[base];
        base++;
        subState = (byte) backStack[base];
        base++;
        int listType = backStack[base];
        backIndex--;
        setMenuState(menuState, leftButton, rightButton, listType, false, gameState, subState);
        MenuList.setSelected(cursor);
    }

    private static void markTrack(byte track)
    {
        trackActive[track] = true;
    }

    private static void setTrackLoop(byte track, boolean loop)
    {
        trackLoop[track] = loop;
    }

    private static void clearTracks()
    {
        MusicPlayer.getInstance().stopAll();
        for (int k = 0; k < 6; k++)
        {
            trackActive[k] = false;
            trackLoop[k] = false;
        }
    }

    private static void replayTracks()
    {
        if (Mid.soundOn)
        {
            MusicPlayer.getInstance().stopAll();
            for (int k = 0; k < 6; k++)
            {
                if (trackActive[k]) MusicPlayer.getInstance().playTrack(k, trackLoop[k]);
            }
        }
    }

    public static void playSound(byte track, boolean stopOthers, boolean loop, boolean restart)
    {
        if (Mid.soundOn && track != -1)
        {
            markTrack(track);
            setTrackLoop(track, loop);
            if (stopOthers) MusicPlayer.getInstance().stopAll();
            if (restart) MusicPlayer.getInstance().stopTrack(track);
            MusicPlayer.getInstance().playTrack(track, loop);
        }
    }

    public final void keyPressed(int keyCode)
    {
        if (!isLoading) input.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if (!isLoading) input.releaseKey(keyCode);
    }

    private void handleKeys()
    {
        if (input != null && !isLoading)
        {
            updateKeyDelay();
            while (input.hasKey)
            {
                keyChar = input.nextKey();
                if (handleDebugKey(keyChar)) return;
                switch (input.eventType)
                {
                case 0:
                    dispatchKeyPress(keyChar);
                    break;
                case 1:
                    handleKeyRelease(keyChar);
                    break;
                default:
                    continue;
                }
                input.eventType = -100;
            }
        }
    }

    private static void updateKeyDelay()
    {
        switch (gameState)
        {
        case 5:
        case 6:
        case 8:
            if (nowTime > keyDelay)
            {
                if (heldKeyOrder[0] == 1) MenuList.handleKey('\u0005', nowTime);
                else if (heldKeyOrder[1] == 1) MenuList.handleKey('\u0006', nowTime);
                keyDelay = nowTime + (MenuList.mode == 1 ? 0L : 320L);
            }
            break;
        default:
            break;
        }
    }

    public final boolean handleDebugKey(char key)
    {
        if (Mid.cheatsEnabled && input.eventType == 0)
        {
            switch (key)
            {
            case '0':
                if (debug)
                {
                    debugFlag = !debugFlag;
                    return true;
                }
                break;
            case '1':
                debug = !debug;
                return true;
            case '3':
                if (debug)
                {
                    Mid.languageIndex = Mid.languageIndex == 4 ? 0 : Mid.languageIndex + 1;
                    langStrings = loadTextLines("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat", null);
                    gameStrings = loadTextLines("lang" + Mid.languageCodes[Mid.languageIndex] + "g" + ".dat", neededLines);
                    if (subState == 2)
                    {
                        closeDialog();
                        showDialog(dialogSpeaker, dialogListener, dialogLine, dialogExtra, dialogTable);
                    }
                    if (gameState == 11) openCutscene(cutsceneId);
                    Mid.saveSettings();
                    return true;
                }
                break;
            case '7':
                if (debug && gameState == 7)
                {
                    for (int k = 0; k < 40; k++) addItem(k);
                    currentCharacter = 1;
                    startRoom = 48;
                    enterRoom(startRoom, 0, false);
                    return true;
                }
                break;
            case '9':
                if (debug)
                {
                    reloadFlag = true;
                    Mid.buildMenuItems();
                    debugMusic = !debugMusic;
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    private void handleKeyRelease(char key)
    {
        switch (gameState)
        {
        case 5:
        case 6:
        case 8:
            handleArrow(key);
            return;
        case 7:
            switch (subState)
            {
            case 0:
            case 1:
                handleWalkKey(key);
                return;
            default:
                return;
            }
        case 9:
            battle.onKeyReleased(key);
            break;
        default:
            break;
        }
    }

    private static void handleArrow(char key)
    {
        byte dir;
        switch (key)
        {
        case '\u0003':
        case '4':
            if (MenuList.mode == 1)
            {
                dir = 2;
                break;
            }
            return;
        case '\u0004':
        case '6':
            if (MenuList.mode == 1)
            {
                dir = 3;
                break;
            }
            return;
        case '\u0005':
        case '2':
            if (MenuList.mode == 1)
            {
                dir = 0;
                break;
            }
            return;
        case '\u0006':
        case '8':
            if (MenuList.mode == 1)
            {
                dir = 1;
                break;
            }
            return;
        default:
            return;
        }
        releaseHeldKey(dir);
    }

    private void handleWalkKey(char key)
    {
        switch (key)
        {
        case '\u0002':
        case '5':
            releaseHeldKey((byte) 4);
            actionHeld = false;
            break;
        case '\u0003':
        case '4':
            releaseHeldKey((byte) 2);
            player.reset();
            return;
        case '\u0004':
        case '6':
            releaseHeldKey((byte) 3);
            player.reset();
            return;
        case '\u0005':
        case '2':
            releaseHeldKey((byte) 0);
            player.reset();
            return;
        case '\u0006':
        case '8':
            releaseHeldKey((byte) 1);
            player.reset();
            return;
        default:
            break;
        }
    }

    private void dispatchKeyPress(char key)
    {
        switch (gameState)
        {
        case 4:
            if (key == '\u0002' && transPhase == 7)
            {
                fadeStart = nowTime;
                transPhase = 5;
                return;
            }
            break;
        case 5:
        case 6:
        case 8:
            handleSelectKey(key);
            return;
        case 7:
            handleWalkMenuKey(key);
            return;
        case 9:
            if (key == '\u0001')
            {
                openPauseMenu();
                return;
            }
            battle.onKeyPressed(key);
            return;
        case 10:
            if (key == '\u0001')
            {
                openPauseMenu();
                return;
            }
            minigame.onKey(key);
            return;
        case 11:
            if (key != '\u0002' && key != '\0' && key != '5') break;
            actionHeld = true;
            return;
        case 12:
            if (Mid.slideshow && (key == keyMap[2] || key == '\u0003'))
            {
                creditPage = Math.max(0, creditPage - 1);
                return;
            }
            if (Mid.slideshow && (key == keyMap[3] || key == '\u0004'))
            {
                creditPage = Math.min(creditLines.length - 1, creditPage + 1);
                return;
            }
            if (key == '\0')
            {
                if (Mid.wapMode)
                {
                    try
                    {
                        openUrl(creditLines[creditPage].url);
                        return;
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
                break;
            }
            if (key == '\u0001')
            {
                if (Mid.menuMode)
                {
                    popBack();
                    return;
                }
                if (Mid.exitMode)
                {
                    showQuitPrompt();
                    return;
                }
                if (Mid.bootMode) startTitle();
            }
            break;
        default:
            break;
        }
    }

    private void handleSelectKey(char key)
    {
        MenuList.handleKey(key, nowTime);
        keyDelay = nowTime + (MenuList.mode == 1 ? 0L : 320L);
        byte dir;
        switch (key)
        {
        case '\0':
        case '\u0002':
        case '5':
            actionHeld = false;
            if (menuIds != null && MenuList.selected >= 0)
            {
                runMenuAction(menuIds[MenuList.selected]);
                return;
            }
            if (leftButton != 0)
            {
                switch (menuState)
                {
                case 15:
                    popBack();
                    break;
                default:
                    break;
                }
            }
            return;
        case '\u0001':
            if (rightButton != 0)
            {
                switch (gameState)
                {
                case 5:
                    break;
                case 6:
                    if (menuState == 0)
                    {
                        if (Mid.exitMode)
                        {
                            setMenuState((byte) 13, leftButton, rightButton, 1, false, 12, subState);
                            buildCredits();
                            return;
                        }
                        showQuitPrompt();
                        return;
                    }
                    popBack();
                    return;
                case 8:
                    if (backIndex >= 1) break;
                    actionHeld = false;
                    runMenuAction(32);
                    return;
                default:
                    return;
                }
                popBack();
            }
            return;
        case '\u0003':
        case '4':
            if (MenuList.mode == 1)
            {
                dir = 2;
                break;
            }
            return;
        case '\u0004':
        case '6':
            if (MenuList.mode == 1)
            {
                dir = 3;
                break;
            }
            return;
        case '\u0005':
        case '2':
            if (MenuList.mode == 1)
            {
                dir = 0;
                break;
            }
            return;
        case '\u0006':
        case '8':
            if (MenuList.mode == 1)
            {
                dir = 1;
                break;
            }
            return;
        default:
            return;
        }
        pressHeldKey(dir);
    }

    private void runMenuAction(int action)
    {
        switch (menuState)
        {
        case 3:
            setLanguage(action, true);
            setMenuState(menuState, (byte) 0, (byte) 0, 1, false, 2, subState);
            return;
        case 6:
            switch (action)
            {
            case 17:
                Mid.soundOn = true;
                if (gameState != 8) playSound(menuMidi, true, true, true);
                break;
            case 18:
                Mid.soundOn = false;
                clearTracks();
                break;
            default:
                break;
            }
            popBack();
            return;
        case 16:
            isLoading = true;
            loadMax = 2;
            loadProgress = 0;
            pumpFrame();
            sleepBriefly();
            setLanguage(action, true);
            popBack();
            pumpFrame();
            sleepBriefly();
            isLoading = false;
            return;
        default:
            switch (action)
            {
            case 1:
                continueGame();
                break;
            case 2:
                currentCharacter = 1;
                roomIndex = 1;
                newGame(0);
                enterRoom(0, 0, false);
                break;
            case 3:
                setMenuState((byte) 2, (byte) 1, (byte) 3, 0, true, gameState, subState);
                break;
            case 4:
                openCredits();
                break;
            case 5:
                showHelp();
                break;
            case 6:
                showAbout();
                break;
            case 7:
            case 35:
                if (gameState == 8)
                {
                    String question = roomIndex == 0 ? langStrings[14] : langStrings[48];
                    String title = roomIndex == 0 ? langStrings[35] : langStrings[7];
                    setMenuState((byte) 6, leftButton, rightButton, 1, true, gameState, subState);
                    int choice = Dialog.showStory(1, 2, question.toCharArray(), title.toCharArray(), smallFont2, this, (byte) 5, (byte) 6, 3);
                    popBack();
                    if (choice == 1) returnToMainMenu();
                    break;
                }
                showQuitPrompt();
                break;
            case 8:
                showResetSettingsPrompt();
                break;
            case 11:
                if (Dialog.showStory(1, 6, langStrings[13].toCharArray(), langStrings[1].toCharArray(), smallFont2, this, (byte) 5, (byte) 6, 3) == 1)
                {
                    clearTracks();
                    Mid.clearRecordStore("gd196");
                    startNewStory();
                }
                break;
            case 12:
                loadSaveData();
                roomIndex = 0;
                textId = 203 + MathUtil.randomInt(0, 10);
                enterRoom(currentRoom, currentRoomIndex, true);
                break;
            case 15:
            {
                if (menuState != 8 && menuState != 9)
                {
                    setMenuState((byte) 6, (byte) 1, (byte) 3, 0, true, gameState, subState);
                    break;
                }
                Mid.soundOn = !Mid.soundOn;
                boolean anyOn = false;
                for (int k = 0; k < midiArr.length; k++)
                {
                    if (trackActive[midiArr[k]])
                    {
                        anyOn = true;
                        break;
                    }
                }
                if (!anyOn)
                {
                    currentTrack = midiArr[MathUtil.randomInt(0, 2)];
                    markTrack(currentTrack);
                    setTrackLoop(currentTrack, false);
                }
                MusicPlayer.getInstance().stopAll();
                break;
            }
            case 16:
                setMenuState((byte) 16, (byte) 1, (byte) 3, 0, true, gameState, subState);
                break;
            case 17:
                Mid.soundOn = true;
                switch (menuState)
                {
                case 4:
                    if (Mid.bootMode)
                    {
                        openCredits();
                        break;
                    }
                    startTitle();
                    break;
                case 6:
                    popBack();
                    break;
                default:
                    break;
                }
                break;
            case 18:
                Mid.soundOn = false;
                clearTracks();
                switch (menuState)
                {
                case 4:
                    if (Mid.bootMode)
                    {
                        openCredits();
                        break;
                    }
                    startTitle();
                    break;
                case 6:
                    popBack();
                    break;
                default:
                    break;
                }
                break;
            case 32:
                replayTracks();
                popBack();
                break;
            case 33:
                showObjective();
                break;
            default:
                break;
            }
            if (action >= 86 && gameState != 8 && action <= 126)
            {
                int itemNo = action - 86;
                for (int k = 0; k < ownedItems[currentCharacter].length; k++)
                {
                    if (k == itemNo && ownedItems[currentCharacter][k])
                    {
                        chosenItem = k;
                        popBack();
                        return;
                    }
                }
            }
            return;
        }
    }

    private static void sleepBriefly()
    {
        try
        {
            Thread.sleep(250L);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    private void startNewStory()
    {
        releaseMenuBg();
        currentCharacter = 2;
        textId = 196;
        openCutscene(1);
    }

    private void openCutscene(int id)
    {
        isLoading = true;
        loadMax = 2;
        loadProgress = 0;
        pumpFrame();
        sleepBriefly();
        setMenuState(menuState, (byte) 1, (byte) 0, 0, true, 11, subState);
        cutsceneId = id;
        actionHeld = false;
        cutsceneTicks = 0L;
        int bottomBar = screenIndex == 0 ? 35 : 470;
        textY = 304 - bottomBar;
        cutsceneSequence = 0;
        cutsceneSheet = new SpriteSheet(Assets.getInstance().loadBytes("c_" + id, false), 0, 1, true, false);
        slideX = cutsceneSheet.getFrameWidth(0);
        textX = 10;
        if (240 - slideX >> 1 > 10) textX = 240 - slideX >> 1;
        lines = smallFont2.wrapText(langStrings[214 + id - 1].toCharArray(), 240 - textX * 2);
        textH = smallFont2.getLinesHeight(lines);
        int avail;
        if ((avail = 304 - bottomBar - cutsceneSheet.getFrameHeight(0) - 10) > textH)
            textEndY = cutsceneSheet.getFrameHeight(0) + 10 + (avail - textH >> 1);
        else textEndY = 304 - bottomBar - textH;
        pumpFrame();
        isLoading = false;
    }

    private void finishCutscene()
    {
        switch (cutsceneId)
        {
        case 1:
            cutsceneSheet = null;
            roomIndex = 0;
            newGame(1);
            enterRoom(1, 0, true);
            return;
        case 2:
            cutsceneSheet = null;
            reloadFlag = true;
            Mid.saveSettings();
            Mid.buildMenuItems();
            returnToMainMenu();
            break;
        default:
            break;
        }
    }

    private void returnToMainMenu()
    {
        if (logoImage == null) logoImage = Assets.getInstance().loadImage("glogo.png");
        if (battle != null)
        {
            battle.dispose();
            battle = null;
        }
        isLoading = true;
        loadMax = 3;
        loadProgress = 0;
        pumpFrame();
        clearTracks();
        clearLevel(true);
        releaseWorld();
        System.gc();
        pumpFrame();
        loadMenuBg();
        pumpFrame();
        setMenuState((byte) 0, (byte) 1, (byte) 11, 0, true, 6, subState);
        isLoading = false;
        playSound(menuMidi, true, true, true);
        gameWon = false;
    }

    private void enterRoom(int room, int entry, boolean save)
    {
        ready = false;
        saveOnEnter = save;
        clearTracks();
        isLoading = true;
        chapterImg = Assets.getInstance().loadImage("mc" + currentCharacter + ".png");
        currentRoom = room;
        currentRoomIndex = entry;
        loadMax = 11;
        loadProgress = 0;
        pumpFrame();
        clearLevel(false);
        actionHeld = false;
        reloadRoom();
        int[] spawn = map.getEntry(currentRoomIndex);
        player.setX(spawn[0]);
        player.setY(spawn[1] - 16);
        player.syncGlobals();
        player.setDirection((byte) spawn[2]);
        player.reset();
        MapView.scrollTo(cX, cY);
        pumpFrame();
        if (saveOnEnter) writeSaveData(true);
        map.clearEntries();
        pumpFrame();
        isLoading = false;
        actionHeld = false;
        setMenuState(menuState, roomIndex == 0 ? (byte) 10 : (byte) 0, (byte) 9, 1, false, 7, 5);
        ready = true;
    }

    private static void newGame(int room)
    {
        startRoom = room;
        propVals = new int[128];
        ownedItems = new boolean[3][40];
        currentRoom = room;
        gameVar = 0;
        score = 0;
        player = new Player(0, 0);
        objectiveLine = -1;
    }

    private void showHelp()
    {
        String text = langStrings[26];
        setMenuState((byte) 5, (byte) 0, (byte) 3, 0, true, gameState, subState);
        if (gameState == 8)
            Dialog.showStory(0, 2, text.toCharArray(), langStrings[5].toCharArray(), smallFont2, this, (byte) 0, (byte) 3, 3);
        else
            Dialog.showStory(0, 6, text.toCharArray(), langStrings[5].toCharArray(), smallFont2, this, (byte) 0, (byte) 3, 3);
        popBack();
    }

    private void showObjective()
    {
        setMenuState((byte) 14, leftButton, rightButton, 1, true, gameState, subState);
        String objective = objectiveLine >= 0 ? gameStrings[objectiveLine] : langStrings[60];
        Dialog.showStory(0, 2, objective.toUpperCase().toCharArray(), langStrings[33].toCharArray(), smallFont2, this, (byte) 0, (byte) 3, 3);
        popBack();
    }

    private void openInventory(boolean asMenu)
    {
        resetInput();
        int count = 0;
        for (int k = 0; k < ownedItems[currentCharacter].length; k++)
        {
            if (ownedItems[currentCharacter][k]) count++;
        }
        if (asMenu) optionIndices = new short[count];
        int slot = 0;
        String list = "";
        for (int k = 0; k < ownedItems[currentCharacter].length; k++)
        {
            if (ownedItems[currentCharacter][k])
            {
                if (asMenu)
                {
                    optionIndices[slot] = (short) (86 + k);
                    slot++;
                }
                else
                {
                    list = list + langStrings[86 + k] + '\n';
                }
            }
        }
        if (count == 0) asMenu = false;
        if (asMenu)
        {
            if (count == 0)
            {
                setMenuState((byte) 15, (byte) 1, (byte) 3, 1, true, 5, subState);
                return;
            }
            setMenuState((byte) 15, (byte) 1, (byte) 3, 0, true, 5, subState);
            return;
        }
        if (count == 0)
        {
            setMenuState((byte) 15, leftButton, rightButton, 1, true, 5, subState);
            Dialog.showStory(1, 2, langStrings[59].toUpperCase().toCharArray(), langStrings[34].toCharArray(), smallFont2, this, (byte) 0, (byte) 3, 3);
            popBack();
            return;
        }
        Dialog.showStory(1, 2, list.toCharArray(), langStrings[34].toCharArray(), bigFont, this, (byte) 0, (byte) 3, 3);
    }

    private void openCredits()
    {
        buildCredits();
    }

    private void showQuitPrompt()
    {
        setMenuState((byte) 17, (byte) 0, (byte) 0, 1, false, gameState, subState);
        if (Dialog.showStory(1, 6, langStrings[48].toCharArray(), langStrings[7].toCharArray(), smallFont2, this, (byte) 5, (byte) 3, 3) == 1)
        {
            gameRunning = false;
            return;
        }
        setMenuState((byte) 0, (byte) 1, (byte) 11, 0, false, 6, subState);
    }

    private void continueGame()
    {
        loadSaveData();
        if (hasSave)
        {
            setMenuState((byte) 1, (byte) 1, (byte) 3, 0, true, gameState, subState);
            return;
        }
        startNewStory();
    }

    private void showAbout()
    {
        setMenuState((byte) 5, (byte) 0, (byte) 3, 0, true, gameState, subState);
        Dialog.showStory(0, 6, (langStrings[0] + (Mid.version != null ? "\nV " + Mid.version : "") + langStrings[30]).toCharArray(),
                langStrings[6].toCharArray(), smallFont2, this, (byte) 0, (byte) 3, 3);
        popBack();
    }

    private void handleWalkMenuKey(char key)
    {
        switch (subState)
        {
        case 0:
            handleSceneKey(key);
            return;
        case 1:
        case 2:
            handleDialogKey(key);
            break;
        case 5:
            if (key == '\u0002')
            {
                actionHeld = true;
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleDialogKey(char key)
    {
        switch (key)
        {
        case '\0':
        case '\u0002':
        case '5':
            if (dialogActive && bubbleState == 4)
            {
                nextDialogPage();
                return;
            }
            if (pausedScript && (lastEffect == 26 || lastEffect == 6 || lastEffect == 27))
            {
                pausedScript = false;
                return;
            }
            break;
        case '\u0001':
            openPauseMenu();
            break;
        default:
            break;
        }
    }

    private void handleSceneKey(char key)
    {
        switch (key)
        {
        case '\0':
            if (leftButton == 10)
            {
                openInventory(true);
                return;
            }
            break;
        case '\u0001':
            openPauseMenu();
            break;
        case '\u0002':
        case '5':
            resetInput();
            actionHeld = true;
            return;
        case '\u0003':
        case '4':
            pressHeldKey((byte) 2);
            return;
        case '\u0004':
        case '6':
            pressHeldKey((byte) 3);
            return;
        case '\u0005':
        case '2':
            pressHeldKey((byte) 0);
            return;
        case '\u0006':
        case '8':
            pressHeldKey((byte) 1);
            return;
        default:
            break;
        }
    }

    public final void run()
    {
        input.reset();
        lastFrameTime = System.currentTimeMillis();
        acc = 0;
        gameRunning = true;
        loadUi();
        pumpFrame();
        isLoading = false;
        gameState = 0;
        while (gameRunning && !exitRequested)
        {
            done = false;
            acc = (int) (acc + elapsedTicks());
            while (acc >= 40 && gameRunning)
            {
                done = true;
                tick();
                acc -= 40;
            }
            if (done)
            {
                if (gameState != 7 && gameState != 10)
                {
                    if (gameState == 9) battle.advanceTrack();
                }
                else collectVisibleObjects();
                repaint();
                serviceRepaints();
            }
            try
            {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
        shutdown();
    }

    public final void shutdown()
    {
        input.reset();
        MusicPlayer.getInstance().stopAll();
        clearLevel(true);
        releaseWorld();
        releaseMenuBg();
    }

    public static final long elapsedTicks()
    {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        if (delta < 120L) return delta;
        return 120L;
    }

    public static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int found = text.indexOf(separator);
        while (found >= 0)
        {
            String piece;
            if ((piece = text.substring(start, found)).equals("")) piece = null;
            parts.addElement(piece);
            start = found + 1;
            found = text.indexOf(separator, start);
        }
        String last;
        if ((last = text.substring(start, text.length())).equals("")) last = null;
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int k = 0; k < result.length; k++)
        {
            result[k] = (String) parts.elementAt(k);
        }
        return result;
    }

    private void openUrl(String url) throws Exception
    {
        Mid.instance.platformRequest(url);
        if (!Mid.appOpen)
        {
            gameRunning = false;
            done = false;
            exitRequested = true;
            return;
        }
        handlePause();
    }
}
