import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable
{
  private static final byte KIND_0 = 0;
  private static final byte KIND_1 = 0;
  private static final byte KIND_2 = 1;
  private static final byte KIND_3 = 2;
  private static final byte KIND_4 = 3;
  private static final byte KIND_5 = 4;
  private static final byte KIND_6 = 5;
  private static final byte KIND_7 = 6;
  private static final byte KIND_8 = 7;
  private static final byte KIND_9 = 8;
  private static final byte KIND_10 = 9;
  private static final byte KIND_11 = 10;
  private static final byte KIND_12 = 11;
  private static final byte KIND_13 = 12;
  private static final byte KIND_14 = 13;
  private static final byte KIND_15 = 14;
  private byte state = 1;
  public static short[] sinTable;
  private Thread gameThread;
  private static final int FRAME_W = 176;
  private static final int VIEW_H = 131;
  private static final int FRAME_H = 208;
  private static final int BORDER_X = 38;
  private static final int BORDER_Y = 39;
  private short[] backgroundPixels;
  private short[] backgroundTop;
  private short[] backgroundBottom;
  private short[] overlayPixels;
  private boolean darkenNext;
  private boolean ghostReleased;
  private boolean eating;
  private boolean won;
  private boolean cursorBlink;
  private boolean itemsDirty;
  private boolean bonusDirty;
  private boolean extraDirty;
  private boolean gameVictory;
  private boolean gameDefeat;
  private boolean gamePaused;
  private boolean busy = false;
  private boolean gameOver = false;
  private boolean alive = true;
  private int tickCount;
  private static final int FULL_PROGRESS = 100;
  private boolean gameResumed = false;
  private Actor[] actors;
  private int[][] grid;
  private static final int FLAG_ON = 1;
  private static final int FLAG_OFF = 0;
  private Item[] items;
  private boolean switched;
  private boolean topBarDirty;
  private int itemCount;
  private Sprite overlaySprite;
  private Block[] blocks;
  private Block[] bonusBlocks;
  private int level;
  private int fileVersion;
  private static final int DEFAULT_SPEED = 35;
  private int speed = 35;
  private Area[] areas;
  private int areaCount;
  private Stage stage;
  private Stage[] stages;
  private static final boolean DEBUG = false;
  private static final byte DIR_NONE = 0;
  private static final byte DIR_UP = 1;
  private static final byte DIR_RIGHT = 2;
  private static final byte DIR_DOWN = 3;
  private static final byte DIR_LEFT = 4;
  private Item[] walls;
  private Item[] doors;
  private Item[] pickups;
  private Item[] characters;
  private boolean[][] visited;
  private static byte[][] wallMask;
  private static byte[][] floorMask;
  private static byte[][] itemMask;
  private static byte[][] pathMask;
  private Sprite[] sprites;
  private Sprite cursorSprite;
  private Sprite[] iconSprites = new Sprite[2];
  private int spriteCount;
  private int[] positionsX;
  private int[] positionsY;
  private Position origin = new Position(0, 0);
  private int scrollOffset;
  private static final int MOVE_DELAY = 35;
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean upHeld;
  private boolean downHeld;
  private boolean key1Pressed;
  private boolean key2Pressed;
  private boolean key3Pressed;
  private boolean fireHeld;
  private boolean levelDigitsDirty;
  private boolean bonusFlash;
  private int scrollX = 0;
  private static final int CENTER_X = 88;
  private static final int CENTER_Y = 65;
  private int lives = 4;
  private static final boolean SOUND_SUPPORTED = true;
  private boolean hudDirty;
  private boolean ended;
  private int tileSize = 16;
  private boolean fadingIn = false;
  private int elapsedTime = 0;
  private int shakeTime = 0;
  private int flashTimer = 0;
  private boolean changed;
  private boolean needsRedraw;
  private byte[] saveData;
  private int saveLength;
  private byte lastKey;
  private Sprite levelSprite;
  private int bonusValue = 0;
  private int selectedIndex = -1;
  private static final byte TONE_6 = 6;
  private static final byte TONE_1 = 1;
  private static final byte TONE_5 = 5;
  private static final byte TONE_4 = 4;
  private static final byte TONE_9 = 9;
  private static final byte TONE_3 = 3;
  private byte direction;
  private short[] splashPixels;
  private byte loadPercent;
  private boolean hudDirty2 = false;
  private byte marker;
  private String[] mainMenu;
  private String[] settingsMenu;
  private String[] aboutLines;
  private String[] emptyLines;
  private String[] pauseMenu;
  private String[] hintLines;
  private String[] messageLines;
  private byte mode = 0;
  private byte buttonCursorIndex = 0;
  private byte keyListIndex = 0;
  private short[][] levelNumberPixels;
  private short[] digitBitmaps;
  private short[] spriteSide;
  private short[] spriteTop;
  private short[] spriteBottom;
  private short[] spriteFront;
  private Sprite actionCooldown;
  private Sprite shadowSprite;
  private int animTick;
  private int animFrame;
  private int animDelay;
  private int animStep;
  private Sound music;
  private Sound eatSound;
  private Sound powerSound;
  private Sound deathSound;
  private Sound bonusSound;
  private Sound levelSound;
  private Sound menuSound;
  private Sound moveSound;
  private Sound winSound;
  private static final byte SOUND_OFF = 0;
  private static final byte SOUND_ON = 1;
  private static final byte SOUND_VIBRATE = 2;
  private byte frame = 1;
  private static final boolean VIBRATION = false;
  private static final byte CURSOR_TOP = 0;
  private static final byte CURSOR_MIDDLE = 1;
  private static final byte CURSOR_BOTTOM = 2;
  private byte defaultMenuCursorIndex = 1;
  private byte menuCursorIndex = 1;
  private String keyName;
  private String buttonLabel;
  private String title;
  private String help;
  private String description;
  private String menuLabel;
  private String errorText;
  private String errorDetail;
  private String nickname;
  private String pauseTitle;
  private static final int TIME_LIMIT = 700;
  private int playTime;
  private String inputText;
  private int inputLength;
  private Sprite healthSprite;
  private static final int BLINK_PERIOD = 25;
  private boolean levelReset;
  private boolean compactMenu;
  private boolean bottomBarDirty;
  private Sprite enemySprite;
  private static final int[] WAVE_OFFSETS = {0, 1, 1, 2, 2, 2, 1, 0};
  private int waveIndex = 0;
  private static final byte EVENT_LIMIT = 50;
  private static final byte EVENT_0 = 0;
  private static final byte EVENT_1 = 1;
  private static final byte EVENT_2 = 2;
  private static final byte EVENT_3 = 3;
  private static final byte EVENT_4 = 4;
  private static final byte EVENT_5 = 5;
  private static final byte EVENT_6 = 6;
  private static final byte EVENT_7 = 7;
  private static final byte EVENT_8 = 8;
  private static final byte EVENT_9 = 9;
  private static final byte EVENT_10 = 10;
  private static final byte EVENT_11 = 11;
  public static final byte EVENT_12 = 12;
  private int highScore;
  private boolean running = false;
  private int frameCount = 0;
  private long lastTime = 0L;
  private long startTime;
  public static final Font mainFont = Font.getFont(0, 1, 8);
  private static final int LINE_HEIGHT = 16;
  private static final boolean DOUBLE_BUFFERED = true;
  private boolean paused = false;
  private static final int PHASE_1 = 1;
  private static final int PHASE_2 = 2;
  private static final int PHASE_3 = 3;
  private static final int PHASE_4 = 4;
  private static final int PHASE_5 = 5;
  private static final int PHASE_6 = 6;
  private static final int PHASE_7 = 7;
  private static final int PHASE_8 = 8;
  private static final int PHASE_9 = 9;
  private static final boolean SHOW_FPS = false;
  private static final boolean SHOW_HUD = true;
  private int hudX;
  private int hudY;
  private int hudWidth;
  private static final int HUD_SLOTS = 9;
  private short[] hudPixels;
  private static final int HUD_GAP = 5;
  private static final int TITLE_X = 32;
  private static final int TITLE_Y = 79;
  private static final int TITLE_SRC_X = 0;
  private static final int TITLE_H = 17;
  private static final int SCORE_X = 22;
  private static final int SCORE_Y = 145;
  private static final int SCORE_H = 14;
  private static final int LIFE_SRC_X = 0;
  private static final int LIFE_W = 9;
  private static final int LIFE_X = 39;
  private static final int LIFE_Y = 29;
  private static final int BAR_X = 64;
  private static final int BAR_H = 15;
  private static final int BAR_W = 100;
  private static final int DIGIT_X = 15;
  private static final int DIGIT_Y = 157;
  private static final int DIGIT_W = 13;
  private static final int DIGIT_H = 13;
  private static final int ICON_X = 20;
  private static final int ICON_Y = 86;
  private static final int ICON_W = 13;
  private static final int ICON_H = 13;
  private static final int ARROW_X = 20;
  private static final int ARROW_W = 10;
  private static final int ARROW_H = 14;
  private static final boolean USE_MMAPI = true;
  private Vector players = new Vector();
  private Vector playerIds = new Vector();
  private Vector playerTypes = new Vector();
  static final String[] mediaExtensions = {".mid", ".wav", ".amr"};
  static final String[] mediaMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
  private static final int[] DIRECTION_TABLE = {1, 2, 2, 0, 0, 3, 3, 1, 3, 1, 1, 2, 2, 0, 0, 3, 0, 3, 3, 1, 1, 2, 2, 0, 2, 0, 0, 3,
      3, 1, 1, 2};
  private static short[] shadeTable;
  private boolean ready;
  private String[] scoreNames;
  private String[] scoreTexts;
  private byte[] scoreLevels;
  private String[] keyNames;
  private byte nameCursor;
  private byte nameLength;
  private int pendingNameIndex = 0;
  private String selectedKeyName = "";
  private String enteredName = "";
  private int scoreValue;
  private int bestScore;
  private static final byte FADE_NONE = 0;
  private static final byte FADE_IN = 1;
  private static final byte FADE_OUT = 2;
  private static final byte FADE_DONE = 3;
  public static GameMidlet midlet;
  private Sound tone;
  static final int[] BIT_MASKS = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095};
  static int currentByte;
  static int bitBuffer;
  static int bitOffset;
  static int codeSize;
  static int nextCode;
  static int oldCode;
  static int firstChar;
  static int maxCode;
  static byte[] decodeStack = new byte[257];
  static byte[] suffixBytes;
  static byte[] firstBytes;
  static short[] prefixCodes;
  static int clearCode;
  static int endCode;
  static int stackTop;
  private static short[][] palettes;
  private static byte[] pixels;
  
  public GameCanvas(GameMidlet midlet)
  {
    GameCanvas.midlet = midlet;
  }
  
  private void setState(byte state)
  {
    // State 0 is the only one that sets paused.
    if (state == 0) {
      paused = true;
    } else {
      paused = false;
    }
    this.state = state;
    // Painting synchronously puts the new state on screen before the caller continues, for example
    // before loadGame runs in handleMenuAction.
    repaint();
    serviceRepaints();
  }
  
  private void handleAction(int action)
  {
    // Every action except 2 sets levelReset, and the screen is repainted before the action runs.
    if (action != 2) {
      levelReset = true;
    }
    repaint();
    serviceRepaints();
    switch (action)
    {
    case 0: 
      setState((byte)3);
      return;
    case 1: 
      return;
    case 2: 
      return;
    case 3: 
      clearScores();
      saveScores();
      return;
    case 4: 
      setState((byte)11);
      return;
    case 5: 
      loadScoreTable();
      saveBuffer();
      return;
    default:
      return;
    }
  }
  
  private void handleMenuAction(int menuAction)
  {
    levelReset = true;
    repaint();
    serviceRepaints();
    switch (menuAction)
    {
    case 0: 
      // alive is checked first, then busy, then gameOver. With none set, the state becomes 0,
      // which pauses.
      if (alive)
      {
        setState((byte)10);
        loadGame(true, true);
      }
      else if (busy)
      {
        setState((byte)10);
        loadGame(true, true);
      }
      else if (gameOver)
      {
        setState((byte)10);
        loadGame(false, false);
        gameOver = false;
      }
      else
      {
        setState((byte)0);
      }
      break;
    case 1: 
      // The cursor restarts from the default read from record 5 at load.
      menuCursorIndex = defaultMenuCursorIndex;
      setState((byte)13);
      break;
    case 2: 
      buttonCursorIndex = 0;
      setState((byte)12);
      break;
    case 3: 
      marker = 0;
      setState((byte)4);
      break;
    case 4: 
      exitGame();
      break;
    default:
      break;
    }
  }
  
  private void handleKey(int keyCode)
  {
    if (frame == 1)
    {
      // Key codes 2 and 3 share sound 4, and sounds play only while the setting is 1.
      if ((keyCode == 3) || (keyCode == 2)) {
        keyCode = 4;
      }
      playSound(keyCode, false);
    }
  }
  
  private final void loadBuffer()
  {
    // The splash image is painted synchronously, then dropped so its memory can be reclaimed
    // before the rest loads.
    splashPixels = Area.loadImage(49);
    repaint();
    serviceRepaints();
    splashPixels = null;
    System.gc();
  }
  
  public void loadAll()
  {
    try
    {
      loadPercent = 0;
      loadBuffer();
      loadPercent = ((byte)(loadPercent + 5));
      repaint();
      serviceRepaints();
      // Record 6 holds the sound setting and defaults to 1. playIntro skips at 0, and handleKey
      // plays only at 1.
      byte[] frameData = midlet.readRecord(6);
      if (frameData != null) {
        frame = frameData[0];
      } else {
        frame = 1;
      }
      Area.init(1);
      byte[] cursorData = midlet.readRecord(5);
      if (cursorData != null) {
        defaultMenuCursorIndex = cursorData[0];
      } else {
        defaultMenuCursorIndex = 1;
      }
      boolean firstRun = false;
      loadPercent = ((byte)(loadPercent + 10));
      
      // Record 8 gets a single 0 on first run, so it exists for the check below.
      if (midlet.readRecord(8) == null)
      {
        firstRun = true;
        midlet.writeRecord(8, new byte[] { 0 }, true);
      }
      playIntro();
      loadData();
      System.gc();
      loadStrings();
      initNameEntries();
      loadScoreTable();
      byte[] dataSum = midlet.readRecord(7);
      if (dataSum != null) {
        setValues(dataSum);
      }
      // Without record 0 the full menu mode is chosen. Otherwise the first byte of record 8
      // decides, and the 0 written on first run selects compact mode.
      if (midlet.readRecord(0) == null)
      {
        compactMenu = false;
      }
      else
      {
        byte[] rmsData = midlet.readRecord(8);
        if (rmsData == null) {
          compactMenu = true;
        } else {
          compactMenu = rmsData[0] == 0;
        }
      }
      level = 1;
      applySound();
      System.gc();
      loadTables();
      initSqrtTable();
      System.gc();
      
      // The steps before this add up to 65, so the bar jumps to full once the tables are built.
      loadPercent = 100;
      repaint();
      serviceRepaints();
      
      ready = true;
      setState((byte)2);
    }
    catch (Throwable e)
    {
      // The large tables are released first, freeing memory before the error strings are built.
      bonusBlocks = null;
      blocks = null;
      doors = null;
      stages = null;
      System.gc();
      
      // The error text is shown on two lines
      String message = e.toString();
      // The message is split at half its length. For example, 41 characters give 20 and 21.
      errorText = message.substring(0, message.length() / 2);
      errorDetail = message.substring(message.length() / 2, message.length());
      setState((byte)10);
      
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(5000L);
      }
      catch (Exception localException) {}
      // After the 5-second display the app shuts down even if the sleep was interrupted.
      shutdown();
      midlet.destroyApp(false);
      ((MIDlet)midlet).notifyDestroyed();
    }
  }
  
  private void loadStrings()
  {
    loadPercent = ((byte)(loadPercent + 5));
    inputText = "";
    busy = false;
    mainMenu = new String[5];
    for (int i = 0; i < mainMenu.length; i++) {
      mainMenu[i] = midlet.getText(i + 200);
    }
    nickname = midlet.getText(209);
    settingsMenu = new String[6];
    settingsMenu[0] = nickname;
    settingsMenu[1] = "";
    // Entries 2 to 5 take texts 205 to 208. Entry 0 is the nickname and entry 1 is blank.
    for (int i = 2; i < settingsMenu.length; i++)
    {
      String menuKey = midlet.getText(205 + i - 2);
      settingsMenu[i] = menuKey;
    }
    buttonCursorIndex = 0;
    pauseMenu = new String[4];
    pauseMenu[0] = nickname;
    pauseMenu[1] = "";
    pauseMenu[2] = settingsMenu[2];
    pauseMenu[3] = midlet.getText(225);
    emptyLines = new String[1];
    emptyLines[0] = "";
    messageLines = wrapText(156, new String[] { midlet.getText(220) }, mainFont);
    hintLines = wrapText(156, new String[] { midlet.getText(221) }, mainFont);
    title = midlet.getText(210);
    buttonLabel = midlet.getText(211);
    keyName = midlet.getText(212);
    help = midlet.getText(215);
    description = midlet.getText(216);
    menuLabel = midlet.getText(217);
    errorText = midlet.getText(223);
    errorDetail = "";
    pauseTitle = midlet.getText(224);
    
    String[] tempStrings = new String[6];
    for (int i = 0; i < 6; i++) {
      tempStrings[i] = midlet.getText(i + 231);
    }
    tempStrings = wrapText(156, tempStrings, mainFont);
    aboutLines = new String[tempStrings.length];
    for (int i = 0; i < tempStrings.length; i++)
    {
      String str = tempStrings[i];
      aboutLines[i] = str;
    }
    String v = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
    // Every input text yields at least one wrapped line, so there are at least six lines. The
    // second-to-last is replaced by the version.
    aboutLines[(aboutLines.length - 2)] = ("v " + v);
    
    loadPercent = ((byte)(loadPercent + 10));
    repaint();
    serviceRepaints();
  }
  
  // Splits the lines to fit the width, breaking after spaces or hyphens; "{N}" is an empty line
  public static final String[] wrapText(int width, String[] lines, Font font)
  {
    Vector v = new Vector(lines.length + 20);
    for (int i = 0; i < lines.length; i++)
    {
      String str = lines[i];
      if (str.equals("{N}"))
      {
        v.addElement("");
      }
      else
      {
        do
        {
          int j = 0;
          int length = str.length();
          // Counts characters until the prefix reaches the width, so j ends one past the first
          // character that no longer fits.
          while ((j < length) && (font.substringWidth(str, 0, j) < width)) {
            j++;
          }
          // A break is needed only when the text overflows. When everything fits, or the string is
          // empty, j is bumped so substring(0, j - 1) keeps every character and the loop ends.
          if ((j != 0) && ((j != length) || (font.substringWidth(str, 0, j) >= width)))
          {
            char character = str.charAt(j - 1);
            // The line ends before the character at j - 1. An overflowing space is dropped, and an
            // overflowing hyphen moves to the next line.
            if ((character != ' ') && (character != '-'))
            {
              // Backs up to the last space or hyphen. A hyphen found here bumps j so it stays at
              // the end of this line.
              while ((j > 1) && (character != ' ') && (character != '-'))
              {
                j--;
                character = str.charAt(j - 1);
              }
              if (character == '-') {
                j++;
              }
            }
          }
          else
          {
            j++;
          }
          v.addElement(str.substring(0, j - 1));
          j--;
          // Leading spaces of the rest are skipped so no line starts with one.
          while ((j < str.length()) && (str.charAt(j) == ' ')) {
            j++;
          }
          str = str.substring(j, length);
        } while (str.length() != 0);
      }
    }
    String[] strings = new String[v.size()];
    for (int i = 0; i < v.size(); i++) {
      strings[i] = ((String)v.elementAt(i));
    }
    return strings;
  }
  
  private void applySound()
  {
    if (compactMenu) {
      mode = 0;
    } else {
      mode = 1;
    }
  }
  
  private void loadTables()
  {
    // The background image is kept both whole and split into its top and bottom part
    backgroundPixels = Area.loadImage(48);
    // 6688 + 6864 = 13552 entries, so the loaded image must hold at least that many. Anything past
    // that is not kept in the combined copy.
    backgroundTop = new short[6688];
    System.arraycopy(backgroundPixels, 0, backgroundTop, 0, backgroundTop.length);
    backgroundBottom = new short[6864];
    System.arraycopy(backgroundPixels, 6688, backgroundBottom, 0, backgroundBottom.length);
    short[] sp = new short[13552];
    System.arraycopy(backgroundPixels, 0, sp, 0, backgroundTop.length);
    System.arraycopy(backgroundPixels, 6688, sp, backgroundTop.length, backgroundBottom.length);
    // Dropping the loaded array before the collection lets it be freed while only the split and
    // combined copies remain.
    backgroundPixels = null;
    System.gc();
    backgroundPixels = sp;
    digitBitmaps = Area.loadImage(52);
    spriteSide = Area.loadImage(50);
    spriteTop = Area.loadImage(54);
    spriteBottom = Area.loadImage(51);
    spriteFront = Area.loadImage(53);
    actionCooldown = new Sprite(55, 1);
    loadTiles();
    initGraphics();
    overlaySprite = new Sprite(56, 1);
  }
  
  private void initSprites()
  {
    healthSprite = new Sprite(60, 1);
  }
  
  private void clearState() {}
  
  private Sound createSound(int index)
  {
    return new Sound(GameMidlet.getResource(index), 5);
  }
  
  private void releaseSounds()
  {
    music = null;
    eatSound = null;
    powerSound = null;
    deathSound = null;
    bonusSound = null;
    levelSound = null;
    moveSound = null;
    menuSound = null;
    winSound = null;
  }
  
  private void playIntro()
  {
    if (frame == 0) {
      return;
    }
    playSound(10, true);
  }
  
  private void stopSounds()
  {
    stopAllPlayers();
  }
  
  private void clearPlayers()
  {
    // The three vectors are rebuilt together because they are matched by index.
    for (int i = 0; i < players.size(); i++) {
      ((Player)players.elementAt(i)).deallocate();
    }
    players = new Vector();
    playerIds = new Vector();
    playerTypes = new Vector();
  }
  
  // Plays the resource "/_<id in hex>" with the first media extension found; players are cached by id
  private void playSound(int id, boolean loop)
  {
    int k = 0;
    // Every cached player is stopped first, so only the requested sound is left playing.
    stopAllPlayers();
    if (playerIds.indexOf(new Integer(id)) <= -1)
    {
      InputStream is = null;
      for (k = 0; k < 3; k++)
      {
        // A new id is looked up as "/_" plus its upper-case hex and each extension in turn. Id 10
        // tries "/_A.mid", then "/_A.wav", then "/_A.amr".
        String path = "/_" + Integer.toHexString(id).toUpperCase() + mediaExtensions[k];
        is = getClass().getResourceAsStream(path);
        if (is != null) {
          break;
        }
      }
      if (is != null)
      {
        playerIds.addElement(new Integer(id));
        playerTypes.addElement(new Integer(k));
      }
      else
      {
        // A missing resource is not cached, so each later call searches again.
        return;
      }
      try
      {
        Player sound = Manager.createPlayer(is, mediaMimeTypes[k]);
        players.addElement(sound);
        sound.setLoopCount(loop ? -1 : 1);
        sound.realize();
        sound.prefetch();
        sound.start();
        return;
      }
      catch (Throwable wa)
      {
        return;
      }
    }
    // The loop flag is fixed when the player is created. A cached player is only restarted, so
    // later calls cannot change it.
    k = ((Integer)playerTypes.elementAt(playerIds.indexOf(new Integer(id)))).intValue();
    try
    {
      Player player2 = (Player)players.elementAt(playerIds.indexOf(new Integer(id)));
      if (player2 != null) {
        player2.start();
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  private void stopAllPlayers()
  {
    try
    {
      for (int i = 0; i < players.size(); i++)
      {
        Player p = (Player)players.elementAt(i);
        p.stop();
      }
    }
    catch (Exception e) {}
  }
  
  private void loadData()
    throws IOException
  {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameMidlet.getResource(18)));
    fileVersion = dis.readByte();
    Area.baseSize = 96;
    readGhosts(dis);
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    System.gc();
    readLevels(dis);
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    readItems(dis);
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    System.gc();
    readBlocks(dis);
    System.gc();
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    readPalette(dis);
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    readHeader(dis);
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    // The data file ends with a check byte
    byte check = dis.readByte();
    if (check != 42) {
      throw new RuntimeException();
    }
    dis.close();
    loadPercent = ((byte)(loadPercent + 5));
    repaint();
    serviceRepaints();
    System.gc();
  }
  
  private void loadTiles()
  {
    levelNumberPixels = new short[10][];
    short[] sh = Area.loadImage(57);
    for (int i = 0; i < 10; i++) {
      // Digit i is the 10x14 block at x = i * 10 of the 100-wide strip, so digit 3 starts at
      // source index 30.
      levelNumberPixels[i] = cropShorts(sh, 100, i * 10, 0, 10, 14);
    }
  }
  
  public static final short[] cropShorts(short[] sp, int w, int x, int y, int sx, int sy)
  {
    // w is the source row width. Entry (i0, j0) of the crop comes from x + i0 + (y + j0) * w. For
    // example, w=100, x=30, y=0 gives 130 for (0, 1).
    short[] targetSp = new short[sx * sy];
    for (int i0 = 0; i0 < sx; i0++) {
      for (int j0 = 0; j0 < sy; j0++) {
        targetSp[(i0 + j0 * sx)] = sp[(x + y * w + i0 + j0 * w)];
      }
    }
    return targetSp;
  }
  
  private void initGraphics()
  {
    // Needs at least two characters, which is why loadAll runs loadData before loadTables.
    enemySprite = characters[0].graphic.createSprite();
    levelSprite = characters[1].graphic.createSprite();
  }
  
  // Reads a packed 1-bit mask (most significant bit first); set bits get the given color
  private void readBitmap(int width, int height, int color, DataInputStream stream, byte[][] bitmap)
    throws IOException
  {
    // The length is a signed byte, so a mask holds at most 127 bytes (1016 bits). A stored value
    // above 127 reads as negative and the allocation throws. A zero length fails on the first read
    // below.
    byte[] data = new byte[stream.readByte()];
    stream.readFully(data);
    // Bits run most significant first and carry straight across rows with no padding, so width
    // times height must not exceed eight times the byte count. For example, a 10x10 mask needs 100
    // bits, so 13 bytes.
    int cursor = 7;
    int pos = 0;
    byte current = data[(pos++)];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
      {
        if (cursor < 0)
        {
          current = data[(pos++)];
          cursor = 7;
        }
        if ((current >> cursor & 0x1) != 0) {
          bitmap[y][x] = ((byte)color);
        } else {
          bitmap[y][x] = KIND_0;
        }
        cursor--;
      }
    }
  }
}
