/*
 * Runs the whole game on one full-screen canvas. loadAll reads the stored settings, the packed
 * data resource and the images while a progress bar fills, and a single thread in run then
 * advances play, raycasts the maze into a 176 by 131 pixel buffer and asks for repaints. The byte
 * field state selects what run does each tick, what paint draws and how keyPressed reacts;
 * setState changes it and waits for the matching paint. loadLevel reads each level resource in a
 * fixed order into four byte grids and lists of placed objects, which the tick loop moves,
 * collides and draws. Keys reach play through the data table, which maps key codes to actions that
 * set flags the loop consumes. A static GIF decoder at the end turns image resources into 16-bit
 * pixel arrays or palette-indexed masks, sharing static decoder state between calls.
 */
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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: menus, settings and GIF image decoding.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * readBitmap stores KIND_0 for every clear bit, so 0 means open in cells and the three edge
   * grids; the raycaster, clampToWalls, hasLineObstacle and the minimap treat any other value as a
   * wall.
   */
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
  // user state
  private byte state = 1;
  /**
   * Filled once from resource 17 by run with 1024 shorts. Every lookup masks the index with 0x3ff,
   * so angles use 1024 units per turn, and an index 256 higher, a quarter turn, gives the cosine
   * of the same angle.
   */
  public static short[] sinTable;
  private Thread gameThread;
  private static final int FRAME_W = 176;
  private static final int VIEW_H = 131;
  private static final int FRAME_H = 208;
  private static final int BORDER_X = 38;
  private static final int BORDER_Y = 39;
  /**
   * Set by loadImages to the two bar regions back to back: entries 0 to 6687 are the 38 top rows
   * and 6688 onwards the 39 bottom rows, each 176 wide. copyRows can restore any HUD rectangle
   * from it by passing offset 0 or 6688.
   */
  private short[] backgroundPixels;
  /**
   * Top bar pixels, 38 rows of 176, drawn at screen y 0; drawHud redraws the timer bar and the
   * level number into it.
   */
  private short[] hudBuffer;
  /**
   * Bottom bar pixels, 39 rows of 176, drawn at screen y 169 below the 131-row view that starts at
   * y 38; drawHud redraws hero, ammo, buttons, bonus and exit item here.
   */
  private short[] bottomBarPixels;
  private boolean weaponDirty;
  private boolean ammoDirty;
  private boolean won;
  private boolean cursorBlink;
  private boolean itemsDirty;
  private boolean bonusDirty;
  private boolean exitItemDirty;
  private boolean gameVictory;
  private boolean gameDefeat;
  private boolean gamePaused;
  private boolean timedOut = false;
  private boolean gameWon = false;
  /**
   * True until a game has been started. While it is set, menu screens draw on the plain background
   * instead of the dimmed game view, and together with timedOut and gameWon it decides whether
   * menu row 0 resumes play or loads a level.
   */
  private boolean noGame = true;
  private static final int FULL_PROGRESS = 100;
  private static final int FLAG_ON = 1;
  private static final int FLAG_OFF = 0;
  /**
   * Button items. Entry 0 is read from the data file and the others are variants of it. Passage
   * links name a button by index, and the bottom bar shows every pressed one.
   */
  private Item[] buttons;
  private boolean topBarDirty;
  private Sprite sparkleSprite;
  /**
   * Placed copies of the enemy templates for the current level, built by placeBonuses. The tick
   * loop moves the moving ones, pushes the player back on contact and respawns finished ones out
   * of the player's sight, and doors, attacks and shots hit them.
   */
  private Block[] bonuses;
  /**
   * Enemy templates and their spawn variants, in the order left by readEnemyBlocks; placeBonuses
   * places each one and copies of it.
   */
  private Block[] enemies;
  /** the level being played, 1 to lastLevel */
  private int currentIndex;
  private int lastLevel;
  private static final int DEFAULT_SPEED = 35;
  /**
   * Ticks left before select may leave the time-over or game-won screen. It is set to 35 on entry,
   * and run decrements it each tick in states 5 and 6.
   */
  private int countdown = 35;
  /**
   * One Player2 per selectable hero, read once from the data file. activeIndex picks the one held
   * in player, and saveProgress stores each one's available flag and healthPoints.
   */
  private Player2[] lanes;
  private static final boolean DEBUG = false;
  private static final byte DIR_NONE = 0;
  private static final byte DIR_UP = 1;
  private static final byte DIR_RIGHT = 2;
  private static final byte DIR_DOWN = 3;
  private static final byte DIR_LEFT = 4;
  /**
   * Item templates for placeBlocks, one per kind in the data file. The first placement of each
   * kind reuses the template and the others are duplicates.
   */
  private Item[] baseItems;
  /**
   * The first three gate kinds from the data file; initGraphics takes the exit item sprite from
   * entry 0 and the bonus sprite from entry 1.
   */
  private Item[] gateKinds;
  private boolean[][] visited;
  private Sprite[] textures;
  private static final int MOVE_DELAY = 35;
  private boolean levelDigitsDirty;
  private boolean bonusFlash;
  private static final int CENTER_X = 88;
  private static final int CENTER_Y = 65;
  private static final boolean SOUND_SUPPORTED = true;
  private boolean hudDirty;
  private boolean timerDirty;
  private boolean fadingIn = false;
  /**
   * -1 when idle. Using a passage without its button, or touching a locked exit, sets it to 15.
   * run counts it down once per tick and draws the overlay on ticks where flashTimer % 4 is 2 or
   * 3, so it blinks two ticks on and two off.
   */
  private int flashTimer = -1;
  private boolean hitFlash;
  private Sprite bonusSprite;
  private static final byte TONE_6 = 6;
  private static final byte TONE_1 = 1;
  private static final byte TONE_5 = 5;
  private static final byte TONE_4 = 4;
  private static final byte TONE_9 = 9;
  private static final byte TONE_3 = 3;
  /**
   * Full-screen 176 by 208 picture used by the loading, message and story screens while it is set;
   * showSplash sets it only for one synchronous paint and then drops it.
   */
  private short[] fullPixels;
  /**
   * a progress bar
   */
  private byte loadPercent;
  /**
   * Toggled by action 11; while it is set, run draws the minimap over the view each tick.
   */
  private boolean hudDirty2 = false;
  /**
   * Index of the first line shown on the scrolling text screens. Six lines are visible, so the
   * down key stops once topLine + 6 reaches the line count.
   */
  private byte topLine;
  private String[] mainMenu;
  private String[] settingsMenu;
  private String[] aboutLines;
  private String[] messageLines;
  private String[] newGameMenu;
  private String[] gameWonLines;
  private String[] timeOverLines;
  /**
   * Selected main-menu row. resetMainCursor puts it on row 0 when compactMenu is set and on row 1
   * otherwise, which is then also the lowest row the up key reaches.
   */
  private byte mainCursor = 0;
  private byte settingsCursor = 0;
  /**
   * Ten 10 by 14 pixel digit images cut from image 57 by loadDigits; drawHud picks them by decimal
   * digit for the level number and the ammo.
   */
  private short[][] digitBitmaps;
  private short[] spriteBack;
  private short[] spriteSide;
  private short[] spriteTop;
  private short[] spriteBottom;
  private short[] spriteFront;
  private Sprite timerMask;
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
  /**
   * Sound setting kept in record 6: 0 off, 1 on, and 2 shown with the vibra label. playEffect
   * plays only at 1, while playIntro skips only at 0.
   */
  private byte frame = 1;
  private static final boolean VIBRATION = false;
  private static final byte CURSOR_TOP = 0;
  private static final byte CURSOR_MIDDLE = 1;
  private static final byte CURSOR_BOTTOM = 2;
  /**
   * Difficulty 0, 1 or 2, shown as easyLabel, normalLabel and hardLabel and stored in record 5.
   * adjustTimer, hitGhost, touchObjects and strikeNearest adjust their amounts by it.
   */
  private byte infoLabelSource = 1;
  /**
   * Copy of the difficulty taken when the new-game menu opens, written back if that menu is left
   * with its back row.
   */
  private byte savedDifficulty = 1;
  private String soundOffLabel;
  private String soundOnLabel;
  private String vibraLabel;
  private String easyLabel;
  private String normalLabel;
  private String hardLabel;
  private String subtitleText;
  private String errorText;
  private String backLabel;
  private String footerText;
  private static final int TIME_LIMIT = 700;
  private int playTime;
  private String levelName;
  private Sprite introSprite;
  private static final int BLINK_PERIOD = 25;
  /**
   * When false, paint starts drawing the main menu at row 1 and the up key stops at row 1, so row
   * 0 is hidden.
   */
  private boolean compactMenu;
  private boolean bottomBarDirty;
  private Sprite exitItemSprite;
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
  private int frameCount = 0;
  private long lastTime = 0L;
  private long startTime;
  public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static final int LINE_HEIGHT = 16;
  private static final boolean DOUBLE_BUFFERED = true;
  private boolean active = false;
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
  /**
   * Media players cached by playSound. playerIds and playerTypes hold the resource id and
   * extension index at the same index, so all three vectors must change together, as clearPlayers
   * does.
   */
  private Vector players = new Vector();
  private Vector playerIds = new Vector();
  private Vector playerTypes = new Vector();
  /**
   * Tried in this order by playSound; mediaMimeTypes gives the content type at the same index.
   */
  static final String[] mediaExtensions = {".mid", ".wav", ".amr"};
  static final String[] mediaMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr"};
  /**
   * Set at the end of loadAll; until then keyReleased ignores every key.
   */
  private boolean keysEnabled;
  /**
   * Position in sequence reached by correct hits on kind 2 enemies. hitGhost resets it to 0 when
   * the wrong hero hits, and loadLevel resets it for each level.
   */
  private int scoreValue = 0;
  private static final byte FADE_NONE = 0;
  private static final byte FADE_IN = 1;
  private static final byte FADE_OUT = 2;
  private static final byte FADE_DONE = 3;
  /**
   * Static so that the static decoder can show its error alert on this MIDlet's display.
   */
  public static GameMidlet midlet;
  /**
   * LZW decoder state shared by readBits, decodeGif and decodeMask. currentByte is the byte being
   * consumed, bitBuffer the code being assembled, codeSize its width in bits, nextCode the next
   * table slot, maxCode the slot count at which codeSize grows, and clearCode and endCode the two
   * reserved codes.
   */
  static int currentByte;
  static int bitBuffer;
  static int codeSize;
  static int nextCode;
  static int maxCode;
  static int clearCode;
  static int endCode;
  /**
   * Results of the last decodeMask call, read through getPalettes and getPixels and dropped by
   * releaseBuffers; each call replaces them.
   */
  private static short[][] palettes;
  private static byte[] pixels;
  private static final byte STATE_PLAYING = 3;
  /**
   * Doors of the current level, read by readDoors. Use toggles the cell at a door's row and col
   * between open and its saved grid values.
   */
  private Enemy[] doors;
  /**
   * Two links per passage, each an int[11]: 0 and 1 the start cell, 2 and 3 the far cell, 4 the
   * button index, 5 and 6 the passage cell, 7 the face it is drawn on, 8 the frame to draw, 9 the
   * usable mark and 10 the teleport mark read by run's state 7 step.
   */
  private int[][] passageLinks;
  /**
   * Every Area the tick loop animates and draws, built by buildSprites; renderSprites replaces it
   * each tick with its depth-sorted copy.
   */
  private Area[] sprites;
  /**
   * Placed base items. Released, uncollected ones block the player, and shots launch them.
   */
  private Item[] blocks;
  /**
   * Placed items of the three gate kinds; bonus gates are collected on touch and the others block
   * the player.
   */
  private Item[] gates;
  /**
   * Four grids of one byte per cell, indexed [row][column]. cells is the base layer that
   * collisions and the minimap read; the raycaster reads cells or one of the three edge grids
   * depending on which face of a cell the ray meets, so a cell can show a different tile on each
   * face.
   */
  private static byte[][] cells;
  private static byte[][] leftEdges;
  private static byte[][] rightEdges;
  private static byte[][] downEdges;
  private static final int HEIGHT = 88;
  private Sprite fallback;
  /**
   * Where readMaze last found tile 5, and in which grid: 0 cells, 1 leftEdges, 2 rightEdges, 3
   * downEdges. setExitTile writes to the same place.
   */
  private int exitCol;
  private int exitRow;
  private int exitLayer;
  /**
   * Index in enemies, after the reorder, of the template that placeBonuses places with the
   * argument 2 instead of -5.
   */
  private int startIndex;
  private static final byte DEPTH_LIMIT = 9;
  private static final int MIN_STEP = 1;
  /**
   * Number of gate kinds in the data file. placeGates reads a placement list for every one of
   * them, although only three kinds exist as items.
   */
  private int gateCount;
  private int baseCount;
  private static final int ITEM_SPACING = 14;
  private static final int LEVEL_TIMEOUT = 157;
  private static final byte DEFAULT_STATE = 3;
  /**
   * Gate for the bottom-bar flags in drawHud: weaponDirty, ammoDirty, itemsDirty, bonusDirty and
   * exitItemDirty are handled only while it is set.
   */
  private boolean dirty;
  /**
   * The shown timer, 0 to 100, copied from timerValue by updateTimerDisplay. run ends the game
   * with state 5 when it reaches 0, and saveProgress stores it in record 1.
   */
  private int countdown2;
  private boolean loaded;
  /**
   * Index of the selected hero in lanes. selectHero keeps player equal to lanes[activeIndex]; hero
   * 0 is drawn shifted right and without the crosshair.
   */
  private int activeIndex;
  private Player2 player;
  /**
   * Texture read for slot 3 in readTextures; combineLastTexture builds slot 4 from it afresh for
   * each level.
   */
  private Sprite lastTexture;
  /**
   * The two textures read for slots 0 and 1; combineInputs combines each one with the mode texture
   * into slots 0 and 1.
   */
  private Sprite[] inputs = new Sprite[2];
  /** how many extra slots to reserve */
  private int extraSlots;
  /**
   * Current frame of each animated tile. It is advanced modulo animPeriods each tick and added to
   * the tile id when the texture is picked, and loadLevel resets every entry to 0.
   */
  private int[] animFrames;
  private int[] animPeriods;
  private static final int LIMIT = 35;
  /**
   * Texture mode read from each level. The texture for mode m sits in textures[m + 8], loaded from
   * resource m + 72. It is 0 before the first level.
   */
  private byte mode;
  /**
   * One column of pixels from image 198, copied behind wall columns by copyBackgroundColumn; odd
   * and even columns take it with a three-row shift.
   */
  private short[] backgroundColumn;
  /**
   * Key map indexed by key code + 50, holding an action number or -1 for none. getAction reads it,
   * and saveKeyMap stores it as is in record 7.
   */
  private byte[] data;
  private static final byte DIRECTION_BITS = 3;
  private static final byte SPLASH_STATE = 3;
  /**
   * The 176 by 131 view drawn at screen y 38. run renders into it, the menus tint it, and paint
   * copies it with DirectGraphics in format 4444.
   */
  private short[] frameBuffer;
  /**
   * Set by loadLevel. run checks it right after moving the player, so a level loaded from inside
   * clampToWalls skips the rest of that tick.
   */
  private boolean resetFlag = false;
  /**
   * Which overlay the flash shows: blinkKey draws the button at blinkKeyIndex and showFlash draws
   * the exit item, each under the sparkle sprite.
   */
  private boolean blinkKey;
  private boolean showFlash;
  private int blinkKeyIndex;
  private Item[] extraButtons;
  /**
   * Position in fixed point with 256 units per cell, so x >> 8 is the column. Levels place the
   * player at a cell centre; cell (3, 5) gives (896, 1408).
   */
  private Point playerPos = new Point(0, 0);
  /**
   * View angle from 0 to 1023. 128 is an eighth of a turn, the unit of the facing byte in
   * readViewpoint.
   */
  private int heading;
  /**
   * Held-key flags, set by keyPressed and cleared by keyReleased or hideNotify; run reads them
   * every tick.
   */
  private boolean walkForward;
  private boolean walkBack;
  private boolean turnLeft;
  private boolean turnRight;
  private boolean strafeLeft;
  private boolean strafeRight;
  /**
   * One-shot requests from keyPressed. run clears each one when it acts on it, turnAroundPressed
   * only after four ticks.
   */
  private boolean usePressed;
  private boolean nextHeroPressed;
  private boolean attackPressed;
  private boolean turnAroundPressed;
  /**
   * Corrected ray distance of screen column 88, kept from the last raycast. strikeNearest compares
   * target depths with centerDepth >> 4, so nothing behind the centre wall is hit, and shoot
   * receives it too.
   */
  private int centerDepth = 0;
  private static final int CENTER_COLUMN = 88;
  /**
   * Heading units turned per tick. A turn key press sets it to 4, and run adds 8 per tick while it
   * is below 64, so a held turn goes 4, 12, 20 and on up to 68.
   */
  private int turnSpeed = 4;
  /**
   * Set by adjustTimer for a loss. run then tints the next frame once and resets fadeLevel to 16.
   */
  private boolean damageFlash;
  /**
   * View brightness from 0 to 16, where 16 means no fade. Setting it below 16 starts a fade in run
   * that moves by 8 per tick, turns round at 0 and stops at 16.
   */
  private int fadeLevel = 16;
  /**
   * Per-level value subtracted from every wall and object shade step, so a larger value keeps
   * distant walls visible longer.
   */
  private int brightnessOffset = 0;
  /**
   * Target of the pending teleport, in the same fixed point as playerPos; run moves the player
   * there when the fade reaches 0.
   */
  private int deathX = 0;
  private int deathY = 0;
  /**
   * 256 values rebuilt for each level. run steps through them one per tick into flicker, which
   * varies the extra light near the centre while bonusFlash is on.
   */
  private byte[] randomBytes;
  private int flickerIndex;
  private byte flicker;
  /**
   * Runs 0 to 30 in steps of 2, advanced once per tick; it scrolls the texture of tile 3.
   */
  private int frameCounter = 0;
  /**
   * Decremented every tick. triggerAttack does nothing while it is above 0, and sets it to 3 after
   * a melee attack or 4 after a shot.
   */
  private int actionCooldown;
  private String statusText;
  private String infoText;
  /**
   * Ticks left in the level intro, state 9; loadLevel sets 25 and any key sets 0.
   */
  private int delayCounter;
  private static final byte LOADING_STATE = 9;
  /**
   * Whether the current menu background has been prepared. It is cleared whenever a menu is
   * entered, so run prepares it once per visit.
   */
  private boolean backgroundDrawn = false;
  private static final int PANEL_Y = 145;
  private static final int PANEL_HEIGHT = 14;
  private String[] textLines;
  private static final int CX = 88;
  /**
   * Set by bonus kind 1 and required for action 10 to toggle bonusFlash. hasExitFlag below is set
   * by kind 4 and opens the exit on levels where isEveryFifth holds.
   */
  private boolean hasBonusItem;
  private boolean hasExitFlag;
  /**
   * Order of heroes that must hit kind 2 enemies, checked in hitGhost.
   */
  private static final int[] sequence = {0, 1, 1, 2, 2, 2, 1, 0};
  private static final byte LEVEL_COUNT = 8;
  private static final byte STATE_LEVEL_INTRO = 9;
  private static final int STATE_STORY = 14;
  private static final int EXIT_FLASH_TIME = 15;
  /**
   * Display name of each key slot, indexed like data; null for slots without a name, which the key
   * setup screen skips.
   */
  private String[] keyNames;
  private static final byte STATE = 3;
  private static final byte MIN_FRAMES = 0;
  private static final byte STEP_LIMIT = 8;
  /**
   * Pending timer value. adjustTimer and setTimerValue change it, and updateTimerDisplay clamps it
   * to 0..100 and copies it into countdown2.
   */
  private int timerValue;
  private static final int BONUS_X = 157;
  // sprite frame per (sector, viewer side) pair, indexed by sector + (side << 3)
  private static final int[] directionTable = {1, 2, 2, 0, 0, 3, 3, 1, 3, 1, 1, 2, 2, 0, 0, 3, 0, 3, 3, 1, 1, 2, 2, 0, 2, 0, 0, 3,
  3, 1, 1, 2};
  private byte newGameCursor = 0;
  private int timer;
  private static final int HORIZON_Y = 145;
  /**
   * Unsigned bytes from resource 16 used by integerSqrt. Its lookups never index past 255, so 256
   * entries cover every call.
   */
  private static short[] sqrtTable;
  /**
   * The four rows of the key setup screen: the back label, a blank spacer, the selected key's name
   * and its action label. Rows 2 and 3 are refreshed on every paint.
   */
  private String[] keyConfigRows;
  private byte actionCount;
  private byte keyCodeCount;
  /**
   * Selected row on the key setup screen; handleNavigation skips the blank row 1.
   */
  private int keyConfigRow;
  static int globalTick;
  private static final byte KEY_FIRE_CODE = 10;
  private static final int ROW_LIMIT = 14;
  private String[] actionLabels;
  private int labelCount = 0;
  /**
   * Name and action label of the key bound to action 12, set by setKey. handleNavigation keeps
   * that key's action row locked, and cycleAction never moves any key onto that action.
   */
  private String menuKeyName = "";
  private String menuActionLabel = "";
  /**
   * Key slot shown on the key setup screen; navigation only stops on slots that have a name.
   */
  private int keyIndex;
  /**
   * Sound last started by playSound(Sound); it is stopped before the next one starts.
   */
  private Sound sfx;
  /**
   * MASKS[n] keeps the low n bits, for code sizes up to 12.
   */
  static final int[] MASKS;
  /**
   * firstCode is the first table code after clear and end; blockSize counts the bytes left in the
   * current GIF sub-block, and bitCount the bits left in currentByte.
   */
  static int firstCode;
  static int blockSize;
  static int bitCount;
  /**
   * Holds one GIF data sub-block, whose length byte is at most 255.
   */
  static byte[] blockBuffer = new byte[257];
  /**
   * LZW work tables: prefix and suffix define each code as an earlier code plus one byte, and
   * pixelStack collects a code's bytes in reverse order.
   */
  static byte[] pixelStack;
  static byte[] suffix;
  static short[] prefix;
  /**
   * Read position within blockBuffer.
   */
  static int blockPos;

  
  /**
   * Only stores the MIDlet statically; nothing is loaded until loadAll runs, and the decoder's
   * error alert reads the same static field.
   */
  public GameCanvas(GameMidlet midlet)
  {
    GameCanvas.midlet = midlet;
  }
  
  private void setState(byte state)
  {
    // State 0 is the only one that sets active.
    if (state == 0) {
      active = true;
    } else {
      active = false;
    }
    this.state = state;
    // serviceRepaints returns only after the pending paint has run, so when setState returns the
    // new screen is already drawn; loadLevel shows state 10 this way before its long read.
    repaint();
    serviceRepaints();
  }
  
  /**
   * Handles select on the settings menu, whose rows are back (0), a blank row (1), difficulty (2),
   * sound (3), key setup (4) and default keys (5); keyPressed keeps the cursor off rows 1 and 2.
   */
  private void handleSettingsAction(int action)
  {
    // Every action except 2 sets cursorBlink, and the screen is repainted before the action runs.
    if (action != 2) {
      cursorBlink = true;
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
      // The new sound setting is written to record 6 at once, so it also holds after a restart.
      toggleSound();
      saveSound();
      return;
    case 4: 
      setState((byte)11);
      return;
    case 5: 
      // Rebuilds the default table and writes it to record 7, replacing any custom binding.
      loadDefaultKeys();
      saveKeyMap();
      return;
    default:
      return;
    }
  }
  
  /**
   * Runs the selected main-menu row: 0 resumes or starts play, 1 opens the new-game menu, 2
   * settings, 3 the about text and 4 exits.
   */
  private void handleMenuAction(int menuAction)
  {
    cursorBlink = true;
    repaint();
    serviceRepaints();
    switch (menuAction)
    {
    case 0: 
      // noGame is checked first, then timedOut, then gameWon. With none set, the state becomes 0,
      // which pauses.
      if (noGame)
      {
        setState((byte)10);
        // loadGame(true, true) restores the timer, heroes and level from the records, falling back
        // to level 1 and a timer of 50 where records are missing.
        loadGame(true, true);
      }
      else if (timedOut)
      {
        setState((byte)10);
        loadGame(true, true);
      }
      else if (gameWon)
      {
        setState((byte)10);
        // After a finished game, row 0 starts again from level 1 with a timer of 50 and ignores
        // the stored progress.
        loadGame(false, false);
        gameWon = false;
      }
      else
      {
        setState((byte)0);
      }
      break;
    case 1: 
      // Saved so that backing out of the new-game menu can undo a difficulty change made there.
      savedDifficulty = infoLabelSource;
      setState((byte)13);
      break;
    case 2: 
      settingsCursor = 0;
      setState((byte)12);
      break;
    case 3: 
      topLine = 0;
      setState((byte)4);
      break;
    case 4: 
      exitGame();
      break;
    default:
      break;
    }
  }
  
  private void playEffect(int id)
  {
    if (frame == 1)
    {
      // Sounds 2 and 3 share sound 4, and sounds play only while the setting is 1.
      if ((id == 3) || (id == 2)) {
        id = 4;
      }
      playSound(id, false);
    }
  }
  
  /**
   * Loads image 49, paints it once synchronously, then drops it and collects; later repaints in
   * state 1 draw only the progress line over what is on screen.
   */
  private final void showSplash()
  {
    fullPixels = loadImage(49);
    repaint();
    serviceRepaints();
    fullPixels = null;
    System.gc();
  }
  
  /**
   * Runs startup in order: settings from records 6 and 5, the title sound, the data file, texts,
   * key tables, the menu mode, images and the square-root table, raising loadPercent along the way
   * and ending in state 2. Any Throwable drops the largest lists, shows the message for five
   * seconds in state 10 and ends the application.
   */
  public void loadAll()
  {
    try
    {
      loadPercent = 0;
      showSplash();
      loadPercent += 5;
      repaint();
      serviceRepaints();
      // Record 6 holds the sound setting and defaults to 1. playIntro skips at 0, and playEffect
      // plays only at 1.
      byte[] soundData = midlet.readRecord(6);
      if (soundData != null) {
        frame = soundData[0];
      } else {
        frame = 1;
      }
      Area.init(1);
      byte[] difficultyData = midlet.readRecord(5);
      if (difficultyData != null) {
        infoLabelSource = difficultyData[0];
      } else {
        infoLabelSource = 1;
      }
      boolean firstRun = false;
      loadPercent += 10;
      
      // Record 8 marks a finished game, as saveFinished(true) writes 1 when the last level is
      // passed; it is created holding 0 on the first start.
      if (midlet.readRecord(8) == null)
      {
        firstRun = true;
        midlet.writeRecord(8, new byte[] { 0 }, true);
      }
      // Starts the looping title sound, resource 10, before the long loads.
      playIntro();
      // loadData must come before loadImages, whose initGraphics reads gateKinds, and before any
      // level, which places the heroes, items and enemies it creates.
      loadData();
      System.gc();
      loadStrings();
      // initKeyConfig sets the table sizes, loadDefaultKeys fills the defaults, and a saved record
      // 7 then replaces the action table.
      initKeyConfig();
      loadDefaultKeys();
      byte[] keyMap = midlet.readRecord(7);
      if (keyMap != null) {
        setKeyMap(keyMap);
      }
      // Without a saved level the continue row is hidden. With one, it is shown unless record 8
      // says the game was finished.
      if (midlet.readRecord(0) == null)
      {
        compactMenu = false;
      }
      else
      {
        byte[] finishedData = midlet.readRecord(8);
        if (finishedData == null) {
          compactMenu = true;
        } else {
          compactMenu = finishedData[0] == 0;
        }
      }
      currentIndex = 1;
      resetMainCursor();
      System.gc();
      // initSqrtTable fills the table that integerSqrt reads, which the raycaster calls for every
      // screen column.
      loadImages();
      initSqrtTable();
      System.gc();
      
      loadPercent = 100;
      repaint();
      serviceRepaints();
      
      keysEnabled = true;
      // State 2 keeps the finished loading screen until any key opens the main menu.
      setState((byte)2);
    }
    catch (Throwable e)
    {
      // The object lists are dropped and collected before the error screen is built.
      enemies = null;
      bonuses = null;
      baseItems = null;
      lanes = null;
      System.gc();
      
      // The error text is shown on two lines
      String message = e.toString();
      // For a 9-character message the first line gets 4 characters and the second 5.
      subtitleText = message.substring(0, message.length() / 2);
      errorText = message.substring(message.length() / 2, message.length());
      setState((byte)10);
      
      repaint();
      serviceRepaints();
      try
      {
        // The error stays on screen for five seconds before the application ends itself.
        Thread.sleep(5000L);
      }
      catch (Exception ex) {}
      stopThread();
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
    }
  }
  
  /**
   * Reads the menu and message texts by id: main menu 200 to 204, settings 205 to 208, back 209,
   * sound labels 210 to 212, difficulty names 215 to 217, time over 220, game won 221, subtitle
   * 223, footer 224, start 225 and about 231 to 236.
   */
  private void loadStrings()
  {
    loadPercent += 5;
    levelName = "";
    timedOut = false;
    mainMenu = new String[5];
    for (int i = 0; i < mainMenu.length; i++) {
      mainMenu[i] = midlet.getText(i + 200);
    }
    backLabel = midlet.getText(209);
    settingsMenu = new String[6];
    settingsMenu[0] = backLabel;
    settingsMenu[1] = "";
    // Entries 2 to 5 take texts 205 to 208. Entry 0 is backLabel and entry 1 is blank.
    for (int i = 2; i < settingsMenu.length; i++)
    {
      settingsMenu[i] = midlet.getText(205 + i - 2);
    }
    settingsCursor = 0;
    newGameMenu = new String[4];
    newGameMenu[0] = backLabel;
    newGameMenu[1] = "";
    // The new-game menu shares the difficulty label of settings row 2; its rows are back, blank,
    // difficulty and start.
    newGameMenu[2] = settingsMenu[2];
    newGameMenu[3] = midlet.getText(225);
    messageLines = new String[1];
    messageLines[0] = "";
    // Long texts are wrapped to 156 pixels, which with drawTextLines' left margin of 15 stays
    // inside the 176-pixel screen.
    timeOverLines = wrapText(156, new String[] { midlet.getText(220) }, menuFont);
    gameWonLines = wrapText(156, new String[] { midlet.getText(221) }, menuFont);
    vibraLabel = midlet.getText(210);
    soundOnLabel = midlet.getText(211);
    soundOffLabel = midlet.getText(212);
    easyLabel = midlet.getText(215);
    normalLabel = midlet.getText(216);
    hardLabel = midlet.getText(217);
    subtitleText = midlet.getText(223);
    errorText = "";
    footerText = midlet.getText(224);
    
    String[] tempStrings = new String[6];
    for (int i = 0; i < 6; i++) {
      tempStrings[i] = midlet.getText(i + 231);
    }
    tempStrings = wrapText(156, tempStrings, menuFont);
    aboutLines = new String[tempStrings.length];
    for (int i = 0; i < tempStrings.length; i++)
    {
      aboutLines[i] = tempStrings[i];
    }
    String v = midlet.getAppProperty("MIDlet-Version");
    // The second-to-last about line is replaced by the version, so the about texts must wrap to at
    // least two lines.
    aboutLines[(aboutLines.length - 2)] = ("v " + v);
    
    loadPercent += 10;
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
      // A line that is exactly "{N}" becomes an empty output line and is not wrapped.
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
          // j becomes the first prefix length whose width reaches the limit, or the whole length
          // if the string fits.
          while ((j < length) && (font.substringWidth(str, 0, j) < width)) {
            j++;
          }
          // This branch runs when the string overflows. A string that fits, or an empty one, takes
          // the else branch, which adds 1 so that the substring below keeps it whole.
          if ((j != 0) && ((j != length) || (font.substringWidth(str, 0, j) >= width)))
          {
            char character = str.charAt(j - 1);
            if ((character != ' ') && (character != '-'))
            {
              // Backs up to the last space or hyphen. A hyphen found here bumps j so it stays at
              // the end of this line. A word with neither is cut where it overflows.
              int overflow = j;
              while ((j > 1) && (character != ' ') && (character != '-'))
              {
                j--;
                character = str.charAt(j - 1);
              }
              if (character == '-') {
                j++;
              } else if (character != ' ') {
                j = overflow;
              }
            }
          }
          else
          {
            j++;
          }
          // The character at j - 1 is left out of this line. If the sixth character of "ab cdef"
          // is the first to overflow, j backs up from 6 to 3, the line is "ab" and the next pass
          // starts at "cdef".
          v.addElement(str.substring(0, j - 1));
          j--;
          // Spaces at the break are skipped, so the next line never starts with one.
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
  
  /**
   * Puts the cursor on the first visible main-menu row.
   */
  private void resetMainCursor()
  {
    if (compactMenu) {
      mainCursor = 0;
    } else {
      mainCursor = 1;
    }
  }
  
  private void loadImages()
  {
    // The background image is kept both whole and split into its top and bottom part
    backgroundPixels = loadImage(48);
    hudBuffer = new short[6688];
    System.arraycopy(backgroundPixels, 0, hudBuffer, 0, hudBuffer.length);
    bottomBarPixels = new short[6864];
    System.arraycopy(backgroundPixels, 6688, bottomBarPixels, 0, bottomBarPixels.length);
    // sp holds only the two bar regions back to back, 13552 entries. The decoded array, which also
    // carries decodeGif's three trailing entries, is dropped and collected before sp takes its
    // place.
    short[] sp = new short[13552];
    System.arraycopy(backgroundPixels, 0, sp, 0, hudBuffer.length);
    System.arraycopy(backgroundPixels, 6688, sp, hudBuffer.length, bottomBarPixels.length);
    backgroundPixels = null;
    System.gc();
    backgroundPixels = sp;
    // The five corner images drawn by drawCorners; their sizes are fixed in that method, not read
    // from the images.
    spriteBack = loadImage(52);
    spriteSide = loadImage(50);
    spriteTop = loadImage(54);
    spriteBottom = loadImage(51);
    spriteFront = loadImage(53);
    timerMask = new Sprite(55, 1);
    loadDigits();
    initGraphics();
    sparkleSprite = new Sprite(56, 1);
  }
  
  private void loadIntroSprite()
  {
    introSprite = new Sprite(60, 1);
  }
  
  private void clearState() {}
  
  private Sound createSound(int index)
  {
    return new Sound(GameMidlet.getResource(index), 5);
  }
  
  /**
   * Drops the Sound fields; loadLevel calls it before reading a level so they can be collected.
   */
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
  
  /**
   * Starts resource 10 looping unless sound is off; unlike playEffect it also plays at setting 2.
   */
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
  
  /**
   * Deallocates every cached player and resets all three vectors together, so ids, types and
   * players keep matching indices.
   */
  private void clearPlayers()
  {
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
    // Every cached player is stopped first, so a new sound cuts off the one before it.
    stopAllPlayers();
    if (playerIds.indexOf(new Integer(id)) <= -1)
    {
      InputStream is = null;
      for (k = 0; k < 3; k++)
      {
        // For id 10 the names tried are "/_A.mid", "/_A.wav" and "/_A.amr"; k stays on the
        // extension that was found.
        String path = "/_" + Integer.toHexString(id).toUpperCase() + mediaExtensions[k];
        is = getClass().getResourceAsStream(path);
        if (is != null) {
          break;
        }
      }
      // With no resource under any extension, nothing is cached and the call is silent.
      if (is == null)
      {
        return;
      }
      try
      {
        // The id and type are cached only with a player, so the three vectors keep one index.
        Player sound = Manager.createPlayer(is, mediaMimeTypes[k]);
        players.addElement(sound);
        playerIds.addElement(new Integer(id));
        playerTypes.addElement(new Integer(k));
        // A loop count of -1 repeats until stopped, and 1 plays once.
        sound.setLoopCount(loop ? -1 : 1);
        sound.realize();
        sound.prefetch();
        sound.start();
        return;
      }
      catch (Throwable e)
      {
        try
        {
          is.close();
        }
        catch (IOException x) {}
        return;
      }
    }
    try
    {
      // A known id is played again by calling start on its cached player instead of creating a new
      // one.
      Player cached = (Player)players.elementAt(playerIds.indexOf(new Integer(id)));
      if (cached != null) {
        cached.start();
      }
    }
    catch (Throwable e) {}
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
  
  /**
   * Reads resource 18 section by section: level count, heroes, base items, gate kinds, enemies,
   * buttons and textures, then a check byte. Each reader consumes exactly its own section, so a
   * reader and the resource must change together.
   */
  private void loadData()
    throws IOException
  {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameMidlet.getResource(18)));
    // The first byte is the number of levels; loadLevel treats any higher level as the end of the
    // game.
    lastLevel = dis.readByte();
    Area.scale = 96;
    readLanes(dis);
    loadPercent += 5;
    repaint();
    serviceRepaints();
    System.gc();
    readBaseItems(dis);
    loadPercent += 5;
    repaint();
    serviceRepaints();
    readGateKinds(dis);
    loadPercent += 5;
    repaint();
    serviceRepaints();
    System.gc();
    readEnemyBlocks(dis);
    System.gc();
    loadPercent += 5;
    repaint();
    serviceRepaints();
    readButtons(dis);
    loadPercent += 5;
    repaint();
    serviceRepaints();
    readTextures(dis);
    loadPercent += 5;
    repaint();
    serviceRepaints();
    // The data file ends with a check byte
    byte check = dis.readByte();
    // Any other final byte throws, which ends in loadAll's error screen.
    if (check != 42) {
      throw new RuntimeException();
    }
    dis.close();
    loadPercent += 5;
    repaint();
    serviceRepaints();
    System.gc();
  }
  
  /**
   * Image 57 is a strip 100 pixels wide holding ten 10 by 14 digits side by side; digit 3 starts
   * at x 30.
   */
  private void loadDigits()
  {
    digitBitmaps = new short[10][];
    short[] sh = loadImage(57);
    for (int i = 0; i < 10; i++) {
      digitBitmaps[i] = cropShorts(sh, 100, i * 10, 0, 10, 14);
    }
  }
  
  /**
   * Copies the sx by sy rectangle at (x, y) of a w-wide array into a compact row-major array; with
   * w 100 and x 30, target[0] is sp[30] and target[10] is sp[130].
   */
  public static final short[] cropShorts(short[] sp, int w, int x, int y, int sx, int sy)
  {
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
    // Needs at least two gate kinds, which is why loadAll runs loadData before loadImages.
    exitItemSprite = gateKinds[0].area.getSprite();
    bonusSprite = gateKinds[1].area.getSprite();
  }
  
  // Reads a packed 1-bit mask (most significant bit first); set bits get the given color
  private void readBitmap(int width, int height, int color, DataInputStream stream, byte[][] bitmap)
    throws IOException
  {
    // The packed length comes first as a signed byte, so a mask holds at most 127 bytes, 1016
    // cells; a 10 by 10 grid needs 13.
    byte[] data = new byte[stream.readByte()];
    stream.readFully(data);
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
        // A byte of 0xA0 gives set, clear, set, then five clear cells.
        if ((current >> cursor & 0x1) != 0) {
          bitmap[y][x] = ((byte)color);
        } else {
          bitmap[y][x] = KIND_0;
        }
        cursor--;
      }
    }
  }

  /**
   * Replaces the four grids with a new level's. The old grids are dropped and collected first, a
   * bit mask then sets every wall cell in all four layers to the same tile id, and a list of
   * single-face overrides follows.
   */
  private void readMaze(DataInputStream dis) throws IOException {
    cells = null;
    leftEdges = null;
    rightEdges = null;
    downEdges = null;
    visited = null;
    System.gc();
    // Wall cells in the mask get tile id first byte + 9, so a byte of 3 gives tile 12.
    int maxRoute = dis.readByte() + DEPTH_LIMIT;
    int width = dis.readByte();
    int height = dis.readByte();
    cells = new byte[height][width];
    readBitmap(width, height, maxRoute, dis, cells);
    leftEdges = new byte[height][width];
    rightEdges = new byte[height][width];
    downEdges = new byte[height][width];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte c = cells[y][x];
        leftEdges[y][x] = c;
        rightEdges[y][x] = c;
        downEdges[y][x] = c;
      }
    }
    int steps = dis.readByte();
    // a negative coordinate selects another layer and is stored as -x - 1 / -y - 1
    for (int i = 0; i < steps; i++) {
      byte tile = dis.readByte();
      int x = dis.readByte();
      int y = dis.readByte();
      // For example, x -4 with y 2 writes leftEdges[2][3].
      if (x < 0) {
        if (y < 0) {
          downEdges[-y - 1][-x - 1] = tile;
          // when several steps carry tile 5, the last one read sets exitRow, exitCol
          // and exitLayer
          if (tile == 5) {
            exitRow = -y - 1;
            exitCol = -x - 1;
            exitLayer = 3;
          }
        } else {
          leftEdges[y][-x - 1] = tile;
          if (tile == 5) {
            exitRow = y;
            exitCol = -x - 1;
            exitLayer = 1;
          }
        }
      } else if (y < 0) {
        rightEdges[-y - 1][x] = tile;
        if (tile == 5) {
          exitRow = -y - 1;
          exitCol = x;
          exitLayer = 2;
        }
      } else {
        cells[y][x] = tile;
        if (tile == 5) {
          exitRow = y;
          exitCol = x;
          exitLayer = 0;
        }
      }
    }
    dis.readByte();
    // visited is reset with each maze, so the minimap starts empty on every level.
    visited = new boolean[height][width];
  }

  /**
   * Reads the hero definitions: five flags, a two-byte position, an optional path block and an
   * optional trail block for each hero, then builds a Player2 from them. flags[2] enables the path
   * block, flags[4] adds a mirror flag to every path frame and flags[1] enables the trail block;
   * all five flags go to the constructor.
   */
  private void readLanes(DataInputStream dis) throws IOException {
    int n = dis.readByte();
    Area.scale = 96;
    byte[][] position = new byte[n][2];
    int[][] path = new int[n][4];
    byte[][] shotSpeed = new byte[n][1];
    byte[][][][] pathFrames = new byte[n][][][];
    byte[][][][] trailFrames = new byte[n][1][1][];
    boolean[][] flags = new boolean[n][5];
    boolean[][][][] pathMirror = new boolean[n][][][];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < flags[i].length; j++) {
        flags[i][j] = dis.readBoolean();
      }
      dis.read(position[i], 0, 2);
      if (flags[i][2]) {
        path[i][0] = dis.readByte();
        path[i][1] = dis.readByte();
        path[i][2] = dis.readShort();
        path[i][3] = dis.readShort();
        // path[i][1] is the number of frame lists that follow, each starting with its own frame
        // count.
        int actions = path[i][1];
        pathMirror[i] = new boolean[actions][1][];
        pathFrames[i] = new byte[actions][1][];
        for (int j = 0; j < actions; j++) {
          int frameCount = dis.readByte();
          pathFrames[i][j][0] = new byte[frameCount];
          pathMirror[i][j][0] = new boolean[frameCount];
          for (int k = 0; k < frameCount; k++) {
            pathFrames[i][j][0][k] = dis.readByte();
            if (flags[i][4]) {
              pathMirror[i][j][0][k] = dis.readBoolean();
            }
          }
        }
      }
      if (flags[i][1]) {
        dis.read(shotSpeed[i], 0, 1);
        // Only one frame byte follows the trail's length byte, whatever that length is.
        trailFrames[i][0][0] = new byte[dis.readByte()];
        trailFrames[i][0][0][0] = dis.readByte();
      }
    }
    lanes = new Player2[n];
    for (int i = 0; i < n; i++) {
      Player2 player = new Player2(flags[i][0], flags[i][1], flags[i][2], flags[i][3], flags[i][4],
                  position[i][0], position[i][1]);
      if (flags[i][2]) {
        player.setPath(path[i][0], path[i][1], path[i][2], path[i][3], pathFrames[i], pathMirror[i]);
      }
      if (flags[i][1]) {
        player.setTrail(shotSpeed[i][0], 1, trailFrames[i]);
      }
      // build runs after path and trail are set.
      player.build();
      lanes[i] = player;
    }
  }

  /**
   * Reads the per-level hero placement: a flag and a cell for each hero's pickup, and for ranged
   * heroes a count and cells for their pellets. Everything is read before any area changes, and
   * cells become cell centres, so (3, 5) becomes (896, 1408).
   */
  private void placeLanes(DataInputStream dis) throws IOException {
    byte[][] position = new byte[lanes.length][2];
    byte[][][] segmentPlaces = new byte[lanes.length][][];
    boolean[] placed = new boolean[lanes.length];
    // Every old pellet is hidden first, so only this level's pellets end up active.
    for (int j = 0; j < lanes.length; j++) {
      for (int i = 0; i < lanes[j].segmentCount; i++) {
        lanes[j].segments[i].area.active = false;
      }
    }
    for (int i = 0; i < lanes.length; i++) {
      placed[i] = dis.readBoolean();
      if (placed[i]) {
        dis.read(position[i], 0, 2);
      }
      if (lanes[i].ranged) {
        int n = dis.readByte();
        segmentPlaces[i] = new byte[n][];
        lanes[i].allocSegments(n);
        for (int k = 0; k < n; k++) {
          segmentPlaces[i][k] = new byte[2];
          dis.read(segmentPlaces[i][k], 0, 2);
        }
      }
    }
    for (int i = 0; i < lanes.length; i++) {
      Player2 lane = lanes[i];
      if (placed[i]) {
        // A placed head is a hero waiting to be found; touchObjects makes that hero available when
        // the player reaches it.
        lane.head.area.place(position[i][0] * 256 + 128,
                  position[i][1] * 256 + 128, 0, 0);
        lane.head.area.active = true;
      } else {
        lane.head.area.active = false;
      }
      if (lane.ranged) {
        for (int k = 0; k < lane.segmentCount; k++) {
          lane.segments[k].area.place(segmentPlaces[i][k][0] * 256 + 128,
                      segmentPlaces[i][k][1] * 256 + 128, -16, 0);
          lane.segments[k].area.active = true;
        }
      }
    }
  }

  /**
   * Reads the base item kinds into baseItems; placeBlocks later uses baseCount to read the same
   * number of placement lists.
   */
  private void readBaseItems(DataInputStream dis) throws IOException {
    int n = dis.readByte();
    Area.scale = 192;
    byte[][] header = new byte[n][4];
    byte[][][][] frames = new byte[n][][][];
    for (int i = 0; i < n; i++) {
      dis.read(header[i], 0, 4);
      // header[1] gives how many frame lists follow, and each list starts with its own byte
      // length
      int actions = header[i][1];
      frames[i] = new byte[actions][1][];
      for (int j = 0; j < actions; j++) {
        frames[i][j][0] = new byte[dis.readByte()];
        for (int k = 0; k < frames[i][j][0].length; k++) {
          frames[i][j][0][k] = dis.readByte();
        }
      }
    }
    baseCount = n;
    baseItems = new Item[n];
    for (int i = 0; i < n; i++) {
      baseItems[i] = Item.create(header[i][0], header[i][1], frames[i], header[i][3]);
    }
  }

  /**
   * Reads every gate kind's header, frames and bonus flag but keeps only the first three as items,
   * so the file must hold at least three kinds.
   */
  private void readGateKinds(DataInputStream dis) throws IOException {
    int n = dis.readByte();
    Area.scale = 194;
    byte[][] header = new byte[n][4];
    byte[][][][] frames = new byte[n][][][];
    boolean[] bonus = new boolean[n];
    for (int i = 0; i < n; i++) {
      dis.read(header[i], 0, 4);
      int actions = header[i][1];
      frames[i] = new byte[actions][1][];
      for (int j = 0; j < actions; j++) {
        frames[i][j][0] = new byte[dis.readByte()];
        for (int k = 0; k < frames[i][j][0].length; k++) {
          frames[i][j][0][k] = dis.readByte();
        }
      }
      bonus[i] = dis.readBoolean();
    }
    gateCount = n;
    int count = 3;
    gateKinds = new Item[count];
    for (int i = 0; i < count; i++) {
      gateKinds[i] = Item.create(header[i][0], header[i][1], frames[i], bonus[i], header[i][3]);
    }
  }

  /**
   * Reads a placement list for every gate kind, each entry a short x, a short y and a byte, and
   * turns the lists of the first three kinds into items. These coordinates are already fixed-point
   * positions, not cells. The array size is the sum of the first three counts: counts of 2, 0 and
   * 1 give three gates.
   */
  private void placeGates(DataInputStream dis) throws IOException {
    gates = null;
    int[][][] places = new int[gateCount][][];
    int[] counts = new int[gateCount];
    int total = 0;
    for (int i = 0; i < gateCount; i++) {
      counts[i] = dis.readByte();
      // only the first three gate kinds are placed
      if (i < 3) {
        total += counts[i];
      }
      places[i] = new int[counts[i]][3];
      for (int j = 0; j < counts[i]; j++) {
        places[i][j][0] = dis.readShort();
        places[i][j][1] = dis.readShort();
        places[i][j][2] = dis.readByte();
      }
    }
    gates = new Item[total];
    int m = 0;
    for (int i = 0; i < 3; i++) {
      Item item = gateKinds[i];
      // The template is reset before it is placed or copied, clearing its state from the previous
      // level.
      item.reset();
      if (counts[i] > 0) {
        item.area.place(places[i][0][0], places[i][0][1], places[i][0][2], 0);
        gates[m++] = item;
        for (int j = 1; j < counts[i]; j++) {
          gates[m] = item.duplicate();
          gates[m].area.place(places[i][j][0], places[i][j][1], places[i][j][2], 0);
          m++;
        }
      } else {
        item.area.active = false;
      }
    }
  }

  /**
   * Same as placeGates, but for every base item kind; a kind with no placements is deactivated.
   */
  private void placeBlocks(DataInputStream dis) throws IOException {
    blocks = null;
    int[][][] places = new int[baseCount][][];
    int[] counts = new int[baseCount];
    int total = 0;
    for (int i = 0; i < baseCount; i++) {
      counts[i] = dis.readByte();
      total += counts[i];
      places[i] = new int[counts[i]][3];
      for (int j = 0; j < counts[i]; j++) {
        places[i][j][0] = dis.readShort();
        places[i][j][1] = dis.readShort();
        places[i][j][2] = dis.readByte();
      }
    }
    blocks = new Item[total];
    int m = 0;
    for (int i = 0; i < baseCount; i++) {
      Item item = baseItems[i];
      item.reset();
      if (counts[i] > 0) {
        item.area.place(places[i][0][0], places[i][0][1], places[i][0][2], 0);
        blocks[m++] = item;
        for (int j = 1; j < counts[i]; j++) {
          blocks[m] = item.duplicate();
          blocks[m].area.place(places[i][j][0], places[i][j][1], places[i][j][2], 0);
          m++;
        }
      } else {
        item.area.active = false;
      }
    }
  }

  /**
   * Reads the enemy templates. Each has a scale, kind, action count, hit points and speed, then
   * per action a list of views, each with its frames and optional mirror flags.
   */
  private void readEnemyBlocks(DataInputStream dis) throws IOException {
    int n = dis.readByte();
    // n template blocks are read first and their spawn variants are appended after them, so
    // this stored length must be at least n plus every variant count read in the second loop
    enemies = new Block[dis.readByte()];
    for (int i = 0; i < n; i++) {
      Area.scale = dis.readShort();
      byte kind = dis.readByte();
      byte actions = dis.readByte();
      byte hitPoints = dis.readByte();
      byte speed = dis.readByte();
      Block block = new Block(kind, actions, hitPoints, speed, i);
      byte[][][] frames = new byte[actions][][];
      boolean[][][] mirror = new boolean[actions][][];
      for (int j = 0; j < actions; j++) {
        int views = dis.readByte();
        frames[j] = new byte[views][];
        mirror[j] = new boolean[views][];
        for (int k = 0; k < views; k++) {
          boolean mirrored = dis.readBoolean();
          byte frameCount = dis.readByte();
          frames[j][k] = new byte[frameCount];
          mirror[j][k] = new boolean[frameCount];
          for (int pos = 0; pos < frameCount; pos++) {
            frames[j][k][pos] = dis.readByte();
            if (mirrored) {
              mirror[j][k][pos] = dis.readBoolean();
            }
          }
        }
      }
      block.area.setFrames(mirror, frames);
      enemies[i] = block;
      // the frame tables are kept by the block's area, so dropping the local references before
      // gc frees only what is no longer reachable
      mirror = null;
      frames = null;
      System.gc();
      loadPercent++;
      repaint();
      serviceRepaints();
    }
    loadPercent += 10;
    repaint();
    serviceRepaints();
    int next = n;
    for (int i = 0; i < n; i++) {
      int variants = dis.readByte();
      for (int j = 0; j < variants; j++) {
        Block template = enemies[i];
        byte hitPoints = dis.readByte();
        byte speed = dis.readByte();
        short[] shot = new short[3];
        shot[0] = dis.readShort();
        shot[1] = dis.readShort();
        shot[2] = dis.readShort();
        // Each variant is a copy of its template with its own hit points, speed and three shorts
        // for its shot.
        Block block = template.withSpawn(hitPoints, speed, shot[0], shot[1], shot[2]);
        enemies[next++] = block;
      }
    }
    // the first six entries are reordered as 0, 4, 1, 5, 2, 3 and the rest keep their places, so
    // after this startIndex 5 names the block that was read as enemies[3]
    Block[] reordered = new Block[enemies.length];
    reordered[0] = enemies[0];
    reordered[1] = enemies[4];
    reordered[2] = enemies[1];
    reordered[3] = enemies[5];
    reordered[4] = enemies[2];
    reordered[5] = enemies[3];
    System.arraycopy(enemies, 6, reordered, 6, enemies.length - 6);
    enemies = reordered;
    startIndex = 5;
  }

  /**
   * Reads, for every enemy template, a count and three bytes per placement: cell x, cell y and
   * facing in eighths of a turn. It then places the template and copies of it. The facing goes in
   * as facing * 128, so facing 2 gives 256, a quarter turn.
   */
  private void placeBonuses(DataInputStream dis) throws IOException {
    bonuses = null;
    byte[][][] places = new byte[enemies.length][][];
    int[] counts = new int[enemies.length];
    int total = 0;
    for (int i = 0; i < enemies.length; i++) {
      counts[i] = dis.readByte();
      total += counts[i];
      places[i] = new byte[counts[i]][3];
      for (int j = 0; j < counts[i]; j++) {
        dis.read(places[i][j], 0, 3);
      }
    }
    bonuses = new Block[total];
    int m = 0;
    for (int i = 0; i < enemies.length; i++) {
      Block block = enemies[i];
      block.reset();
      // The template at startIndex gets 2 as the third place argument and every other one gets -5.
      int dir = i == startIndex ? 2 : -5;
      if (counts[i] > 0) {
        block.area.place(places[i][0][0] * 256 + 128,
                places[i][0][1] * 256 + 128, dir,
                places[i][0][2] * 128);
        bonuses[m++] = block;
        for (int j = 1; j < counts[i]; j++) {
          bonuses[m] = block.copyBlock();
          bonuses[m].area.place(places[i][j][0] * 256 + 128,
                    places[i][j][1] * 256 + 128, dir,
                    places[i][j][2] * 128);
          bonuses[m].setDirection(places[i][j][2] * 128);
          m++;
        }
      } else {
        block.area.active = false;
      }
    }
  }

  /**
   * Reads one frame list for button 0 and makes each further button a variant of it: index 1 with
   * flags (1, 0, 0), 2 with (0, 1, 0), 3 with (0, 0, 1) and any later index with (1, 1, 1).
   */
  private void readButtons(DataInputStream dis) throws IOException {
    int count = dis.readByte();
    buttons = new Item[count];
    Area.scale = 58;
    if (count > 0) {
      byte[][][] frames = new byte[1][1][];
      byte frameCount = dis.readByte();
      frames[0][0] = new byte[frameCount];
      for (int j = 0; j < frameCount; j++) {
        frames[0][0][j] = dis.readByte();
      }
      Item button = Item.create(frameCount, frames);
      buttons[0] = button;
    }
    for (int j = 1; j < count; j++) {
      int red;
      int green;
      int blue;
      switch (j) {
      case 1:
        red = 1;
        green = 0;
        blue = 0;
        break;
      case 2:
        red = 0;
        green = 1;
        blue = 0;
        break;
      case 3:
        red = 0;
        green = 0;
        blue = 1;
        break;
      default:
        red = 1;
        green = 1;
        blue = 1;
        break;
      }
      buttons[j] = buttons[0].variant(red, green, blue);
    }
  }

  private void placeButtons(DataInputStream dis) throws IOException {
    byte[][] places = new byte[buttons.length][2];
    boolean[] placed = new boolean[buttons.length];
    // all flags and positions are read before any button is changed, and reset runs on every
    // button whether or not it is placed
    for (int i = 0; i < buttons.length; i++) {
      placed[i] = dis.readBoolean();
      if (placed[i]) {
        dis.read(places[i], 0, 2);
      }
    }
    for (int i = 0; i < buttons.length; i++) {
      final Item button = buttons[i];
      button.reset();
      if (placed[i]) {
        button.area.place(places[i][0] * 256 + 128,
                places[i][1] * 256 + 128, 0, 0);
      } else {
        button.area.active = false;
      }
    }
  }

  /**
   * Reads passages as four bytes: cell x, cell y, axis and button index. Each passage becomes two
   * links, one per direction of travel, and its cell's two faces get tile 6. For spec (4, 7, 0, 2)
   * one link runs from (5, 7) to (3, 7) on face 3, and the other from (3, 7) to (5, 7) on face 0,
   * both needing button 2.
   */
  private void readPassages(DataInputStream dis) throws IOException {
    int count = dis.readByte();
    passageLinks = new int[count * 2][];
    byte[][] spec = new byte[count][4];
    for (int i = 0; i < count; i++) {
      dis.read(spec[i], 0, 4);
    }
    int m = 0;
    for (int i = 0; i < count; i++) {
      boolean alongX = spec[i][2] == 0;
      byte firstX = (byte) (spec[i][0] + (alongX ? 1 : 0));
      byte firstY = (byte) (spec[i][1] + (alongX ? 0 : 1));
      byte secondX = (byte) (spec[i][0] + (alongX ? -1 : 0));
      byte secondY = (byte) (spec[i][1] + (alongX ? 0 : -1));
      // one link for each direction through the passage
      int[] link = new int[11];
      link[0] = firstX;
      link[1] = firstY;
      link[2] = secondX;
      link[3] = secondY;
      link[4] = spec[i][3];
      link[5] = spec[i][0];
      link[6] = spec[i][1];
      // Face numbers follow the raycaster: 0 cells, 1 leftEdges, 2 rightEdges, 3 downEdges.
      // Entries 8 to 10 start at 0.
      link[7] = alongX ? 3 : 2;
      passageLinks[m++] = link;
      int[] reverse = new int[11];
      reverse[0] = secondX;
      reverse[1] = secondY;
      reverse[2] = firstX;
      reverse[3] = firstY;
      reverse[4] = spec[i][3];
      reverse[5] = spec[i][0];
      reverse[6] = spec[i][1];
      reverse[7] = alongX ? 0 : 1;
      passageLinks[m++] = reverse;
      if (alongX) {
        cells[spec[i][1]][spec[i][0]] = 6;
        downEdges[spec[i][1]][spec[i][0]] = 6;
      } else {
        leftEdges[spec[i][1]][spec[i][0]] = 6;
        rightEdges[spec[i][1]][spec[i][0]] = 6;
      }
    }
  }

  /**
   * Collects every drawable Area into sprites: gates, blocks, enemies with the area of any armed
   * shot, buttons, then each hero's head, pellets and shot. The counting loops and the filling
   * loops must cover the same objects, or the array is too short or ends with null slots.
   */
  private void buildSprites() {
    int items = gates.length + blocks.length + bonuses.length + buttons.length + lanes.length;
    for (int i = 0; i < lanes.length; i++) {
      Player2 c = lanes[i];
      if (c.segments != null) {
        items += c.segmentCount;
      }
      if (c.movement != null) {
        items++;
      }
    }
    for (int i = 0; i < bonuses.length; i++) {
      if (bonuses[i].armed) {
        items++;
      }
    }
    sprites = new Area[items];
    int m = 0;
    for (int i = 0; i < gates.length; i++) {
      Item item = gates[i];
      sprites[m++] = item.area;
    }
    for (int i = 0; i < blocks.length; i++) {
      Item item = blocks[i];
      sprites[m++] = item.area;
    }
    for (int i = 0; i < bonuses.length; i++) {
      Block bonus = bonuses[i];
      // Every placed enemy area gets bonusActive set here.
      bonus.area.bonusActive = true;
      sprites[m++] = bonus.area;
      if (bonus.armed) {
        sprites[m++] = bonus.movement.area;
      }
    }
    for (int j = 0; j < buttons.length; j++) {
      sprites[m++] = buttons[j].area;
    }
    for (int j = 0; j < lanes.length; j++) {
      Player2 c = lanes[j];
      sprites[m++] = c.head.area;
      if (c.segments != null) {
        for (int k = 0; k < c.segmentCount; k++) {
          sprites[m++] = c.segments[k].area;
        }
      }
      if (c.movement != null) {
        sprites[m++] = c.movement.area;
      }
    }
  }

  /**
   * Reads doors as five bytes: a cell that becomes tile 9 in all four grids, a wall cell, and a
   * side from 0 to 3. The side picks which grid gets tile 1 at the wall cell, using the
   * raycaster's face numbers, and its offset, (-1, 0), (0, -1), (0, 1) or (1, 0), is added to the
   * wall cell for the first two Enemy arguments.
   */
  private void readDoors(DataInputStream dis) throws IOException {
    int count = dis.readByte();
    doors = new Enemy[count];
    byte[][] info = new byte[count][5];
    for (int j = 0; j < count; j++) {
      dis.read(info[j], 0, 5);
    }
    for (int j = 0; j < count; j++) {
      int dx, dy;
      // direction codes 0 to 3 map to the offsets (-1, 0), (0, -1), (0, 1) and (1, 0); any
      // other code throws after doors has already been replaced
      switch (info[j][4]) {
        case 0:
          dx = -1;
          dy = 0;
          break;
        case 1:
          dx = 0;
          dy = -1;
          break;
        case 2:
          dx = 0;
          dy = 1;
          break;
        case 3:
          dx = 1;
          dy = 0;
          break;
        default:
          throw new RuntimeException();
      }
      final Enemy door = new Enemy((byte) (info[j][2] + dx), (byte) (info[j][3] + dy),
                  info[j][0], info[j][1], info[j][2], info[j][3], info[j][4]);
      switch (info[j][4]) {
        case 0:
          cells[info[j][3]][info[j][2]] = 1;
          break;
        case 1:
          leftEdges[info[j][3]][info[j][2]] = 1;
          break;
        case 2:
          rightEdges[info[j][3]][info[j][2]] = 1;
          break;
        case 3:
          downEdges[info[j][3]][info[j][2]] = 1;
          break;
      }
      cells[info[j][1]][info[j][0]] = 9;
      leftEdges[info[j][1]][info[j][0]] = 9;
      rightEdges[info[j][1]][info[j][0]] = 9;
      downEdges[info[j][1]][info[j][0]] = 9;
      doors[j] = door;
    }
  }

  /**
   * Texture id n goes to slot n - 1 from resource n + 63; mode 2 loads id 11 into slot 10 from
   * resource 74.
   */
  private void loadTexture(int textureId) {
    textures[textureId - 1] =
      new Sprite(64 + textureId - 1, 1);
  }

  /**
   * Reads the slot layout: extra slots, the animation count, one skipped byte and one period per
   * animation. The array gets extraSlots + 9 + the sum of the periods slots, so extraSlots 2 with
   * periods 3 and 4 gives 18.
   */
  private void readTextures(DataInputStream dis) throws IOException {
    extraSlots = dis.readByte();

    byte animCount = dis.readByte();

    int nextId = 65;

    // skipped byte
    dis.readByte();

    animPeriods = new int[animCount];
    for (int i = 0; i < animPeriods.length; i++) {
      animPeriods[i] = dis.readByte();
    }

    int totalAnimTime = 0;
    for (int i = 0; i < animPeriods.length; i++) {
      totalAnimTime += animPeriods[i];
    }

    textures = new Sprite[extraSlots + 9 + totalAnimTime];
    // Every Sprite created here gets 1 as its second argument.
    int frame = 1;

    // Ids run 65 to 72: inputs take 65 and 66, slot 2 takes 67, the last texture 68, slots 5 to 8
    // take 69 to 72; slot 4 takes no id, and slots 0, 1 and 3 stay null here.
    for (int i = 0; i < 9; i++) {

      // slots 0 and 1 are kept as inputs, slot 3 as the last texture,
      // slot 4 shares the last texture
      if (i == 0 || i == 1) {
        inputs[i] = new Sprite(nextId++, frame);
        continue;
      } else if (i == 3) {
        lastTexture =
          new Sprite(nextId++, frame);
        continue;
      } else if (i == 4) {
        textures[i] = lastTexture;
        continue;
      }

      textures[i] = new Sprite(nextId++, frame);
    }

    animFrames = new int[animCount];

    loadPercent += 10;
    repaint();
    serviceRepaints();
  }

  /**
   * combines the last texture with the texture of the current mode, and with the
   * fallback on the last level
   */
  private void combineLastTexture() {
    Sprite s = textures[mode - 1 + 9];

    // Built from lastTexture each time, so repeated calls do not stack combinations.
    textures[4] = Sprite.combine(lastTexture, s);

    // On the last level the result is combined once more with the fallback sprite, which loadLevel
    // creates only around this call.
    if (currentIndex == lastLevel) {
      textures[4] = Sprite.combine(fallback, textures[4]);
    }

  }

  /**
   * Slot 3 shows the mode texture itself, sharing the same Sprite.
   */
  private void copyLastToSlot3() {
    textures[3] = textures[mode - 1 + 9];
  }

  /**
   * combines both inputs with the texture of the current mode
   */
  private void combineInputs() {
    Sprite lastSprite =
      textures[mode - 1 + 9];

    for (int i = 0; i < 2; i++) {
      textures[0 + i] = Sprite.combine(inputs[i], lastSprite);
    }
  }

  /** attempt to resume a saved game */
  private void loadGame(boolean restoreProgress, boolean restoreLevel) {
    // The finished mark is cleared at once, so the continue row is shown again after a later
    // restart.
    saveFinished(false);
    resetLanes();
    activeIndex = 0;

    player = lanes[activeIndex];
    player.available = true;
    flashTimer = -1;

    byte timer;
    if (restoreProgress) {
      // Heroes, health and the selected hero are restored only when record 1 exists; without it
      // play starts with a timer of 50.
      byte[] t = midlet.readRecord(1);
      if (t == null) {
        timer = 50;
      } else {
        timer = t[0];
        // restore all lanes to last saved state
        byte[] found = midlet.readRecord(2);
        byte[] ammo = midlet.readRecord(3);
        for (int i = 0; i < lanes.length; i++) {
          // Records 2 and 3 hold one byte per hero, as saveProgress writes them.
          lanes[i].available = found[i] != 0;
          lanes[i].healthPoints = ammo[i];
        }

        selectHero(midlet.readRecord(4)[0]);
      }
    } else {
      timer = 50;
    }

    int level;
    if (restoreLevel) {
      byte[] t = midlet.readRecord(0);
      if (t == null) {
        level = 1;
      } else {
        level = t[0];
      }
    } else {
      level = 1;
    }

    // The stored difficulty is reloaded only for a full resume; a new game keeps the one just
    // chosen.
    if (restoreLevel && restoreProgress) {
      byte[] t = midlet.readRecord(5);
      if (t == null) {
        infoLabelSource = 1;
      } else {
        infoLabelSource = t[0];
      }
    }

    timedOut = false;

    // The timer is set before loadLevel, and the forced update copies it to countdown2 and marks
    // the timer bar for redraw.
    setTimerValue(timer);
    updateTimerDisplay(true);

    try {
      loadLevel(level);
    } catch (Throwable e) {
      // A failed level load replaces the message texts with a fixed notice and exits.
      textures = null;
      subtitleText = "virtual machine error";
      errorText = "please restart phone";
      state = 10;
      exitGame();
      return;
    }

    // Every HUD part is redrawn for the new state.
    markAllDirty();
    drawHud();

    repaint();
    serviceRepaints();
  }

  private void resetLanes() {
    for (int i = 0; i < lanes.length; i++) {
      lanes[i].reset();
    }
  }

  /**
   * stores the current settings and lane states
   */
  private void saveProgress() {
    // Records 0 to 4 hold level, timer, found flags, hero health and the selected hero. They are
    // written with false and then committed together, while the settings writers below pass true.
    midlet.writeRecord(0, new byte[] { (byte)currentIndex }, false);
    midlet.writeRecord(1, new byte[] { (byte)countdown2 }, false);

    // 1 for a found hero, 0 otherwise
    byte[] v = new byte[lanes.length];
    byte[] d = new byte[lanes.length];

    for (int i = 0; i < lanes.length; i++) {
      if (lanes[i].available) {
        v[i] = 1;
      } else {
        v[i] = 0;
      }
      d[i] = (byte)lanes[i].healthPoints;
    }

    midlet.writeRecord(2, v, false);
    midlet.writeRecord(3, d, false);
    midlet.writeRecord(4, new byte[] { (byte)activeIndex }, false);
    midlet.commit();
  }

  /**
   * Record 8 holds 1 once the last level is passed and 0 while a game is under way; loadAll uses
   * it to decide whether the continue row is shown.
   */
  private void saveFinished(boolean on) {
    if (on) {
      midlet.writeRecord(8, new byte[] {1}, true);
    } else {
      midlet.writeRecord(8, new byte[] {0}, true);
    }
  }

  private void saveDifficulty() {
    midlet.writeRecord(5, new byte[] { infoLabelSource }, true);
  }

  /**
   * Writes the live action table, so each later edit needs another call to be stored.
   */
  private void saveKeyMap() {
    midlet.writeRecord(7, getKeyMap(), true);
  }

  private void saveSound() {
    midlet.writeRecord(6, new byte[] { frame }, true);
  }
  /**
   * copies the background column into column x of a 176 pixel wide buffer
   */
  private void copyBackgroundColumn(short[] pixels, int x) {
    if ((x & 1) > 0) {
      // Odd columns copy palette entries 0 to 130 straight into rows 0 to 130; with a stride
      // of 176, column 5 fills pixels 5, 181, 357 and so on, so pixels needs at least 176 *
      // 131 entries.
      for (int i = 0, j = x; i < 131; i++, j += 176) {
        pixels[j] = backgroundColumn[i];
      }
    } else {
      // Even columns take entries 3 to 130 for rows 0 to 127, shifting the column up by three
      // rows, and fill rows 128 to 130 with entry 0; for x 4, pixels[4] gets entry 3.
      for (int i = 0, j = x; i < 128; i++, j += 176) {
        pixels[j] = backgroundColumn[i + 3];
      }

      int limit = 176 * 131 + x;
      for (int i = 176 * 128 + x; i < limit; i += 176) {
        pixels[i] = backgroundColumn[0];
      }
    }
  }

  /**
   * Body of the game thread. It loads the sine table on first start, then loops while gameThread
   * still names this thread. Menu and message states refresh their screen and sleep, state 8 ends
   * the thread, and play (0), teleport (7) and intro (9) go on to the update, which moves the
   * player and enemies, applies actions, raycasts, draws sprites and HUD, runs fades and repaints.
   * Any exception ends the thread.
   */
  public void run() {
    int turnCounter = 1;
    try {
      if (sinTable == null) {
        try {
          DataInputStream ds = new DataInputStream(new ByteArrayInputStream(GameMidlet.getResource(17)));
          sinTable = new short[1024];
          for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = ds.readShort();
          }
          ds.close();
        } catch (IOException e) {
          throw new RuntimeException(e.toString());
        }
      }

      // Every enemy template is reset before the first tick.
      for (int g = 0; g < enemies.length; g++) {
        enemies[g].reset();
      }
      if (backgroundColumn == null) {
        backgroundColumn = loadImage(198);
      }
      // Per screen column, the wall distance >> 4, or 127 when the wall is farther than 2032;
      // drawObject draws a sprite column only where this is greater than the sprite's depth.
      byte[] colDist = new byte[176];
      for (int x = 0; x < colDist.length; x++) {
        colDist[x] = Byte.MAX_VALUE;
      }
      frameBuffer = new short[176 * 131];
      Point prevPos = new Point(0, 0);
      attackPressed = false;
      int heroCheck = 0;
      Point entityFrom = new Point(0, 0);
      Point entityTo = new Point(0, 0);
      // stopThread clears gameThread, which ends this loop at its next check.
      while (gameThread == Thread.currentThread()) {
        // The grids and lists are read into locals once per tick. A level loaded by the player's
        // move takes effect from the next tick, since resetFlag ends the current one.
        byte[][] cells = GameCanvas.cells;
        byte[][] leftEdges = GameCanvas.leftEdges;
        byte[][] rightEdges = GameCanvas.rightEdges;
        byte[][] downEdges = GameCanvas.downEdges;
        int[][] items = passageLinks;
        Block[] bonuses = this.bonuses;
        switch (state) {
          case 0:
            break;
          case 3:
          case 4:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
            // Before a game, the full picture is tinted once if one is loaded; during a game,
            // renderMenuBuffer dims the last view once.
            if (noGame) {
              if (!backgroundDrawn) {
                if (fullPixels != null) {
                  tintRect(64982, 176, 208, 0, 0, fullPixels, 70);
                }
                backgroundDrawn = true;
              }
            } else {
              renderMenuBuffer();
            }
            repaint();
            serviceRepaints();
            try {
              Thread.sleep(5L);
            } catch (Exception e) {
            }
            continue;
          case 5:
          case 6:
            // Counts down the delay before select may leave the time-over or win screen, then
            // falls into the plain repaint.
            countdown--;
          default:
            repaint();
            serviceRepaints();
            try {
              Thread.sleep(5L);
            } catch (Exception e) {
            }
            continue;
          case 7:
            // Push ghosts standing on the death spot off the triggered item
            for (int k = 0; k < items.length; k++) {
              int[] item = items[k];
              if (item[10] != 1) {
                continue;
              }
              // Only the first marked link is handled, and its mark is cleared. This runs on the
              // teleport's first tick, before the fade moves the player to the far end, so enemies
              // standing there are pushed aside first.
              item[10] = 0;
              for (int g = 0; g < bonuses.length; g++) {
                Block ghost = bonuses[g];
                int xCell = deathX >> 8;
                int yCell = deathY >> 8;
                if (ghost.done) {
                  continue;
                }
                if (!(ghost.area.x >> 8 == xCell && ghost.area.y >> 8 == yCell)) {
                  continue;
                }
                int itemX = item[5];
                int itemY = item[6];
                // Each case tests which side of the death tile holds the item. The
                // ghost goes to the first open neighbour, trying the tile opposite
                // the item first. It is centred with + 128 and faced along its
                // move, in eighths of a turn times 128: 0 for x + 1, 2 for y - 1,
                // 4 for x - 1, 6 for y + 1. With no open neighbour it stays put.
                if (itemX == xCell && itemY == yCell + 1) {
                  if (cells[yCell - 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell - 1) << 8) + 128;
                    ghost.setDirection(2 * 128);
                  } else if (cells[yCell][xCell + 1] == 0) {
                    ghost.area.x = ((xCell + 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(0 * 128);
                  } else if (cells[yCell][xCell - 1] == 0) {
                    ghost.area.x = ((xCell - 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(4 * 128);
                  }
                } else if (itemX == xCell && itemY == yCell - 1) {
                  if (cells[yCell + 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell + 1) << 8) + 128;
                    ghost.setDirection(6 * 128);
                  } else if (cells[yCell][xCell + 1] == 0) {
                    ghost.area.x = ((xCell + 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(0 * 128);
                  } else if (cells[yCell][xCell - 1] == 0) {
                    ghost.area.x = ((xCell - 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(4 * 128);
                  }
                } else if (itemX == xCell + 1 && itemY == yCell) {
                  if (cells[yCell][xCell - 1] == 0) {
                    ghost.area.x = ((xCell - 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(4 * 128);
                  } else if (cells[yCell + 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell + 1) << 8) + 128;
                    ghost.setDirection(6 * 128);
                  } else if (cells[yCell - 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell - 1) << 8) + 128;
                    ghost.setDirection(2 * 128);
                  }
                } else if (itemX == xCell - 1 && itemY == yCell) {
                  if (cells[yCell][xCell + 1] == 0) {
                    ghost.area.x = ((xCell + 1) << 8) + 128;
                    ghost.area.y = (yCell << 8) + 128;
                    ghost.setDirection(0 * 128);
                  } else if (cells[yCell + 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell + 1) << 8) + 128;
                    ghost.setDirection(6 * 128);
                  } else if (cells[yCell - 1][xCell] == 0) {
                    ghost.area.x = (xCell << 8) + 128;
                    ghost.area.y = ((yCell - 1) << 8) + 128;
                    ghost.setDirection(2 * 128);
                  }
                }
              }
              break;
            }
            break;
          case 8:
            return;
          case 9:
            // Counts down the intro; at 0 play starts and the intro image is dropped.
            if (delayCounter-- <= 0) {
              setState((byte) 0);
              introSprite = null;
            }
            break;
        }

        // When the timer runs out, the time-over screen starts with its 35-tick key delay, and the
        // timer bar is redrawn empty because timedOut is set.
        if (countdown2 <= 0) {
          timedOut = true;
          setState((byte) 5);
          hudDirty = true;
          timerDirty = true;
          drawHud();
          countdown = 35;
        }
        Point pos = this.playerPos;
        // The cell is marked before the move, so the minimap shows every cell the player has stood
        // in.
        visited[pos.y >> 8][pos.x >> 8] = true;
        prevPos.x = pos.x;
        prevPos.y = pos.y;
        int newHeading = this.heading;
        if (turnAroundPressed) {
          // Turning round adds 128 on each of four ticks, 512 units or half a turn, after which
          // the flag clears.
          newHeading = (newHeading + 128) % 1024;
          if (turnCounter >= 4) {
            turnAroundPressed = false;
            turnCounter = 0;
          }
          turnCounter++;
        } else if (turnLeft) {
          newHeading += turnSpeed;
        } else if (turnRight) {
          newHeading -= turnSpeed;
          if (newHeading < 0) {
            newHeading += 1024;
          }
        }
        // turnSpeed grows every tick whether or not the player turns; pressing a turn key resets
        // it to 4.
        if (turnSpeed < 64) {
          turnSpeed += 8;
        }
        int attemptedHeading = newHeading % 1024;
        short[] sines = sinTable;
        if (walkForward) {
          // Walking moves by the heading's cosine in x and minus its sine in y, each >> 10, so
          // heading 0 walks towards +x and 256 towards -y; strafing uses the heading a quarter
          // turn further on.
          pos.x += sines[256 + attemptedHeading & 0x3ff] >> 10;
          pos.y -= sines[attemptedHeading & 0x3ff] >> 10;
        } else if (walkBack) {
          pos.x -= sines[256 + attemptedHeading & 0x3ff] >> 10;
          pos.y += sines[attemptedHeading & 0x3ff] >> 10;
        }
        if (strafeLeft) {
          pos.x += sines[512 + attemptedHeading & 0x3ff] >> 10;
          pos.y -= sines[256 + attemptedHeading & 0x3ff] >> 10;
        } else if (strafeRight) {
          pos.x -= sines[512 + attemptedHeading & 0x3ff] >> 10;
          pos.y += sines[256 + attemptedHeading & 0x3ff] >> 10;
        }
        this.heading = attemptedHeading;
        // For the player the clamp may call tryMove, which can load the next level or start a
        // teleport; loading a level sets resetFlag, which ends this tick.
        clampToWalls(prevPos, pos, false);
        if (resetFlag) {
          resetFlag = false;
          continue;
        }
        Area[] sprites = this.sprites;
        int index = sprites.length;
        // This do-while reads the last element before testing, so sprites must never
        // be empty.
        do {
          index--;
          Area sprite = sprites[index];
          if (sprite.animating && sprite.active) {
            sprite.animate();
          }
        } while (index > 0);
        actionCooldown--;
        // Switching hero takes precedence over attacking in the same tick.
        if (nextHeroPressed) {
          nextHeroPressed = false;
          selectNextHero();
        } else if (attackPressed) {
          triggerAttack();
          attackPressed = false;
          heroCheck = 1;
        }
        touchObjects(prevPos, pos);
        boolean sidestepped = false;
        for (int k = 0; k < bonuses.length; k++) {
          Block bonus = bonuses[k];
          if (bonus.armed && bonus.movement.area.active) {
            bonus.movement.step();
          }
          // A finished enemy waits out respawnTimer and then respawns only when it is off the
          // player's cell and hasLineObstacle finds a wall between them; in plain sight it waits
          // another 150 ticks.
          if (bonus.done && bonus.respawnTimer-- <= 0) {
            if (!(bonus.area.x >> 8 == pos.x >> 8 && bonus.area.y >> 8 == pos.y >> 8)) {
              if (hasLineObstacle(bonus.area.x >> 8, bonus.area.y >> 8, pos.x >> 8, pos.y >> 8)) {
                bonus.respawn();
              } else {
                bonus.respawnTimer = 150;
              }
            }
          }
          if (bonus.done || !bonus.area.moving) {
            continue;
          }
          // Only the first moving enemy within 35 units undoes the player's move in a tick.
          if (!sidestepped) {
            if (bonus.area.distanceTo(pos.x, pos.y) <= 35) {
              pos.x = prevPos.x;
              pos.y = prevPos.y;
              sidestepped = true;
            }
          }
          entityFrom.x = bonus.area.x;
          entityFrom.y = bonus.area.y;
          bonus.move();
          entityTo.x = bonus.area.x;
          entityTo.y = bonus.area.y;
          // When a wall pushes the enemy's move back, it may turn: a random value of 1 keeps its
          // heading, otherwise the angle changes by (value - 1) times 256, or times 128 for kind
          // 2.
          if (clampToWalls(entityFrom, entityTo, true)) {
            bonus.area.x = entityTo.x;
            bonus.area.y = entityTo.y;
            int direction = GameMidlet.randomInt(3);
            if (direction != 1) {
              if (bonus.kind != 2) {
                bonus.setDirection(bonus.area.angle + 256 * (direction - 1));
              } else {
                bonus.setDirection(bonus.area.angle + 128 * (direction - 1));
              }
            }
          }
          // A hit costs time through adjustTimer(-5) and plays sound 1. It can happen for
          // every entity in one frame.
          if (bonus.collide(pos, entityFrom)) {
            adjustTimer(-5);
            playEffect(1);
          }
        }

        checkShotHits();
        Enemy[] doors = this.doors;
        // Use first checks links that start on the player's cell: with the link's button pressed
        // it sets the link's frame, and without it the button flashes. Then any door whose tile is
        // the player's cell is toggled.
        if (usePressed) {
          usePressed = false;
          int g = 0;
          for (g = 0; g < items.length; g++) {
            int[] item = items[g];
            boolean used = item[9] == 1;
            if (used) {
              continue;
            }
            int itemTileX = item[0];
            int itemTileY = item[1];
            if (!(pos.x >> 8 == itemTileX)) {
              continue;
            }
            if (!(pos.y >> 8 == itemTileY)) {
              continue;
            }
            int buttonIndex = item[4];
            if (buttons[buttonIndex].pressed) {
              playEffect(6);
              // Frame 1 is drawn for one tick; the end of the tick turns it into frame 2 and marks
              // the link usable.
              item[8] = 1;
              continue;
            }
            flashTimer = 15;
            blinkKey = true;
            blinkKeyIndex = item[4];
          }
          for (g = 0; g < doors.length; g++) {
            Enemy door = doors[g];
            int doorTileX = door.tileX;
            int doorTileY = door.tileY;
            if (!(pos.x >> 8 == doorTileX)) {
              continue;
            }
            if (!(pos.y >> 8 == doorTileY)) {
              continue;
            }
            playEffect(5);
            if (door.frame == 0) {
              door.frame = 1;
            } else {
              door.frame = 0;
            }
            int dgy = door.row;
            int dgx = door.col;
            // A door cell holding a wall is opened: its four grid values are saved in the door and
            // cleared. An open one is closed again, after any moving enemy inside it takes 100.
            if (cells[dgy][dgx] != 0) {
              door.savedCell = cells[dgy][dgx];
              door.savedLeft = leftEdges[dgy][dgx];
              door.savedRight = rightEdges[dgy][dgx];
              door.savedDown = downEdges[dgy][dgx];
              cells[dgy][dgx] = 0;
              leftEdges[dgy][dgx] = 0;
              rightEdges[dgy][dgx] = 0;
              downEdges[dgy][dgx] = 0;
              continue;
            }
            for (int y = 0; y < bonuses.length; y++) {
              Block ghost = bonuses[y];
              if (ghost.area.moving && ghost.area.x >> 8 == dgx && ghost.area.y >> 8 == dgy) {
                hitGhost(ghost, 100);
              }
            }

            cells[dgy][dgx] = door.savedCell;
            leftEdges[dgy][dgx] = door.savedLeft;
            rightEdges[dgy][dgx] = door.savedRight;
            downEdges[dgy][dgx] = door.savedDown;
          }
        }

        if (bonusFlash) {
          // Build brightened copies of the wall textures once
          Sprite[] spriteSet = this.textures;
          int len = spriteSet.length;
          do {
            len--;
            Sprite sp = spriteSet[len];
            if (sp != null && !sp.tinted) {
              sp.tinted = true;
              short[][] spriteFrames = sp.frames;
              int rows = spriteFrames.length;
              int width = spriteFrames[0].length;
              short[][] tintedFrames = new short[rows][width];
              do {
                rows--;
                short[] sourceRow = spriteFrames[rows];
                int cx = width;
                do {
                  cx--;
                  short pixel = sourceRow[cx];
                  if (pixel != 0) {
                    // Red and green nibbles are scaled by 17/16 and blue by 15/16, rounding down;
                    // a blue of 8 becomes 7 and a red of 8 stays 8.
                    tintedFrames[rows][cx] = (short) (0xf000 | (pixel & 0xf00) * 17 >> 4 & 0xf00
                        | (pixel & 0xf0) * 17 >> 4 & 0xf0 | (pixel & 0xf) * 15 >> 4 & 0xf);
                  } else {
                    tintedFrames[rows][cx] = 0;
                  }
                } while (cx > 0);
              } while (rows > 0);
              sp.lightFrames = tintedFrames;
            }
          } while (len > 0);
        }
        short[] pixels = frameBuffer;
        // Cast one ray per screen column
        for (int x = 0; x < 176; x++) {
          int outX = pos.x;
          int outY = pos.y;
          // Column 88 looks along the heading, and the 176 columns span 176 units, about 62
          // degrees. cosVal and sinVal are the ray's x and y steps, with the sine negated as in
          // the walking code, and a zero becomes 1 so the divisions below never divide by zero.
          int cosVal = sines[344 + this.heading - x & 0x3ff] >> 8;
          if (cosVal == 0) {
            cosVal = 1;
          }
          int sinVal = -sines[this.heading + 88 - x & 0x3ff] >> 8;
          if (sinVal == 0) {
            sinVal = 1;
          }
          int tileY;
          int tileX;
          byte tileId;
          int edge;
          int texturePos;
          // Each quadrant walks the grid: xMove and yMove are the ray lengths, scaled by 2^14, to
          // the next vertical and horizontal grid line, and the nearer line is crossed. The grid
          // tested depends on which face the ray enters, and tileX or tileY start one past the
          // current cell on the side the ray moves towards, which is why some lookups subtract 1.
          if (cosVal > 0) {
            if (sinVal > 0) {
              int stepX = (outX & ~0xff) + 256;
              int stepY = (outY & ~0xff) + 256;
              tileY = stepY >> 8;
              tileX = stepX >> 8;
              while (true) {
                int xMove = (stepX - outX << 14) / cosVal;
                int yMove = (stepY - outY << 14) / sinVal;
                if (xMove < yMove) {
                  outX = stepX;
                  outY += xMove * sinVal >> 14;
                  if ((tileId = cells[tileY - 1][tileX]) != 0) {
                    edge = 0;
                    tileY--;
                    texturePos = outY;
                    break;
                  }
                  stepX += 256;
                  tileX = stepX >> 8;
                } else {
                  outY = stepY;
                  outX += yMove * cosVal >> 14;
                  if ((tileId = leftEdges[tileY][tileX - 1]) != 0) {
                    edge = 1;
                    tileX--;
                    texturePos = -outX;
                    break;
                  }
                  stepY += 256;
                  tileY = stepY >> 8;
                }
              }
            } else {
              int stepX = (outX & ~0xff) + 256;
              int stepY = outY & ~0xff;
              tileY = stepY >> 8;
              tileX = stepX >> 8;
              while (true) {
                int xMove = (stepX - outX << 14) / cosVal;
                int yMove = (stepY - outY << 14) / sinVal;
                if (xMove < yMove) {
                  outX = stepX;
                  outY += xMove * sinVal >> 14;
                  if ((tileId = cells[tileY][tileX]) != 0) {
                    edge = 0;
                    texturePos = outY;
                    break;
                  }
                  stepX += 256;
                  tileX = stepX >> 8;
                } else {
                  outY = stepY;
                  outX += yMove * cosVal >> 14;
                  if ((tileId = rightEdges[tileY - 1][tileX - 1]) != 0) {
                    edge = 2;
                    tileX--;
                    tileY--;
                    texturePos = outX;
                    break;
                  }
                  stepY -= 256;
                  tileY = stepY >> 8;
                }
              }
            }
          } else if (sinVal > 0) {
            int stepX = outX & ~0xff;
            int stepY = (outY & ~0xff) + 256;
            tileX = stepX >> 8;
            tileY = stepY >> 8;
            while (true) {
              int xMove = (stepX - outX << 14) / cosVal;
              int yMove = (stepY - outY << 14) / sinVal;
              if (xMove < yMove) {
                outX = stepX;
                outY += xMove * sinVal >> 14;
                if ((tileId = downEdges[tileY - 1][tileX - 1]) != 0) {
                  edge = 3;
                  tileX--;
                  tileY--;
                  texturePos = -outY;
                  break;
                }
                stepX -= 256;
                tileX = stepX >> 8;
              } else {
                outY = stepY;
                outX += yMove * cosVal >> 14;
                if ((tileId = leftEdges[tileY][tileX]) != 0) {
                  edge = 1;
                  texturePos = -outX;
                  break;
                }
                stepY += 256;
                tileY = stepY >> 8;
              }
            }
          } else {
            int stepX = outX & ~0xff;
            int stepY = outY & ~0xff;
            tileX = stepX >> 8;
            tileY = stepY >> 8;
            while (true) {
              int xMove = (stepX - outX << 14) / cosVal;
              int yMove = (stepY - outY << 14) / sinVal;
              if (xMove < yMove) {
                outX = stepX;
                outY += xMove * sinVal >> 14;
                if ((tileId = downEdges[tileY][tileX - 1]) != 0) {
                  edge = 3;
                  tileX--;
                  texturePos = -outY;
                  break;
                }
                stepX -= 256;
                tileX = stepX >> 8;
              } else {
                outY = stepY;
                outX += yMove * cosVal >> 14;
                if ((tileId = rightEdges[tileY - 1][tileX]) != 0) {
                  edge = 2;
                  tileY--;
                  texturePos = outX;
                  break;
                }
                stepY -= 256;
                tileY = stepY >> 8;
              }
            }
          }
          int dx = outX - pos.x;
          int dy = outY - pos.y;
          // Corrected for fish-eye distortion
          int distance = integerSqrt((long) dx * dx + (long) dy * dy) * sines[168 + x & 0x3ff] >> 15;
          if (x == 88) {
            centerDepth = distance;
          }
          // Every 64 units of distance darkens by one step out of 16. A wall at 640 units is at
          // step 10 less brightnessOffset, and at step 16 or more only the background is drawn.
          int shade = (distance >> 6) - brightnessOffset;
          if (bonusFlash) {
            // In bonus mode columns near the centre are lit more: the bonus is 22 +
            // flicker at column 88 and falls to 0 at column 0. Only a brighter
            // result is kept.
            int lit = shade - flicker - (11 - (Math.abs(x - 88) >> 3) << 1);
            if (lit < shade) {
              shade = lit;
            }
          }
          int depth;
          // Half the wall height is 20960 / distance >> 1. At one cell, 256 units, that is 40, so
          // the column spans rows 25 to 105 around row 65. colDist stores distance >> 4 for sprite
          // occlusion, or 127 beyond 2032.
          if (distance > 2032) {
            colDist[x] = Byte.MAX_VALUE;
            depth = 20960 / distance >> 1;
          } else {
            colDist[x] = (byte) (distance >> 4);
            depth = 20960 / (distance + 1) >> 1;
          }

          if (shade < 16) {
            if (shade < 0) {
              shade = 0;
            }
            int start = 65 - depth;
            int stop = 65 + depth;
            int fixedCur = 0;
            // fixedCur walks the 32 texture rows in 8.8 fixed point. fStep spreads 32 << 8 over
            // the column height, and rows cut off above the screen advance it before drawing
            // starts.
            int fStep = 8192 / (stop - start);
            if (start < 0) {
              fixedCur += fStep * -start;
              start = 0;
            }
            if (stop > 131) {
              stop = 131;
            }
            int colHeight = stop - start;
            int offset = start * 176 + x;
            // The background goes in first when the wall leaves rows free or is the see-through
            // tile 6.
            if (colHeight < 131 || tileId == 6) {
              copyBackgroundColumn(pixels, x);
            }
            int frameOffset = 0;
            // Doors (tile 1) and passages (tile 6) take the frame of the door or link on this cell
            // and face; tiles with id 10 + extraSlots or more take their animation frame.
            switch (tileId) {
              case 1:
                {
                  int n = doors.length;
                  if (n > 0) {
                    do {
                      n--;
                      Enemy door = doors[n];
                      if (door.wallX == tileX && door.wallY == tileY && door.side == edge) {
                        frameOffset = door.frame;
                        break;
                      }
                    } while (n > 0);
                  }
                  break;
                }
              case 6:
                {
                  int n = items.length;
                  if (n > 0) {
                    do {
                      n--;
                      int[] item = items[n];
                      if (item[5] == tileX && item[6] == tileY && item[7] == edge) {
                        frameOffset = item[8];
                        break;
                      }
                    } while (n > 0);
                  }
                  break;
                }
              default:
                {
                  int animIndex;
                  if ((animIndex = tileId - 1 - (9 + extraSlots)) >= 0) {
                    frameOffset = animFrames[animIndex];
                  }
                  break;
                }
            }
            // textureColumn runs 0 to 31: the position along the wall within its cell, divided by
            // 8.
            int textureColumn = (texturePos & 0xff) >> 3;
            // Tile ids are 1-based, and frameOffset selects a later sprite for door,
            // item or animated-tile frames. So textures must hold an entry for
            // every id plus its highest frame.
            Sprite texture = this.textures[tileId + frameOffset - 1];
            short[] textureData;
            if (bonusFlash) {
              textureData = texture.lightFrames[0];
            } else {
              textureData = texture.frames[0];
            }
            if (tileId == 3) {
              // Scrolling texture
              // frameCounter runs 0, 2, … 30. Shifting it by 5 moves whole texture
              // rows, so this texture scrolls two rows per frame. The & 1023 wraps
              // within the 32 x 32 lookup.
              int column = textureColumn - (this.frameCounter << 5);
              int mx = 1023;
              int my = 16 - shade;
              do {
                short color = textureData[texture.indices[(fixedCur >> 8 << 5) + column & mx]];
                pixels[offset] = (short) (0xf000 | (color & 0xf0f) * my / 16 & 0xf0f
                    | (color & 0xf0) * my / 16 & 0xf0);
                offset += 176;
                fixedCur += fStep;
              } while (--colHeight > 0);
            } else if (tileId == 6) {
              // Transparent texture
              int brightness = 16 - shade;
              do {
                short color = textureData[texture.indices[(fixedCur >> 8 << 5) + textureColumn]];
                if (color != 0) {
                  pixels[offset] = (short) (0xf000 | (color & 0xf0f) * brightness / 16 & 0xf0f
                      | (color & 0xf0) * brightness / 16 & 0xf0);
                }
                offset += 176;
                fixedCur += fStep;
              } while (--colHeight > 0);
            } else {
              int brightness = 16 - shade;
              do {
                // fixedCur >> 3 & 0xffe0 equals the texture row times 32, so the index is row * 32
                // + column.
                short color = textureData[texture.indices[fixedCur >> 3 & 0xffe0 | textureColumn]];
                // Red and blue are scaled together through the 0xf0f mask and green on its own; at
                // brightness 8 a 0xf0f part becomes 0x707.
                pixels[offset] = (short) (0xf000 | (color & 0xf0f) * brightness / 16 & 0xf0f
                    | (color & 0xf0) * brightness / 16 & 0xf0);
                offset += 176;
                fixedCur += fStep;
              } while (--colHeight > 0);
            }
          } else {
            copyBackgroundColumn(pixels, x);
          }
        }
        this.frameCounter = this.frameCounter + 2 & 0x1f;
        // Sprites are drawn over the walls, then the hero over every sprite.
        renderSprites(colDist, pixels, sprites);
        drawPlayer(pixels);
        // One tick after an attack, the hero frame is reset unless it is still visible. A hero
        // other than 0 that has no health left hands over to hero 2, else hero 1, taking the first
        // that is available with health, else hero 0.
        if (heroCheck != 0) {
          Player2 hero = this.lanes[this.activeIndex];
          if (!hero.stillVisible) {
            hero.body.setFrame(0);
          }
          if (this.activeIndex != 0) {
            int nextHero = this.activeIndex;
            if (player.healthPoints <= 0) {
              if (this.lanes[2].available && this.lanes[2].healthPoints > 0) {
                nextHero = 2;
              } else if (this.lanes[1].available && this.lanes[1].healthPoints > 0) {
                nextHero = 1;
              } else {
                nextHero = 0;
              }
            }
            if (nextHero != this.activeIndex) {
              selectHero(nextHero);
            }
          }
          heroCheck = 0;
        }
        updateTimerDisplay(false);
        drawHud();
        int len = animFrames.length;
        for (int i = 0; i < len; i++) {
          animFrames[i] = (animFrames[i] + 1) % animPeriods[i];
        }
        // Links drawn with frame 1 become frame 2 and usable; tryMove clears both marks on every
        // usable link when one is taken.
        for (int i = 0; i < items.length; i++) {
          int[] item = items[i];
          if (item[8] == 1) {
            item[8] = 2;
            item[9] = 1;
          }
        }
        // For a pixel with all alpha bits set, red comes out between 12 and 15 (red 0 gives 12,
        // red 4 gives 13), while green and blue stay.
        if (damageFlash) {
          damageFlash = false;
          this.fadeLevel = 16;
          len = pixels.length;
          do {
            len--;
            short pixel = pixels[len];
            pixels[len] = (short) (0xf000 | (pixel & 0x3e00) >> 2 & 0xf00 | pixel & 0xff);
          } while (len > 0);
        } else if (hitFlash) {
          hitFlash = false;
          len = pixels.length;
          do {
            len--;
            short pixel = pixels[len];

            // Each channel is doubled and capped at 15: red 5 becomes 10 and red 9 becomes 15.
            int r = (pixel & 0xf00) << 1;
            int g = (pixel & 0xf0) << 1;
            int b = (pixel & 0xf) << 1;
            if (r > 0xf00) {
              r = 0xf00;
            }
            if (g > 0xf0) {
              g = 0xf0;
            }
            if (b > 0xf) {
              b = 0xf;
            }
            pixels[len] = (short) (0xf000 | r | g | b);
          } while (len > 0);
        } else if (this.fadeLevel != 16) {
          // The fade moves 8 per tick, for example 8, 0, 8, 16. At 0 a pending teleport moves the
          // player, and reaching 16 again returns state 7 to play.
          if (fadingIn) {
            this.fadeLevel += 8;
            if (this.fadeLevel >= 16) {
              this.fadeLevel = 16;
              fadingIn = false;
              if (state == 7) {
                state = 0;
              }
            }
          } else {
            this.fadeLevel -= 8;
          }
          if (this.fadeLevel <= 0) {
            this.fadeLevel = 0;
            if (state == 7) {
              pos.x = deathX;
              pos.y = deathY;
            }
            fadingIn = true;
          }
          int level = this.fadeLevel;
          if (level >= 16) {
            level = 15;
          }

          len = pixels.length;
          do {
            len--;
            short pixel = pixels[len];
            pixels[len] = (short) (0xf000 | (pixel & 0xf0f) * level >> 4 & 0xf0f | (pixel & 0xf0) * level >> 4 & 0xf0);
          } while (len > 0);
        }

        if (flashTimer != -1) {
          if (flashTimer == 0) {
            flashTimer = -1;
            blinkKey = false;
            showFlash = false;
          } else {
            // From 15 the overlay draws on 15 and 14, skips 13 and 12, and so on.
            if (flashTimer % 4 >= 2) {
              if (blinkKey) {
                drawSpriteMasked(buttons[blinkKeyIndex].area.getSprite(), 82, 55, 176, pixels);
                drawSpriteMasked(sparkleSprite, 82, 55, 176, pixels);
              } else if (showFlash) {
                drawSpriteMasked(exitItemSprite, 82, 55, 176, pixels);
                drawSpriteMasked(sparkleSprite, 82, 55, 176, pixels);
              }
            }
            flashTimer--;
          }
        }

        if (hudDirty2) {
          drawMinimap();
        }
        // Corners are drawn after fades and flashes, so they are never shaded.
        drawCorners(pixels);
        // The index wraps at 256, so randomBytes needs at least 256 entries.
        flickerIndex = flickerIndex + 1 & 0xff;
        flicker = randomBytes[flickerIndex];
        repaint();
        serviceRepaints();

        try {
          Thread.sleep(4L);
        } catch (Exception e) {
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  // Draws the minimap: border, explored cells with their neighbours and the player's marker.
  private void drawMinimap() {
    // Skipped while a flash overlay is shown. Cells are 3 pixels wide and centred on (88, 65), so
    // a 20 by 15 maze starts at (58, 43). Four strips frame it, the inside is tinted, each visited
    // cell and its eight neighbours are drawn, and the player's cell gets a marker with a small
    // bar chosen by heading.
    if (flashTimer != -1) {
      return;
    }
    int tileSize = 3;
    int cols = cells[0].length;
    int rows = cells.length;
    int originX = CX - cols * tileSize / 2;
    int originY = 65 - rows * tileSize / 2;
    tintRect(
        63536,
        tileSize * cols + tileSize * 2,
        tileSize,
        originX - tileSize,
        originY - tileSize,
        frameBuffer,
        60
    );
    tintRect(
        63536,
        tileSize * cols + tileSize * 2,
        tileSize,
        originX - tileSize,
        originY + tileSize * rows,
        frameBuffer,
        60
    );
    tintRect(
        63536,
        tileSize,
        tileSize * rows,
        originX - tileSize,
        originY,
        frameBuffer,
        60
    );
    tintRect(
        63536,
        tileSize,
        tileSize * rows,
        originX + tileSize * cols,
        originY,
        frameBuffer,
        60
    );
    tintRect(
        64982,
        tileSize * cols,
        tileSize * rows,
        originX,
        originY,
        frameBuffer,
        60
    );
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        if (!visited[row][col]) {
          continue;
        }
        drawTile(col, row, originX, originY, tileSize);
        if (col > 0 && row > 0) {
          drawTile(col - 1, row - 1, originX, originY, tileSize);
        }
        if (col > 0) {
          drawTile(col - 1, row, originX, originY, tileSize);
        }
        if (col > 0 && row + 1 < rows) {
          drawTile(col - 1, row + 1, originX, originY, tileSize);
        }
        if (col + 1 < cols && row > 0) {
          drawTile(col + 1, row - 1, originX, originY, tileSize);
        }
        if (col + 1 < cols) {
          drawTile(col + 1, row, originX, originY, tileSize);
        }
        if (col + 1 < cols && row + 1 < rows) {
          drawTile(col + 1, row + 1, originX, originY, tileSize);
        }
        if (row > 0) {
          drawTile(col, row - 1, originX, originY, tileSize);
        }
        if (row + 1 < rows) {
          drawTile(col, row + 1, originX, originY, tileSize);
        }
      }
    }

    int pixelX = (playerPos.x >> 8) * tileSize + originX;
    int pixelY = (playerPos.y >> 8) * tileSize + originY;
    tintRect(65280, tileSize, tileSize, pixelX, pixelY, frameBuffer, 60);
    if (heading >= 128 && heading <= 896) {
      if (heading > 640 && heading <= 896) {
        tintRect(61450, 1, 3, pixelX + 1, pixelY + 1, frameBuffer, 100);
      } else if (heading > 384 && heading <= 640) {
        tintRect(61450, 3, 1, pixelX - 1, pixelY + 1, frameBuffer, 100);
      } else {
        tintRect(61450, 1, 3, pixelX + 1, pixelY - 1, frameBuffer, 100);
      }
    } else {
      tintRect(61450, 3, 1, pixelX + 1, pixelY + 1, frameBuffer, 100);
    }
  }

  /**
   * Only the base grid is shown: open cells and wall cells get two different tints at 60 percent.
   */
  private void drawTile(int col, int row, int originX, int originY,
             int tileSize) {
    if (cells[row][col] == 0) {
      tintRect(
          65535,
          tileSize,
          tileSize,
          originX + col * tileSize,
          originY + row * tileSize,
          frameBuffer,
          60
      );
    } else {
      tintRect(
          61440,
          tileSize,
          tileSize,
          originX + col * tileSize,
          originY + row * tileSize,
          frameBuffer,
          60
      );
    }
  }

  private void showLevelStart() {
    // Level 1, and each level for which isEveryFifth(currentIndex - 1) holds, opens with its
    // story. Any other level shows its intro at once, and noGame is cleared.
    if (currentIndex != 1 && !isEveryFifth(currentIndex - 1)) {
      setState(STATE_LEVEL_INTRO);
      noGame = false;
    } else {
      setState((byte) STATE_STORY);
    }
  }

  /**
   * Stops any playing sound; then 0 becomes 1, and 1 or 2 become 0.
   */
  private void toggleSound() {
    stopSounds();
    frame++;
    if (frame > 2) {
      frame = 0;
    }
    if (frame == 2) {
      frame = 0;
    }
  }

  private void cycleDifficulty() {
    // Cycles 1, 2, 0, 1. Elsewhere, difficulty 0 gives more ammo and difficulty 2 less.
    infoLabelSource++;
    if (infoLabelSource > 2) {
      infoLabelSource = 0;
    }
  }

  /**
   * Draws the five corner images at fixed positions of a 176-wide buffer, skipping their 0 pixels.
   */
  private void drawCorners(short[] pixels) {
    blitMasked(this.spriteBack, 15, 12, 0, 0, 176, pixels);
    blitMasked(this.spriteSide, 20, 12, 0, 119, 176, pixels);
    blitMasked(this.spriteTop, 14, 12, 162, 0, 176, pixels);
    blitMasked(this.spriteBottom, 21, 14, 155, 117, 176, pixels);
    blitMasked(this.spriteFront, 13, 7, 80, 0, 176, pixels);
  }

  /**
   * Reacts to the player touching a cell face. dir picks the grid, using the raycaster's face
   * numbers, and nextRow and nextCol are the player's cell beyond that face. Returning false stops
   * clampToWalls, which happens when a level loads or a teleport begins. Tile 3 adds 10 to the
   * timer on every call, tile 5 is the exit and tile 6 a passage.
   */
  private boolean tryMove(int row, int col, int dir) {
    int nextCol;
    int nextRow;
    byte wall;
    switch (dir) {
      case 0:
        wall = cells[row][col];
        nextRow = row;
        nextCol = col - 1;
        break;
      case 1:
        wall = leftEdges[row][col];
        nextRow = row - 1;
        nextCol = col;
        break;
      case 2:
        wall = rightEdges[row][col];
        nextRow = row + 1;
        nextCol = col;
        break;
      case 3:
        wall = downEdges[row][col];
        nextRow = row;
        nextCol = col + 1;
        break;
      default:
        return true;
    }
    switch (wall) {

      case 3:
        adjustTimer(10);
        return true;
      case 5:
        try {
          // The exit opens at once except on levels where isEveryFifth holds (4, 9, 14 and so on),
          // which need the exit item; without it the item flashes.
          if (!isEveryFifth(currentIndex)) {
            loadLevel(currentIndex + 1);
            return false;
          } else {
            if (hasExitFlag) {
              loadLevel(currentIndex + 1);
              return false;
            } else {
              flashTimer = 15;
              this.showFlash = true;
              return true;
            }
          }
        } catch (Throwable ex) {
          // If the next level cannot be loaded, the enemies are dropped and the game exits.
          bonuses = null;
          System.gc();
          exitGame();
          return false;
        }
      case 6:
        int[][] entries = passageLinks;
        for (int i = 0; i < entries.length; i++) {
          int[] entry = entries[i];
          // A link is taken only if it is usable and starts on the player's cell. Taking it clears
          // every usable link's marks, sets its teleport mark and starts the fade towards its far
          // cell.
          boolean enabled = entry[9] == 1;
          if (!enabled || nextCol != entry[0] || nextRow != entry[1]) {
            continue;
          }
          for (int j = 0; j < entries.length; j++) {
            int[] other = entries[j];
            if (other[9] == 1) {
              other[9] = 0;
              other[8] = 0;
            }
          }
          entry[10] = 1;
          beginTeleport(entry[2] * 256 + 128, entry[3] * 256 + 128);
          return false;
        }
        return true;
      default:
        return true;
    }
  }


  /**
   * Setting fadeLevel below 16 starts run's fade branch; the target waits in deathX and deathY
   * until the fade reaches 0.
   */
  private void beginTeleport(int x, int y) {
    fadeLevel -= 8;
    deathX = x;
    deathY = y;

    state = 7;
  }


  /**
   * Handles contact between the player and the level's objects within 35 units, or 40 for pellets.
   * Solid objects undo the move by copying saved back into pos, pickups are switched off and
   * applied, and each ranged hero's active shot also looks for a target.
   */
  private void touchObjects(Point saved, Point pos) {
    for (int i = 0; i < blocks.length; i++) {
      Item item = blocks[i];
      if (!item.area.active || !item.released || item.collected) {
        continue;
      }
      int distance = item.area.distanceTo(pos.x, pos.y);
      if (distance < 35) {
        pos.x = saved.x;
        pos.y = saved.y;
      }
    }
    for (int i = 0; i < gates.length; i++) {
      Item gate = gates[i];
      if (!gate.area.active) {
        continue;
      }
      int distance = gate.area.distanceTo(pos.x, pos.y);
      if (distance >= 35) {
        continue;
      }
      // Bonus gates are used up on touch; other gates are solid.
      if (gate.bonus) {
        gate.area.active = false;
        applyBonus(gate.bonusType);
        playEffect(9);
      } else {
        pos.x = saved.x;
        pos.y = saved.y;
      }
    }
    for (int i = 0; i < buttons.length; i++) {
      Item button = buttons[i];
      if (!button.area.active) {
        continue;
      }
      int distance = button.area.distanceTo(pos.x, pos.y);
      if (distance >= 35) {
        continue;
      }
      // A touched button stays pressed, leaves the view and appears in the bottom bar.
      button.pressed = true;
      button.area.active = false;
      button.area.depth = 0;
      dirty = true;
      itemsDirty = true;
      playEffect(9);
    }
    for (int i = 0; i < lanes.length; i++) {
      Player2 lane = lanes[i];
      if (lane.head.area.active) {
        int distance = lane.head.area.distanceTo(pos.x, pos.y);
        if (distance < 35) {
          lane.available = true;
          lane.head.area.active = false;
          // Ammo 20 becomes 15 at difficulty 2 and 25 at difficulty 0. Finding a lane
          // also makes it the active player.
          int ammo = 20;
          if (infoLabelSource == 2) {
            ammo -= 5;
          } else if (infoLabelSource == 0) {
            ammo += 5;
          }

          lane.addAmmo(ammo);
          activeIndex = i;
          player = lanes[activeIndex];
          playEffect(9);
          dirty = true;
          weaponDirty = true;

          ammoDirty = true;
        }
      }
      for (int j = 0; j < lane.segmentCount; j++) {
        Item pellet = lane.segments[j];
        if (!pellet.area.active) {
          continue;
        }
        int distance = pellet.area.distanceTo(pos.x, pos.y);
        if (distance >= 40) {
          continue;
        }
        // Pellet ammo 10 becomes 5 at difficulty 2 and 15 at difficulty 0.
        int ammo = 10;
        if (infoLabelSource == 2) {
          ammo -= 5;
        } else if (infoLabelSource == 0) {
          ammo += 5;
        }

        lane.addAmmo(ammo);
        // Picking up a pellet of a found hero other than the current one switches to that hero.
        if (activeIndex != i && lanes[i].available) {
          selectHero(i);
        }

        pellet.area.active = false;
        dirty = true;
        ammoDirty = true;
        playEffect(9);
      }
      // A ranged hero's active shot checks for a target before it moves on.
      if (lane.ranged && lane.movement.area.active) {
        this.strikeNearest(lane, pos);
        lane.movement.step();
      }
    }
  }


  /**
   * Kind 1 turns on bonusFlash and lets action 10 toggle it, 2 gives 10 ammo to every found hero,
   * 3 adds 50 to the timer through adjustTimer, and 4 gives the exit item.
   */
  private void applyBonus(int kind) {
    switch (kind) {
      case 1:
        hasBonusItem = true;
        bonusFlash = true;
        bonusDirty = true;
        dirty = true;
        break;
      case 2:
        for (int i = 0; i < lanes.length; i++) {
          if (lanes[i].available) {
            lanes[i].addAmmo(10);
            dirty = true;
            ammoDirty = true;
          }
        }
        break;
      case 3:
        adjustTimer(50);
        break;
      case 4:
        hasExitFlag = true;
        exitItemDirty = true;
        dirty = true;
        break;
    }
  }


  /**
   * Costs the timer 5 for each moving enemy shot whose path passes within 35 units of the player
   * while the player lies between its start and end along an axis it moves on.
   */
  private void checkShotHits() {
    Point pos = playerPos;
    int px = pos.x;
    int py = pos.y;
    for (int i = 0; i < bonuses.length; i++) {
      if (!bonuses[i].armed) {
        continue;
      }
      Movement movement = bonuses[i].movement;
      if (!movement.moving || !movement.area.active) {
        continue;
      }
      Area area = movement.area;
      int endX = area.x + movement.dx;
      int endY = area.y + movement.dy;
      int distance = distanceToSegment(area.x, area.y, endX, endY, px, py);
      if (distance >= 35) {
        continue;
      }

      if (movement.dx > 0 && px > area.x && px < endX
          || movement.dx < 0 && px < area.x && px > endX
          || movement.dy > 0 && py > area.y && py < endY
          || movement.dy < 0 && py < area.y && py > endY) {
        adjustTimer(-5);
      }
    }
  }


  /**
   * Finds what a hero's moving shot hits. Among active enemies and blocks within 35 units of its
   * path, the smallest depth wins, and it must be below centerDepth >> 4, nearer than the centre
   * wall. Shots of heroes that are not scared accept targets on either side but stop when the
   * target is beyond reach; the others need the target ahead of the shot.
   */
  private void strikeNearest(Player2 lane, Point pos) {
    Movement movement = lane.movement;
    if (!movement.moving || !movement.area.active) {
      return;
    }
    boolean ignoreDirection = !lane.scared;
    Area area = movement.area;
    int endX = area.x + movement.dx;
    int endY = area.y + movement.dy;
    Block bestBonus = null;
    Item bestItem = null;
    // Larger than any byte depth, so the first candidate always replaces it.
    int bestCost = 1048575;
    Block[] bonuses = this.bonuses;
    for (int i = 0; i < bonuses.length; i++) {
      Block target = bonuses[i];
      Area targetArea = target.area;
      if (!targetArea.active || target.done) {
        continue;
      }
      int distance = distanceToSegment(area.x, area.y, endX, endY, targetArea.x, targetArea.y);
      if (distance >= 35) {
        continue;
      }
      if (ignoreDirection
          || movement.dx > 0 && targetArea.x > area.x && targetArea.x < endX
          || movement.dx < 0 && targetArea.x < area.x && targetArea.x > endX
          || movement.dy > 0 && targetArea.y > area.y && targetArea.y < endY
          || movement.dy < 0 && targetArea.y < area.y && targetArea.y > endY) {
        if (target.area.depth != -1 && target.area.depth < bestCost) {
          bestCost = target.area.depth;
          bestBonus = target;
          bestItem = null;
        }
      }
    }
    for (int i = 0; i < blocks.length; i++) {
      Item item = blocks[i];
      Area itemArea = item.area;
      if (!itemArea.active || item.collected) {
        continue;
      }
      int distance = distanceToSegment(area.x, area.y, endX, endY, itemArea.x, itemArea.y);
      if (distance >= 35) {
        continue;
      }
      if (ignoreDirection
          || movement.dx > 0 && itemArea.x > area.x && itemArea.x < endX
          || movement.dx < 0 && itemArea.x < area.x && itemArea.x > endX
          || movement.dy > 0 && itemArea.y > area.y && itemArea.y < endY
          || movement.dy < 0 && itemArea.y < area.y && itemArea.y > endY) {
        if (item.area.depth != -1 && item.area.depth < bestCost) {
          bestCost = item.area.depth;
          bestItem = item;
          bestBonus = null;
        }
      }
    }
    // A block wins only if strictly nearer than every enemy found, because blocks are scanned
    // second and replace only on a smaller depth.
    if (bestItem != null && bestCost < centerDepth >> 4) {
      if (ignoreDirection && bestItem.area.distanceTo(pos.x, pos.y) >= movement.reach) {
        movement.stop();
        return;
      }
      bestItem.launch(lane.power);
      hitFlash = true;
      area.active = false;
      movement.moving = false;
      lane.finishMove();
      // Chain reaction. Blocks within one cell (256) of the struck item take 10. Uncollected
      // items within 270 are launched with power 10, and each hits blocks within 300 of it
      // for 20.
      for (int i = 0; i < bonuses.length; i++) {
        Block target = bonuses[i];
        if (target.done) {
          continue;
        }
        int distance = bestItem.area.distanceTo(target.area.x, target.area.y);
        if (distance < 256) {
          hitGhost(target, 10);
        }
      }
      for (int i = 0; i < blocks.length; i++) {
        Item item = blocks[i];
        if (item.collected) {
          continue;
        }
        int distance = bestItem.area.distanceTo(item.area.x, item.area.y);
        if (distance >= 270) {
          continue;
        }
        item.launch(10);
        for (int j = 0; j < bonuses.length; j++) {
          Block target = bonuses[j];
          distance = item.area.distanceTo(target.area.x, target.area.y);
          if (distance < 300) {
            hitGhost(target, 20);
          }
        }
      }
      // If the struck item lies within one cell of the player, hitFlash is cleared and the
      // timer loses 30 at difficulty 0 and 40 otherwise.
      if (bestItem.area.distanceTo(playerPos.x, playerPos.y) < 256) {
        hitFlash = false;
        int penalty = -30;
        if (infoLabelSource != 0) {
          penalty = -40;
        }
        adjustTimer(penalty);
        return;
      }
      return;
    }
    if (bestBonus != null && bestCost < centerDepth >> 4) {
      if (ignoreDirection && bestBonus.area.distanceTo(pos.x, pos.y) >= movement.reach) {
        movement.stop();
        return;
      }
      hitGhost(bestBonus, lane.power);
      area.active = false;
      movement.moving = false;
      lane.finishMove();
      return;
    }
    if (ignoreDirection) {
      movement.stop();
    }
  }


  /**
  * Kinds 0, 1 and 3 only play a sound, and kind 2 follows the lane sequence. Every kind that
  * gets past the switch is marked moved, phase 2 and claimed, then hit for damage.
  */
  private void hitGhost(Block ghost, int damage) {
    switch (ghost.kind) {
      case 0:
        playEffect(2);
        break;
      case 1:
        playEffect(3);
        break;
      case 2:
        // These must be hit from the lanes in the order given by sequence; a wrong lane resets it.
        if (scoreValue >= sequence.length - 1) {
          // On the last slot (index 7) a match deals 127 and reopens the exit. scoreValue
          // stays at 7, so each further correct hit repeats this.
          if (activeIndex == sequence[scoreValue]) {
            playEffect(4);
            damage = 127;
            setExitTile((byte) 5);
            break;
          }
          scoreValue = 0;
          for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i].kind == 2) {
              bonuses[i].current = bonuses[i].initial;
            }
          }
          return;
        }
        if (activeIndex == sequence[scoreValue]) {
          damage = 1;
          playEffect(4);
          scoreValue++;
          break;
        }
        scoreValue = 0;
        for (int i = 0; i < bonuses.length; i++) {
          if (bonuses[i].kind == 2) {
            bonuses[i].current = bonuses[i].initial;
          }
        }
        return;
      case 3:
        playEffect(4);
        break;
      default:
        break;
    }
    ghost.moved = true;
    ghost.phase = 2;
    ghost.area.claimed = true;
    hitFlash = true;
    // Single points, as used by the sequence, are never scaled. Larger values gain one at
    // difficulty 0 and lose one at difficulty 2, so 10 becomes 11 or 9.
    if (damage > 1) {
      switch (infoLabelSource) {
        case 0:
          damage++;
          break;
        case 2:
          damage--;
          break;
      }
    }
    ghost.hit(damage);
  }


  // Distance from (px, py) to its projection on the line through (x1, y1) and (x2, y2).
  private int distanceToSegment(int x1, int y1, int x2, int y2, int px, int py) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int dot = (px - x1) * dx + (py - y1) * dy;
    int length = integerSqrt((long) (dx * dx + dy * dy));
    int lengthSq = length * length;
    if (lengthSq == 0) {
      lengthSq = 1;
    }
    // From (0, 0) to (10, 0) with the point at (5, 3): dot 50, lengthSq 100, projection (5, 0),
    // result 3.
    int projX = x1 + dot * dx / lengthSq;
    int projY = y1 + dot * dy / lengthSq;
    return integerSqrt((long) ((px - projX) * (px - projX) + (py - projY) * (py - projY)));
  }


  // Pushes "to" out of neighbouring wall cells; returns whether it was moved.
  private boolean clampToWalls(Point from, Point to, boolean probe) {
    boolean adjust = false;
    boolean adjustY = false;
    if (from.x == to.x && from.y == to.y) {
      return false;
    }
    int margin;
    // Moving enemies, probed with true, keep 80 units from walls and the player 60; only the
    // player's moves call tryMove.
    if (probe) {
      margin = 80;
    } else {
      margin = 60;
    }
    int cellX = to.x >> 8;
    int cellY = to.y >> 8;
    byte[][] grid = cells;

    // The up and down neighbours are tested first; a move inside the margin is pushed back to the
    // margin, and at most one vertical correction is made.
    boolean upWall = grid[cellY - 1][cellX] != 0;
    int upDist = to.y - (cellY << 8);
    if (upWall && !adjustY && upDist < margin) {
      if (!probe && !tryMove(cellY - 1, cellX, 2)) return false;
      to.y = (cellY << 8) + margin;
      adjustY = true;
    }

    boolean downWall = grid[cellY + 1][cellX] != 0;
    int downDist = ((cellY + 1) << 8) - to.y;
    if (downWall && !adjustY && downDist < margin) {
      if (!probe && !tryMove(cellY + 1, cellX, 1)) return false;
      to.y = ((cellY + 1) << 8) - margin;
      adjustY = true;
    }

    boolean leftWall = grid[cellY][cellX - 1] != 0;
    int leftDist = to.x - (cellX << 8);
    if (leftWall && !adjust && leftDist < margin) {
      if (!probe && !tryMove(cellY, cellX - 1, 3)) return false;
      to.x = (cellX << 8) + margin;
      adjust = true;
    }

    boolean rightWall = grid[cellY][cellX + 1] != 0;
    int rightDist = ((cellX + 1) << 8) - to.x;
    if (rightWall && !adjust && rightDist < margin) {
      if (!probe && !tryMove(cellY, cellX + 1, 0)) return false;
      to.x = ((cellX + 1) << 8) - margin;
      adjust = true;
    }
    // With both a vertical and a horizontal wall handled, the diagonal checks are not needed.
    if (adjust && adjustY) {
      return true;
    }
    // For a diagonal wall touched within the margin on both axes, the axis with the smaller
    // movement is corrected so the larger movement can go on; equal movements correct both.
    if (!upWall && !leftWall
        && grid[cellY - 1][cellX - 1] != 0
        && leftDist < margin && upDist < margin) {
      if (from.x - to.x < from.y - to.y) {
        to.x = (cellX << 8) + margin;
      } else if (from.x - to.x > from.y - to.y) {
        to.y = (cellY << 8) + margin;
      } else {
        to.x = (cellX << 8) + margin;
        to.y = (cellY << 8) + margin;
      }
      return true;
    }
    if (!upWall && !rightWall
        && grid[cellY - 1][cellX + 1] != 0
        && rightDist < margin && upDist < margin) {
      if (to.x - from.x < from.y - to.y) {
        to.x = ((cellX + 1) << 8) - margin;
      } else if (to.x - from.x > from.y - to.y) {
        to.y = (cellY << 8) + margin;
      } else {
        to.x = ((cellX + 1) << 8) - margin;
        to.y = (cellY << 8) + margin;
      }
      return true;
    }
    if (!downWall && !rightWall
        && grid[cellY + 1][cellX + 1] != 0
        && rightDist < margin && downDist < margin) {
      if (to.x - from.x < to.y - from.y) {
        to.x = ((cellX + 1) << 8) - margin;
      } else if (to.x - from.x > to.y - from.y) {
        to.y = ((cellY + 1) << 8) - margin;
      } else {
        to.x = ((cellX + 1) << 8) - margin;
        to.y = ((cellY + 1) << 8) - margin;
      }
      return true;
    }
    if (!downWall && !leftWall
        && grid[cellY + 1][cellX - 1] != 0
        && leftDist < margin && downDist < margin) {
      if (from.x - to.x < to.y - from.y) {
        to.x = (cellX << 8) + margin;
      } else if (from.x - to.x > to.y - from.y) {
        to.y = ((cellY + 1) << 8) - margin;
      } else {
        to.x = (cellX << 8) + margin;
        to.y = ((cellY + 1) << 8) - margin;
      }
      return true;
    }
    return adjust || adjustY;
  }

  /**
   * Projects every active area into the view, picks its view frame, and sets its screen rectangle
   * and depth, or depth -1 when hidden. It then sorts the areas and draws the visible ones against
   * the wall depths in depth.
   */
  private void renderSprites(byte[] depth, short[] pixels, Area[] areas) {
    short cosine = sinTable[256 - heading & 0x3FF];
    short sine = sinTable[-heading & 0x3FF];
    int viewX = playerPos.x;
    int viewY = playerPos.y;

    for (Area area : areas) {
      if (area.active) {
        // forward is the distance along the view direction; with heading 0 it follows the x
        // offset.
        int forward = (cosine * (area.x - viewX) >> 15) + (sine * (area.y - viewY) >> 15);
        if (forward > 0 && forward < 2032) {
          // scale is 8 * forward + 400. At forward 256 it is 2448, so a 32-pixel sprite is drawn
          // 26 wide (32 << 11 / 2448).
          int scale = (forward << 3) + 400;
          if (scale != 0) {
            int newState = 0;
            // Two-view areas show view 1 while facing within a quarter turn of the player's
            // heading; four-view areas pick a view through directionTable from their eighth-turn
            // sector and the side they are seen from.
            switch (area.viewCount()) {
              case 2: {
                int rel = (heading - area.angle + 1024) % 1024;
                if (rel < 256 || rel > 768) {
                  newState = 1;
                }
                break;
              }
              case 4: {
                int dxs = area.x - viewX;
                int dys = area.y - viewY;
                int angle = area.angle;
                int sector = (angle < 0 ? angle + 1024 : angle) >> 7;
                int dir;
                if ((sector & 1) == 0) {
                  if (Math.abs(dxs) > Math.abs(dys)) {
                    dir = dxs > 0 ? 0 : 2;
                  } else {
                    dir = dys > 0 ? 3 : 1;
                  }
                } else {
                  if (dxs > 0) {
                    dir = dys > 0 ? 0 : 1;
                  } else {
                    dir = dys > 0 ? 3 : 2;
                  }
                }
                newState = directionTable[sector + (dir << 3)];
                break;
              }
            }
            if (newState != area.state) {
              area.setState(newState);
            }
            Sprite sprite = area.getSprite();
            int sx = (sprite.getWidth() << 11) / scale;
            int sy = (sprite.getHeight() << 11) / scale;
            if (area.doubled) {
              sx <<= 1;
              sy <<= 1;
            }
            // screenX centres the sprite on column 88, shifted by its sideways offset divided by
            // forward + 10; screenY places it by baseHeight, and depth is forward >> 4 to compare
            // with colDist.
            area.screenX = 88 - ((sine * (area.x - viewX) >> 15) + (-cosine * (area.y - viewY) >> 15)) * 176 / (forward + 10) - (sx >> 1);
            area.screenY = 131 * (forward - (area.baseHeight << 3)) / (forward << 1) - (sy >> 1);
            area.depth = (byte)(forward >> 4);
            area.width = sx;
            area.height = sy;
          } else {
            area.depth = -1;
          }
        } else {
          area.depth = -1;
        }
      } else {
        area.depth = -1;
      }
    }

    // The sorted array is kept for the next tick. Drawing walks from the end down and stops at the
    // first hidden entry, so it relies on sortByDepth putting every hidden entry before the
    // visible ones.
    Area[] sorted = Area.sortByDepth(areas);
    sprites = sorted;
    int length = sorted.length;

    Area area;
    do {
      --length;
      area = sorted[length];
      if (area.depth == -1) {
        return;
      }

      drawObject(area, depth, pixels);
    } while (length > 0);
  }

  /**
   * Copies a width by rows rectangle from backgroundPixels at srcOffset to the same spot of a
   * 176-wide buffer, erasing a HUD region before it is redrawn.
   */
  private void copyRows(int x, int startRow, int width, int rows, int srcOffset, short[] dest) {
    int end = (startRow + rows) * 176;
    int row = startRow * 176;
    while (row < end) {
      System.arraycopy(this.backgroundPixels, srcOffset + x + row, dest, x + row, width);
      row += 176;
    }
  }

  /**
   * Redraws only the HUD parts whose flags are set into hudBuffer and bottomBarPixels, and raises
   * topBarDirty or bottomBarDirty so paint sends that bar again. hudDirty gates both top-bar
   * parts.
   */
  private void drawHud() {
    if (hudDirty) {
      if (timerDirty) {
        this.copyRows(79, 0, 17, 22, 0, hudBuffer);
        if (!timedOut) {
          // The bar fills rows barHeight to 21 of the 17 by 22 timer mask: a timer of 100 fills
          // from row 0 and 50 from row 10.
          int barHeight = 20 - countdown2 * 20 / 100;
          fillColorMasked((short)-256, timerMask.getFrame(0), barHeight, 17, 22, 79, 0, 176, hudBuffer);
        }

        timerDirty = false;
        hudDirty = false;
        topBarDirty = true;
      }

      if (levelDigitsDirty) {
        this.copyRows(145, 14, 20, 14, 0, hudBuffer);
        int x = 145;
        int divisor = 10;

        // Two digits are drawn, tens then units, 10 pixels apart: level 7 shows 0 at x 145 and 7
        // at x 155.
        for (int place = 1; divisor >= place; x += 10) {
          blitMasked(digitBitmaps[currentIndex / divisor % 10], 10, 14, x, 14, 176, hudBuffer);
          divisor /= 10;
        }

        levelDigitsDirty = false;
        hudDirty = false;
        topBarDirty = true;
      }
    }

    if (dirty) {
      // 6688 is 38*176: the bottom-bar background starts 38 rows into backgroundPixels.
      int srcOffset = 6688;
      int x;
      int y;
      if (weaponDirty) {
        Sprite weaponSprite = player.body.getSprite();
        this.copyRows(0, 9, 39, 29, srcOffset, bottomBarPixels);
        drawSpriteMasked(weaponSprite, 0, 9, 176, bottomBarPixels);
        x = 44;
        y = 15;
        this.copyRows(x, y, 15, 15, srcOffset, bottomBarPixels);
        if (player.ranged) {
          drawSpriteMasked(player.segments[0].area.getSprite(), x, y, 176, bottomBarPixels);
        }

        weaponDirty = false;
        dirty = false;
        bottomBarDirty = true;
      }

      if (ammoDirty) {
        this.copyRows(64, 15, 20, 14, srcOffset, bottomBarPixels);
        if (player.ranged) {
          x = 64;
          int divisor = 10;

          for (int place = 1; divisor >= place; x += 10) {
            // The hero's healthPoints is drawn the same way as two digits from x 64.
            blitMasked(digitBitmaps[player.healthPoints / divisor % 10], 10, 14, x, 15, 176, bottomBarPixels);
            divisor /= 10;
          }
        }

        ammoDirty = false;
        dirty = false;
        bottomBarDirty = true;
      }

      if (itemsDirty) {
        if (buttons.length > 0) {
          int spacing = buttons[0].area.getSprite().getWidth();
          this.copyRows(100, 15, 4 * spacing, buttons[0].area.getSprite().getHeight(), srcOffset, bottomBarPixels);
          y = 0;

          // Each pressed button is shown in its own slot from x 100, one sprite width apart; the
          // cleared area is four slots wide.
          for(x = 100; y < buttons.length; x += spacing) {
            Item li = buttons[y];
            if (li.pressed) {
              drawSpriteMasked(li.area.getSprite(), x, 15, 176, bottomBarPixels);
            }

            ++y;
          }
        }

        itemsDirty = false;
        dirty = false;
        bottomBarDirty = true;
      }

      if (bonusDirty) {
        this.copyRows(157, 13, 13, 20, srcOffset, bottomBarPixels);
        if (hasBonusItem) {
          drawSpriteMasked(bonusSprite, 157, 13, 176, bottomBarPixels);
        }

        bonusDirty = false;
        dirty = false;
        bottomBarDirty = true;
      }

      if (exitItemDirty) {
        this.copyRows(86, 13, 13, 20, srcOffset, bottomBarPixels);
        if (hasExitFlag) {
          drawSpriteMasked(exitItemSprite, 86, 13, 176, bottomBarPixels);
        }

        exitItemDirty = false;
        dirty = false;
        bottomBarDirty = true;
      }
    }

  }

  /**
   * Copies timerValue into countdown2 after clamping it to 0..100 and marks the timer bar; without
   * force, an unchanged value does nothing.
   */
  private void updateTimerDisplay(boolean force) {
    if (!force && timerValue == countdown2) {
      return;
    }

    if (timerValue <= 0) {
      timerValue = 0;
    } else if (timerValue > 100) {
      timerValue = 100;
    }

    countdown2 = timerValue;
    timerDirty = true;
    hudDirty = true;
  }

  /**
   * Changes the timer by delta after difficulty scaling. At 2, gains shrink by 5 but stay at least
   * 1 and losses grow by 2, so +10 becomes +5 and -5 becomes -7. At 0, gains grow by 5 and losses
   * shrink by 1, except that -1 becomes -2, so -5 becomes -4. Any loss flashes the view. The upper
   * limit of 100 is applied here, the lower one in updateTimerDisplay.
   */
  private void adjustTimer(int delta) {
    switch (infoLabelSource) {
      case 2:
        if (delta > 0) {
          delta -= 5;
          if (delta <= 0) {
            delta = 1;
          }
        } else {
          delta -= 2;
        }
        break;
      case 0:
        if (delta > 0) {
          delta += 5;
        } else if (++delta >= 0) {
          delta = -2;
        }
    }

    if (delta < 0) {
      damageFlash = true;
    }

    int next = timerValue + delta;
    if (next > 100) {
      next = 100;
    }

    setTimerValue(next);
  }

  private void setTimerValue(int value) {
    timerValue = value;
  }

  /**
   * Reads the start cell and facing in eighths. On levels after the first, the face of the cell
   * behind the player gets tile 4, so facing must be 0, 2, 4 or 6 there; facing 0 marks downEdges
   * of the cell at column - 1.
   */
  private void readViewpoint(DataInputStream stream) throws IOException {
    byte col = stream.readByte();
    byte row = stream.readByte();
    byte facing = stream.readByte();
    playerPos.x = col * 256 + 128;
    playerPos.y = row * 256 + 128;
    heading = facing * 128;
    if (currentIndex != 1) {
      switch(facing) {
        case 0:
          downEdges[row][col - 1] = 4;
          break;
        case 2:
          leftEdges[row + 1][col] = 4;
          break;
        case 4:
          cells[row][col + 1] = 4;
          break;
        case 6:
          rightEdges[row - 1][col] = 4;
          break;
        default:
          throw new RuntimeException();
      }
    }

  }

  /**
   * True when count + 1 is a multiple of 5: counts 4, 9 and 14.
   */
  private boolean isEveryFifth(int count) {
    ++count;
    return count - count / 5 * 5 == 0;
  }

  /**
  * exitLayer 0..3 picks the grid, exitRow is the row and exitCol the column. Any other layer
  * value writes nothing.
  */
  private void setExitTile(byte value) {
    switch(exitLayer) {
      case 0:
        cells[exitRow][exitCol] = value;
        break;
      case 1:
        leftEdges[exitRow][exitCol] = value;
        break;
      case 2:
        rightEdges[exitRow][exitCol] = value;
        break;
      case 3:
        downEdges[exitRow][exitCol] = value;
    }

  }

  /**
  * A level past lastLevel ends the run instead of loading. Otherwise the old level's
  * references are dropped and collected before the new resource is read, keeping peak heap low.
  */
  private void loadLevel(int level) throws IOException {
    // Passing the last level marks the game finished, hides the continue row and shows the win
    // screen with its 35-tick key delay.
    if (level > lastLevel) {
      compactMenu = false;
      mainCursor = 1;
      gameWon = true;
      saveFinished(true);
      countdown = 35;
      setState((byte)6);
    } else {
      setState((byte)10);
      currentIndex = level;
      hasBonusItem = false;
      bonusFlash = false;
      scoreValue = 0;
      topLine = 0;
      hasExitFlag = false;
      markAllDirty();
      releaseSounds();
      randomBytes = null;
      System.gc();

      int i;
      for(i = 0; i < animFrames.length; ++i) {
        animFrames[i] = 0;
      }

      for(i = 0; i < frameBuffer.length; ++i) {
        // The view buffer is filled with one value and the corners redrawn before the old level is
        // released.
        frameBuffer[i] = -4096;
      }

      drawCorners(frameBuffer);
      // Tells run to end the current tick, whose locals still refer to the old level.
      resetFlag = true;
      hudDirty2 = false;
      sprites = null;
      bonuses = null;
      blocks = null;
      gates = null;
      doors = null;
      System.gc();
      // Level n is resource 18 + n, so level 3 is resource 21.
      byte[] levelData = GameMidlet.getResource(18 + level);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(levelData));
      // Reads must follow the resource's order: brightnessOffset, mode, items, viewpoint,
      // enemies, bonuses, messages, spawners, exits, tile layers, trailer, then the byte 42
      // checked below.
      brightnessOffset = stream.readByte();
      byte newMode = stream.readByte();
      int y;
      // mode 0 means no mode texture has been built yet. Later, the texture is rebuilt only when
      // the mode changes.
      if (mode != 0) {
        if (newMode != mode) {
          textures[9 + mode - 1] = null;
          mode = newMode;
          loadTexture(9 + mode);
        }
      } else {
        mode = newMode;
        loadTexture(9 + mode);
      }

      // Levels 5 and up drop the three extra textures. Earlier levels create them only if they
      // are absent.
      if (level >= 5) {
        for(i = 0; i < 3; ++i) {
          textures[9 + extraSlots + i] = null;
        }
      } else if (textures[9 + extraSlots] == null) {
        int x = 79;
        y = 1;

        for(i = 0; i < 3; ++i) {
          textures[9 + extraSlots + i] = new Sprite(x++, y);
        }
      }

      levelName = midlet.getText(300 + level);
      String[] lines;
      if (level != 1 && !isEveryFifth(level - 1)) {
        messageLines = null;
      } else {
        lines = new String[1];
        // Story texts start at 261: level 1 uses 261, level 5 uses 262 and level 10 uses 263.
        lines[0] = midlet.getText(261 + level / 5);
        messageLines = wrapText(156, lines, menuFont);
      }

      readMaze(stream);
      // Runs after readMaze and uses whatever tile position and layer are set at that
      // point.
      if (level == lastLevel) {
        setExitTile((byte)(9 + mode));
      }

      System.gc();
      // readViewpoint writes into the grids, so it must follow readMaze.
      readViewpoint(stream);
      combineInputs();
      // fallback exists only while the textures are being combined.
      fallback = new Sprite(59, 1);
      combineLastTexture();
      copyLastToSlot3();
      fallback = null;
      placeLanes(stream);
      placeBlocks(stream);
      System.gc();
      placeGates(stream);
      placeBonuses(stream);
      placeButtons(stream);
      readPassages(stream);
      readDoors(stream);
      if (stream.readByte() != 42) {
        throw new RuntimeException();
      }

      stream.close();
      levelData = null;
      stream = null;
      System.gc();
      buildSprites();
      randomBytes = new byte[256];

      for(i = 0; i < randomBytes.length; ++i) {
        randomBytes[i] = (byte)((GameMidlet.randomInt(3) - 1) * GameMidlet.randomInt(10));
      }

      flickerIndex = 0;
      // The level intro, state 9, lasts 25 ticks unless a key ends it.
      delayCounter = 25;
      // Progress is saved at the start of every level, before its intro.
      saveProgress();
      clearState();
      loadIntroSprite();
      // The new level fades in from black.
      fadeLevel = 0;
      fadingIn = true;
      showLevelStart();
    }
  }

  /**
   * Raises every HUD flag so that the next drawHud call rebuilds all regions.
   */
  private void markAllDirty() {
    timerDirty = true;
    levelDigitsDirty = true;
    weaponDirty = true;
    itemsDirty = true;
    bonusDirty = true;
    exitItemDirty = true;
    ammoDirty = true;
    hudDirty = true;
    dirty = true;
  }

  /**
   * Copies a srcWidth by height block of raw pixels into a stride-wide buffer at (x, y), leaving
   * the destination unchanged where the source is 0; each row is copied right to left.
   */
  private void blitMasked(short[] src, int srcWidth, int height, int x, int y, int stride, short[] dest) {
    int base = y * stride + x;
    int dstRow = 0;
    int srcOff = 0;
    int end = height * stride;

    while(dstRow < end) {
      int col = srcWidth;
      int dst = base + dstRow;

      do {
        --col;
        short px = src[srcOff + col];
        if (px != 0) {
          dest[dst + col] = px;
        }
      } while(col > 0);

      dstRow += stride;
      srcOff += srcWidth;
    }

  }

  /**
   * Works like blitMasked but looks each pixel up in the sprite's first palette through its index
   * bytes.
   */
  private void drawSpriteMasked(Sprite sprite, int x, int y, int stride, short[] dest) {
    byte[] indices = sprite.indices;
    short[] palette = sprite.frames[0];
    int width = sprite.getWidth();
    int height = sprite.getHeight();
    // A size above 127 that was stored in a byte comes back negative and is mapped back, so -56
    // gives 200.
    if (width < 0) {
      width = (width & 127) + 128;
    }

    if (height < 0) {
      height = (height & 127) + 128;
    }

    int base = y * stride + x;
    int dstOff = 0;
    int srcOff = 0;
    int end = height * stride;

    while(dstOff < end) {
      int col = width;
      int dst = base + dstOff;

      do {
        --col;
        short px = palette[indices[srcOff + col]];
        if (px != 0) {
          dest[dst + col] = px;
        }
      } while(col > 0);

      dstOff += stride;
      srcOff += width;
    }

  }

  /**
   * Writes the palette slot of color into layer's index bytes wherever source has a visible pixel,
   * for source rows startRow to endRow - 1, at (dstX, dstY) of a dstWidth-wide layer. It throws
   * when color is not in layer's first palette.
   */
  private void paintLayer(short color, Sprite source, int startRow, int srcWidth, int endRow, int dstX, int dstY, int dstWidth, Sprite layer) {
    int base = dstY * dstWidth + dstX;
    short[] palette = source.frames[0];
    int code = -1;

    int i;
    for(i = 0; i < layer.frames[0].length; ++i) {
      if (layer.frames[0][i] == color) {
        code = i;
        break;
      }
    }

    if (code != -1) {
      i = startRow * srcWidth;
      int rowOff = startRow * dstWidth;

      for(int srcEnd = endRow * srcWidth; i < srcEnd; rowOff += dstWidth) {
        int col = srcWidth;

        do {
          --col;
          if (palette[source.indices[i + col]] != 0) {
            layer.indices[base + rowOff + col] = (byte)code;
          }
        } while(col > 0);

        i += srcWidth;
      }

    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Sets color in dest wherever the mask is nonzero, for mask rows startRow to endRow - 1, placed
   * at (dstX, dstY) of a dstWidth-wide buffer.
   */
  private void fillColorMasked(short color, short[] mask, int startRow, int srcWidth, int endRow, int dstX, int dstY, int dstWidth, short[] dest) {
    int base = dstY * dstWidth + dstX;
    int srcPos = startRow * srcWidth;
    int rowOff = startRow * dstWidth;
    int srcEnd = endRow * srcWidth;

    while(srcPos < srcEnd) {
      int col = srcWidth;

      do {
        --col;
        if (mask[srcPos + col] != 0) {
          dest[base + rowOff + col] = color;
        }
      } while(col > 0);

      srcPos += srcWidth;
      rowOff += dstWidth;
    }

  }

  /**
   * Blends a rectangle of a 176-wide buffer towards color: each channel becomes color * percent /
   * 100 plus pixel * (100 - percent) / 100. At 60 percent, a colour red of 15 over a pixel red of
   * 5 gives 9 + 2 = 11.
   */
  private void tintRect(int color, int width, int height, int x, int y, short[] pixels, int percent) {
    int base = y * 176 + x;
    short tintR = (short)((color & 3840) * percent / 100);
    short tintG = (short)((color & 240) * percent / 100);
    short tintB = (short)((color & 15) * percent / 100);
    int rest = 100 - percent;
    int end = height * 176;

    for(int row = 0; row < end; row += 176) {
      for(int col = 0; col < width; ++col) {
        int idx = base + row + col;
        short px = pixels[idx];
        pixels[idx] = (short)(61440 | tintR + rest * (px & 3840) / 100 & 3840 | tintG + rest * (px & 240) / 100 & 240 | tintB + rest * (px & 15) / 100 & 15);
      }
    }

  }

  /**
   * Draws the hero's sprite standing on the bottom row of the view, centred on column 88 plus
   * offsetX; hero 0 sits 30 pixels further right while action 0 shows, and 10 otherwise.
   */
  private void drawPlayer(short[] pixels) {
    Sprite sprite = player.body.getSprite();
    int width = sprite.getWidth();
    int height = sprite.getHeight();
    int base = 176 * (131 - height) + 88 - (width >> 1) + player.offsetX;
    int row;
    if (activeIndex == 0) {
      if (player.body.showsAction(0)) {
        base += 30;
      } else {
        base += 10;
      }
    }

    short[] palette = sprite.frames[0];
    row = 0;
    int srcIdx = 0;
    int end = height * 176;
    int stride = width;

    int dst;
    while(row < end) {
      dst = base + row;
      int col = stride;

      do {
        --col;
        short px = palette[sprite.indices[srcIdx + col]];
        if (px != 0) {
          pixels[col + dst] = px;
        }
      } while(col > 0);

      row += 176;
      srcIdx += stride;
    }

    // crosshair: two short horizontal strokes and two short vertical strokes
    if (activeIndex != 0 && flashTimer == -1) {
      // Row 65 gets x 83 to 86 and 90 to 93, and column 88 gets rows 60 to 63 and 67 to 70,
      // leaving a gap around (88, 65).
      int color = -3856;
      int x = 82;
      int y = 59;
      int idx = (y + 6) * 176 + x;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      idx += 3;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      pixels[++idx] = (short)color;
      int rowA = y * 176 + x + 6 + 176;
      pixels[rowA] = (short)color;
      int rowB = rowA + 176;
      pixels[rowB] = (short)color;
      int rowC = rowB + 176;
      pixels[rowC] = (short)color;
      int rowD = rowC + 176;
      pixels[rowD] = (short)color;
      int rowE = rowD + 528 + 176;
      pixels[rowE] = (short)color;
      int rowF = rowE + 176;
      pixels[rowF] = (short)color;
      int rowG = rowF + 176;
      pixels[rowG] = (short)color;
      int rowH = rowG + 176;
      pixels[rowH] = (short)color;
    }
  }

  private void drawObject(Area area, byte[] depth, short[] pixels) {
    // Shade step from distance: depth/4, less 2, less the level's brightnessOffset. Objects past
    // step 15 are not drawn and negative steps clamp to 0, so limit below stays in 1..16.
    int row = (area.depth >> 2) - 2 - brightnessOffset;
    int minY;
    int limit;
    // While bonusFlash is set, objects near the screen centre may get a lower shade step. The
    // reduction is up to 11 at column 88, falls by one every 8 columns off centre, and is
    // shifted further by flicker. It is applied only when it lowers the step.
    if (bonusFlash) {
      minY = Math.abs(area.screenX - 88);
      minY = 11 - (minY >> 3);
      limit = row - flicker - minY;
      if (limit < row) {
        row = limit;
      }
    }

    if (row > 15) {
      return;
    }

    if (row < 0) {
      row = 0;
    }

    // Sprites entirely off the view are rejected, then the visible rows are clipped.
    minY = 0;
    int spanX = 176;
    if (area.screenX > minY + spanX) {
      return;
    }

    int minY2 = 0;
    int spanY = 131;
    if (area.screenY > minY2 + spanY) {
      return;
    }

    int spriteW = area.width;
    if (area.screenX + spriteW < minY) {
      return;
    }

    int spriteH = area.height;
    if (area.screenY + spriteH < minY2) {
      return;
    }

    int skipTop = area.screenY > minY2 ? 0 : minY2 - area.screenY;
    int rows = area.screenY + spriteH < minY2 + spanY ? spriteH : minY2 + spanY - area.screenY;
    Sprite sprite = area.getSprite();
    short[] palette = sprite.frames[0];
    limit = 16 - row;
    byte[] indices = sprite.indices;
    int srcW = sprite.getWidth();
    int srcH = sprite.getHeight();
    // stepX and stepY are 16.16 steps through the source per screen pixel; a 32-pixel source drawn
    // 64 wide steps 0.5.
    int stepX = (srcW << 16) / spriteW;
    int stepY = (srcH << 16) / spriteH;
    byte depthLimit = area.depth;
    int startCol;
    int endCol;
    int base;
    int startOff;
    int endOff;
    int srcY0;
    int off;
    int acc;
    int pos;
    int srcY;
    int idx;
    short px;
    if (area.hasMirror && area.isMirrored()) {
      // mirrored horizontally
      startCol = area.screenX < 0 ? -area.screenX : 0;
      endCol = area.screenX + spriteW > 176 ? 176 - area.screenX : spriteW;
      base = area.screenX + area.screenY * 176;
      startOff = skipTop * 176;
      endOff = rows * 176;
      srcY0 = skipTop * stepY;

      for(off = startCol; off < endCol; ++off) {
        // A column is drawn only where the wall there is farther than the sprite.
        if (depth[area.screenX + off] > depthLimit) {
          acc = base + off;
          // The mirrored branch reads source columns from the right edge.
          pos = (spriteW - 1 - off) * stepX >> 16;
          srcY = startOff;

          for(idx = srcY0; srcY < endOff; idx += stepY) {
            int dst = acc + srcY;
            px = palette[indices[pos + (idx >> 16) * srcW]];
            if (px != 0) {
              pixels[dst] = (short)(0xf000 | (px & 3855) * limit / 16 & 3855 | (px & 240) * limit / 16 & 240);
            }

            srcY += 176;
          }
        }
      }
    } else {
      startCol = area.screenX > minY ? 0 : minY - area.screenX;
      endCol = area.screenX + spriteW < minY + spanX ? spriteW : minY + spanX - area.screenX;
      base = area.screenX + area.screenY * 176;
      startOff = skipTop * 176;
      endOff = rows * 176;
      srcY0 = skipTop * stepY;

      for(off = startCol; off < endCol; ++off) {
        if (depth[area.screenX + off] > depthLimit) {
          acc = off * stepX >> 16;
          pos = startOff;

          for(srcY = srcY0; pos < endOff; srcY += stepY) {
            idx = base + off + pos;
            px = palette[indices[acc + (srcY >> 16) * srcW]];
            if (px != 0) {
              pixels[idx] = (short)(0xf000 | (px & 3855) * limit / 16 & 3855 | (px & 240) * limit / 16 & 240);
            }

            pos += 176;
          }
        }
      }
    }

  }

  /**
   * Melee heroes hit every active enemy within 90 units with their power and block attacks for 3
   * ticks. Ranged heroes fire through shoot and, when it succeeds, redraw the ammo and block
   * attacks for 4 ticks.
   */
  private void triggerAttack() {
    if (this.actionCooldown > 0) {
      return;
    }

    if (!this.player.ranged) {
      this.player.body.setFrame(1);
      this.actionCooldown = 3;

      // wake up every active block close enough to the player
      for (int i = 0; i < this.bonuses.length; i++) {
        Block block = this.bonuses[i];
        if (!block.done && block.area.distanceTo(this.playerPos.x, this.playerPos.y) < 90) {
          this.hitGhost(block, this.player.power);
        }
      }
      return;
    }

    if (!this.player.shoot(this.playerPos, 0, this.heading, this.centerDepth)) {
      return;
    }

    this.dirty = true;
    this.ammoDirty = true;
    this.actionCooldown = 4;
    // After a successful shot, lanes 1 and 2 also play sound 7 or 8. Other lanes do not.
    switch (this.activeIndex) {
      case 1:
        this.playEffect(7);
        break;
      case 2:
        this.playEffect(8);
    }
  }

  /**
   * Tries the next lane first, with selectHero wrapping past the end to 0. Then it scans
   * forward, then from 0. For example, with 4 lanes, current 2 and only lane 0 available, it
   * selects 3, finds nothing after it, then picks 0. If no lane is available it stays on the
   * first lane it tried.
   */
  private void selectNextHero() {
    this.selectHero(this.activeIndex + 1);
    if (this.lanes[this.activeIndex].available) {
      return;
    }

    for (int i = this.activeIndex + 1; i < this.lanes.length; i++) {
      if (this.lanes[i].available) {
        this.selectHero(i);
        break;
      }
    }

    if (this.lanes[this.activeIndex].available) {
      return;
    }

    for (int i = 0; i <= this.activeIndex; i++) {
      if (this.lanes[i].available) {
        this.selectHero(i);
        break;
      }
    }
  }

  /**
   * An index at or past the end wraps to 0. Every call, even a repeat, raises the redraw flags
   * dirty, weaponDirty and ammoDirty.
   */
  private void selectHero(int index) {
    if (index >= this.lanes.length) {
      index = 0;
    }

    this.activeIndex = index;
    this.player = this.lanes[index];
    this.dirty = true;
    this.weaponDirty = true;
    this.ammoDirty = true;
  }

  /**
   * Converts the signed resource bytes to values from 0 to 255.
   */
  private static final void initSqrtTable() {
    byte[] raw = GameMidlet.getResource(16);
    sqrtTable = new short[raw.length];

    for (int i = 0; i < raw.length; i++) {
      sqrtTable[i] = (short)(raw[i] + (raw[i] < 0 ? 256 : 0));
    }
  }

  // Integer square root: table lookup for a first guess, refined by Newton steps.
  public static final int integerSqrt(long value) {
    long guess;
    // Each branch shifts value down into the table's 0..255 range by an even count and scales the
    // entry back by half that shift. Larger values then take one or two Newton steps, and a final
    // check lowers a guess whose square exceeds value.
    if (value >= 65536L) {
      if (value >= 16777216L) {
        if (value >= 268435456L) {
          if (value >= 1073741824L) {
            // 65535 squared is 4294836225, so from there on the result is 65535.
            if (value >= 4294836225L) {
              return 65535;
            }

            guess = sqrtTable[(int)(value >> 24)] << 8;
          } else {
            guess = sqrtTable[(int)(value >> 22)] << 7;
          }
        } else if (value >= 67108864L) {
          guess = sqrtTable[(int)(value >> 20)] << 6;
        } else {
          guess = sqrtTable[(int)(value >> 18)] << 5;
        }

        guess = (guess + 1L + value / guess) / 2L;
        guess = (guess + 1L + value / guess) / 2L;
        if (guess * guess > value) {
          guess--;
        }

        return (int)guess;
      }

      if (value >= 1048576L) {
        if (value >= 4194304L) {
          guess = sqrtTable[(int)(value >> 16)] << 4;
        } else {
          guess = sqrtTable[(int)(value >> 14)] << 3;
        }
      } else if (value >= 262144L) {
        guess = sqrtTable[(int)(value >> 12)] << 2;
      } else {
        guess = sqrtTable[(int)(value >> 10)] << 1;
      }

      guess = (guess + 1L + value / guess) / 2L;
      if (guess * guess > value) {
        guess--;
      }

      return (int)guess;
    } else if (value >= 256L) {
      if (value >= 4096L) {
        if (value >= 16384L) {
          guess = (sqrtTable[(int)(value >> 8)] >> 0) + 1;
        } else {
          guess = (sqrtTable[(int)(value >> 6)] >> 1) + 1;
        }
      } else if (value >= 1024L) {
        guess = (sqrtTable[(int)(value >> 4)] >> 2) + 1;
      } else {
        guess = (sqrtTable[(int)(value >> 2)] >> 3) + 1;
      }

      if (guess * guess > value) {
        guess--;
      }

      return (int)guess;
    } else {
      return sqrtTable[(int)value] >> 4;
    }
  }

  // Walks the cell grid along a Bresenham line and reports whether any cell on it is occupied.
  public static boolean hasLineObstacle(int x1, int y1, int x2, int y2) {
    int dx = Math.abs(x2 - x1);
    int dy = Math.abs(y2 - y1);
    int stepX = x1 > x2 ? -1 : 1;
    int stepY = y1 > y2 ? -1 : 1;
    if (dx >= dy) {
      int doubleMinor = dy << 1;
      int stepDiagonal = doubleMinor - (dx << 1);
      int error = doubleMinor - dx;

      // Both end cells are tested; from (0, 0) to (3, 1) the cells checked are (0, 0), (1, 0), (2,
      // 1) and (3, 1).
      while (dx >= 0) {
        if (cells[y1][x1] != 0) {
          return true;
        }

        if (error > 0) {
          x1 += stepX;
          y1 += stepY;
          error += stepDiagonal;
        } else {
          x1 += stepX;
          error += doubleMinor;
        }

        dx--;
      }
    } else {
      int doubleMinor = dx << 1;
      int stepDiagonal = doubleMinor - (dy << 1);
      int error = doubleMinor - dy;

      while (dy >= 0) {
        if (cells[y1][x1] != 0) {
          return true;
        }

        if (error > 0) {
          x1 += stepX;
          y1 += stepY;
          error += stepDiagonal;
        } else {
          y1 += stepY;
          error += doubleMinor;
        }

        dy--;
      }
    }

    return false;
  }

  /**
   * Only one game thread is ever started. stopThread clears the reference, which lets a later call
   * start a new one.
   */
  public void startThread() {
    if (this.gameThread == null) {
      this.gameThread = new Thread(this);
    } else {
      return;
    }

    this.gameThread.start();
  }

  /**
   * run leaves its loop at its next check, once the reference no longer names its thread.
   */
  public void stopThread() {
    this.gameThread = null;
  }

  /**
   * State 8 draws nothing and makes run return; after a one-second pause the application ends.
   */
  private void exitGame() {
    this.stopSounds();
    this.setState((byte)8);
    this.repaint();
    this.serviceRepaints();

    try {
      Thread.sleep(1000L);
    } catch (Exception e) {
    }

    this.stopThread();
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }

  /**
   * Dispatches on state. In play, getAction turns the key into an action that sets a flag for run.
   * Menus move with up (-1) and down (-2) and run their row on select (-5, space or 5), text
   * screens scroll, and the loading and message states ignore keys.
   */
  public final void keyPressed(int key) {
    switch (this.state) {
      case 0:
        // Space counts as select.
        key = key == 32 ? -5 : key;
        switch (this.getAction(key)) {
          case 0:
            this.usePressed = true;
            break;
          case 1:
            this.attackPressed = true;
            break;
          case 2:
            this.nextHeroPressed = true;
            break;
          case 3:
            this.turnAroundPressed = true;
            break;
          case 4:
            this.turnLeft = true;
            this.turnSpeed = 4;
            break;
          case 5:
            this.turnRight = true;
            this.turnSpeed = 4;
            break;
          case 6:
            this.walkForward = true;
            break;
          case 7:
            this.walkBack = true;
            break;
          case 8:
            this.strafeLeft = true;
            break;
          case 9:
            this.strafeRight = true;
            break;
          case 10:
            if (this.hasBonusItem) {
              this.bonusFlash = !this.bonusFlash;
            }
            break;
          case 11:
            this.hudDirty2 = !this.hudDirty2;
            break;
          // Action 12 leaves play for the main menu, which run then draws over the dimmed view.
          case 12:
            this.resetMainCursor();
            this.backgroundDrawn = false;
            this.cursorBlink = false;
            this.setState((byte)3);
        }
      case 1:
      case 7:
      case 8:
      case 10:
        break;
      case 2:
        // The first key after loading stops the title sound, frees every cached player and opens
        // the main menu.
        this.stopSounds();
        this.clearPlayers();
        this.backgroundDrawn = false;
        this.setState((byte)3);
        break;
      case 3:
        switch (key) {
          case -7:
            // The right soft key returns to a game still in progress.
            if (!this.noGame && !this.timedOut && !this.gameWon) {
              this.setState((byte)0);
              this.resetMainCursor();
            }
            break;
          case -5:
          case 32:
          case KEY_NUM5:
            this.handleMenuAction(this.mainCursor);
            break;
          case -2:
            if (this.mainCursor + 1 < this.mainMenu.length) {
              this.mainCursor++;
            }
            break;
          case -1:
            if (this.compactMenu) {
              if (this.mainCursor > 0) {
                this.mainCursor--;
              }
            } else if (this.mainCursor > 1) {
              this.mainCursor--;
            }
        }
        break;
      case 4:
        switch (key) {
          case -7:
            if (!this.noGame && !this.timedOut && !this.gameWon) {
              this.setState((byte)0);
              this.resetMainCursor();
              this.topLine = 0;
            }
            break;
          case -2:
            // Six lines are visible at once, so the scroll stops when the last line is on
            // screen. For example, with 10 lines topLine tops out at 4.
            if (this.topLine + 6 < this.aboutLines.length) {
              this.topLine++;
            }
            break;
          case -1:
            if (this.topLine > 0) {
              this.topLine--;
            }
            break;
          default:
            this.setState((byte)3);
            this.topLine = 0;
        }
        break;
      case 5:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            // Select is ignored until the 35-tick countdown has run out.
            if (this.countdown <= 0) {
              this.setState((byte)3);
            }
            break;
          case -2:
            if (this.topLine + 6 < this.timeOverLines.length) {
              this.topLine++;
            }
            break;
          case -1:
            if (this.topLine > 0) {
              this.topLine--;
            }
        }
        break;
      case 6:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            if (this.countdown <= 0) {
              this.setState((byte)3);
            }
          case -4:
          case -3:
          default:
            break;
          case -2:
            if (this.topLine + 6 < this.gameWonLines.length) {
              this.topLine++;
            }
            break;
          case -1:
            if (this.topLine > 0) {
              this.topLine--;
            }
        }
        break;
      case 9:
        // Any key ends the level intro on the next tick.
        this.delayCounter = 0;
        break;
      case 11:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            // The forced repaint shows the blinking cursor before the check runs. If
            // findUnboundAction returns a name, it is shown in state 10 for three seconds on
            // this thread. Then state 11 and the previous subtitle are restored.
            if (this.keyConfigRow == 0) {
              this.cursorBlink = true;
              this.repaint();
              this.serviceRepaints();
              String name = this.findUnboundAction();
              if (name == null) {
                this.setState((byte)12);
                this.saveKeyMap();
              } else {
                String savedSubtitle = this.subtitleText;
                this.subtitleText = this.footerText + ":";
                this.errorText = name;
                this.setState((byte)10);

                try {
                  Thread.sleep(3000L);
                } catch (Exception e) {
                }

                this.setState((byte)11);
                this.subtitleText = savedSubtitle;
                this.errorText = "";
              }
            }
            break;
          case -4:
            this.handleNavigation(2);
            break;
          case -3:
            this.handleNavigation(1);
            break;
          case -2:
            this.handleNavigation(3);
            break;
          case -1:
            this.handleNavigation(0);
        }
        break;
      case 12:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            this.handleSettingsAction(this.settingsCursor);
          case -4:
          case -3:
          default:
            break;
          case -2:
            if (this.settingsCursor + 1 < this.settingsMenu.length) {
              this.settingsCursor++;
            }

            // Rows 1 and 2 are skipped going down and going up, so only rows 0, 3, 4 and 5 are
            // reachable.
            if (this.settingsCursor == 1 || this.settingsCursor == 2) {
              this.settingsCursor = 3;
            }
            break;
          case -1:
            if (this.settingsCursor > 0) {
              this.settingsCursor--;
            }

            if (this.settingsCursor == 1 || this.settingsCursor == 2) {
              this.settingsCursor = 0;
            }
        }
        break;
      case 13:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            this.cursorBlink = true;
            this.repaint();
            this.serviceRepaints();
            switch (this.newGameCursor) {
              case 0:
                // Back restores the difficulty saved when this menu opened.
                this.infoLabelSource = this.savedDifficulty;
                this.setState((byte)3);
                break;
              case 1:
                break;
              case 2:
                this.cycleDifficulty();
                break;
              case 3:
                // Starting stores the chosen difficulty and loads level 1 with a fresh timer.
                this.saveDifficulty();
                this.loadGame(false, false);
                this.noGame = false;
                this.compactMenu = true;
                this.newGameCursor = 0;
            }
          case -4:
          case -3:
          default:
            break;
          case -2:
            if (this.newGameCursor + 1 < this.newGameMenu.length) {
              this.newGameCursor++;
            }

            if (this.newGameCursor == 1) {
              this.newGameCursor = 2;
            }
            break;
          case -1:
            if (this.newGameCursor > 0) {
              this.newGameCursor--;
            }

            if (this.newGameCursor == 1) {
              this.newGameCursor = 0;
            }
        }
        break;
      case 14:
        switch (key) {
          case -5:
          case 32:
          case KEY_NUM5:
            // Select ends the story and moves on to the level intro.
            this.setState((byte)9);
            this.noGame = false;
            this.topLine = 0;
            this.resetMainCursor();
            break;
          case -2:
            if (this.topLine + 6 < this.messageLines.length) {
              this.topLine++;
            }
            break;
          case -1:
            if (this.topLine > 0) {
              this.topLine--;
            }
        }
    }
  }

  /**
   * 110 key slots cover key codes -50 to 59, which holds the soft and direction keys and the
   * characters from '#' to '9'; there are 13 actions.
   */
  private void initKeyConfig() {
    this.keyCodeCount = 110;
    this.actionCount = 13;
    this.keyConfigRows = new String[4];
    this.keyConfigRows[0] = this.backLabel;
    this.keyConfigRows[1] = "";
  }

  private void loadDefaultKeys() {
    this.resetKeyTables();

    for (int i = 0; i < this.actionCount; i++) {
      this.addActionLabel(midlet.getText(270 + i));
    }

    // The negative codes below are the FullCanvas soft keys (-6, -7), the direction keys (-1 up,
    // -2 down, -3 left, -4 right) and select (-5). Their labels are built from the seven strings
    // starting at 285.
    this.setKey(KEY_NUM0, "0", 3);
    this.setKey(KEY_NUM1, "1", 0);
    this.setKey(KEY_NUM3, "3", 2);
    this.setKey(KEY_NUM6, "6", 5);
    this.setKey(KEY_NUM8, "8", 7);
    this.setKey(KEY_NUM2, "2", 6);
    this.setKey(KEY_NUM4, "4", 4);
    this.setKey(KEY_NUM5, "5", 1);
    this.setKey(KEY_NUM7, "7", 8);
    this.setKey(KEY_NUM9, "9", 9);
    this.setKey(KEY_POUND, "#", 10);
    this.setKey(KEY_STAR, "*", 11);
    int index = 285;
    String label0 = midlet.getText(index++);
    String label1 = midlet.getText(index++);
    String label2 = midlet.getText(index++);
    String label3 = midlet.getText(index++);
    String label4 = midlet.getText(index++);
    String label5 = midlet.getText(index++);
    String label6 = midlet.getText(index++);
    this.setKey(-6, label6 + " " + label0, 2);
    this.setKey(-7, label6 + " " + label1, 12);
    this.setKey(-2, label5 + " " + label2, 7);
    this.setKey(-3, label5 + " " + label0, 4);
    this.setKey(-1, label5 + " " + label3, 6);
    this.setKey(-4, label5 + " " + label1, 5);
    this.setKey(-5, label5 + " " + label4, 1);
    this.skipUnusedKeys();
  }

  public final void keyReleased(int key) {
    // Releases are ignored unless keysEnabled is set. Releasing a turn key also resets
    // turnSpeed to 4.
    if (this.keysEnabled) {
      int action = this.getAction(key);
      switch (action) {
        case 4:
          this.turnLeft = false;
          this.turnSpeed = 4;
          break;
        case 5:
          this.turnRight = false;
          this.turnSpeed = 4;
          break;
        case 6:
          this.walkForward = false;
          break;
        case 7:
          this.walkBack = false;
          break;
        case 8:
          this.strafeLeft = false;
          break;
        case 9:
          this.strafeRight = false;
      }
    }
  }

  private void renderMenuBuffer() {
    if (this.backgroundDrawn) {
      return;
    }

    this.tintRect(64982, 176, 131, 0, 0, this.frameBuffer, 70);
    this.drawCorners(this.frameBuffer);
    this.backgroundDrawn = true;
  }

  private void drawFrame(Graphics graphics, DirectGraphics directGraphics, int format) {
    directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
    directGraphics.drawPixels(this.bottomBarPixels, false, 0, 176, 0, 169, 176, 39, 0, format);
    if (this.noGame) {
      if (!this.backgroundDrawn && this.fullPixels == null) {
        this.setBackgroundColor(graphics);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        this.backgroundDrawn = true;
      }

      if (this.fullPixels != null) {
        directGraphics.drawPixels(this.fullPixels, false, 0, 176, 0, 0, 176, 208, 0, format);
      } else {
        this.setBackgroundColor(graphics);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
      }
    } else {
      this.drawCorners(this.frameBuffer);
      directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
    }
  }

  private String formatDifficulty(String label) {
    String text = "";

    switch (this.infoLabelSource) {
      case 0:
        text = this.easyLabel;
        break;
      case 1:
        text = this.normalLabel;
        break;
      case 2:
        text = this.hardLabel;
    }

    return label + ": " + text;
  }

  private void setBackgroundColor(Graphics graphics) {
    graphics.setColor(14540134);
  }

  public final void paint(Graphics graphics) {
    try {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int format = 4444;
      switch (this.state) {
        case 0:
        case 7:
          if (this.topBarDirty) {
            this.topBarDirty = false;
            directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
          }

          if (this.bottomBarDirty) {
            this.bottomBarDirty = false;
            directGraphics.drawPixels(this.bottomBarPixels, false, 0, 176, 0, 169, 176, 39, 0, format);
          }

          directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
        case 8:
        default:
          break;
        case 1:
          if (this.fullPixels != null) {
            graphics.fillRect(0, 0, 176, 208);
            directGraphics.drawPixels(this.fullPixels, false, 0, 176, 0, 0, 176, 208, 0, format);
          }

          graphics.setColor(255, 255, 255);
          int width = 176 * this.loadPercent / 100;
          graphics.drawLine(0, 207, width, 207);
          graphics.drawLine(0, 206, width, 206);
          break;
        case 2:
          if (this.fullPixels == null) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 206, 176, 2);
          } else {
            directGraphics.drawPixels(this.fullPixels, false, 0, 176, 0, 0, 176, 208, 0, format);
          }
          break;
        case 3:
          if (!this.backgroundDrawn) {
            return;
          }

          this.drawFrame(graphics, directGraphics, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);
          int i = 0;
          if (!this.compactMenu) {
            i++;
          }

          while (i < this.mainMenu.length) {
            String label = this.mainMenu[i];
            this.drawOption(i, this.mainCursor, label, this.mainMenu, graphics);
            i++;
          }
          break;
        case 4:
          this.drawFrame(graphics, directGraphics, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);
          this.drawTextLines(this.aboutLines, this.topLine, 6, 131, graphics);
          break;
        case 5:
          directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
          graphics.setFont(menuFont);

          for (int j = 0; j < this.frameBuffer.length; j++) {
            this.frameBuffer[j] = -256;
          }

          this.drawCorners(this.frameBuffer);
          directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
          graphics.setColor(0, 0, 0);
          this.drawTextLines(this.timeOverLines, this.topLine, 6, 131, graphics);
          break;
        case 6:
          graphics.setFont(menuFont);

          for (int j = 0; j < this.frameBuffer.length; j++) {
            this.frameBuffer[j] = -2177;
          }

          this.drawCorners(this.frameBuffer);
          directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
          graphics.setColor(0, 0, 0);
          this.drawTextLines(this.gameWonLines, this.topLine, 6, 131, graphics);
          break;
        case 9:
          directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
          directGraphics.drawPixels(this.bottomBarPixels, false, 0, 176, 0, 169, 176, 39, 0, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);
          this.drawSpriteMasked(this.introSprite, 10, 47, 176, this.frameBuffer);
          directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
          // 88 is the screen's horizontal centre.
          graphics.drawString(this.levelName, 88, 103 - menuFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
          break;
        case 10:
          graphics.setFont(menuFont);
          if (this.fullPixels != null) {
            directGraphics.drawPixels(this.fullPixels, false, 0, 176, 0, 0, 176, 208, 0, format);
          } else {
            this.setBackgroundColor(graphics);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
          }

          graphics.setColor(0, 0, 0);
          graphics.drawString(this.subtitleText, 88, 103 - menuFont.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
          graphics.drawString(this.errorText, 88, 123 - menuFont.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
          break;
        case 11:
          this.drawFrame(graphics, directGraphics, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);
          this.cursorBlink = this.drawKeyConfig(graphics, this.cursorBlink);
          break;
        case 12:
          this.drawFrame(graphics, directGraphics, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);

          for (int j = 0; j < this.settingsMenu.length; j++) {
            String label = this.settingsMenu[j];
            if (j == 3) {
              String text = "";
              switch (this.frame) {
                case 0:
                  text = this.soundOffLabel;
                  break;
                case 1:
                  text = this.soundOnLabel;
                  break;
                case 2:
                  text = this.vibraLabel;
              }

              label = label + ": " + text;
            } else if (j == 2) {
              label = this.formatDifficulty(label);
            }

            this.drawOption(j, this.settingsCursor, label, this.settingsMenu, graphics);
          }
          break;
        case 13:
          this.drawFrame(graphics, directGraphics, format);
          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);

          for (int j = 0; j < this.newGameMenu.length; j++) {
            String label = this.newGameMenu[j];
            if (j == 2) {
              label = this.formatDifficulty(label);
            }

            this.drawOption(j, this.newGameCursor, label, this.newGameMenu, graphics);
          }
          break;
        case 14:
          if (this.fullPixels != null) {
            directGraphics.drawPixels(this.fullPixels, false, 0, 176, 0, 0, 176, 208, 0, format);
          } else {
            this.setBackgroundColor(graphics);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
          }

          graphics.setFont(menuFont);
          graphics.setColor(0, 0, 0);
          this.drawTextLines(this.messageLines, this.topLine, 6, 131, graphics);
      }
    } catch (Exception e) {
    }
  }

  private void drawTextLines(String[] lines, int start, int count, int extent, Graphics graphics)
  {
    int y = 38 + extent / count;
    int index = start, row = 0;
    for (; index < start + count && index < lines.length; index++, row++)
    {
      graphics.drawString(lines[index], 15, y + row * 20, Graphics.BASELINE | Graphics.LEFT);
    }
  }

  private void drawOption(int index, int selected, String text, String[] items, Graphics graphics)
  {
    int top = 38 + 131 / items.length;
    String line;
    if (index == selected)
    {
      if (cursorBlink)
      {
        cursorBlink = false;
        line = ">" + text + "<";
      }
      else
      {
        line = "> " + text + " <";
      }
    }
    else
    {
      line = "  " + text + "  ";
    }
    graphics.drawString(line, 88, top + index * 20, Graphics.BASELINE | Graphics.HCENTER);
  }

  protected void hideNotify()
  {
    super.hideNotify();

    if (active)
    {
      turnRight = false;
      turnLeft = false;
      strafeRight = false;
      strafeLeft = false;
      walkBack = false;
      walkForward = false;

      resetMainCursor();

      backgroundDrawn = false;
      cursorBlink = false;


      setState(DEFAULT_STATE);
    }
  }

  private final void resetKeyTables()
  {
    labelCount = 0;
    // A data value of -1 marks a row with no setting, and keyNames rows stay null until set.
    actionLabels = new String[actionCount];
    keyNames = new String[keyCodeCount];
    data = new byte[keyCodeCount];

    for (int i = 0; i < data.length; i++)
    {
      data[i] = -1;
    }
  }

  private final void addActionLabel(String text)
  {
    actionLabels[labelCount] = text;
    labelCount++;
  }


  private final void setKey(int index, String text, int value)
  {
    // The entry with value 12 becomes menuKeyName. Its label becomes menuActionLabel, which
    // cycleAction never lands on.
    if (value == 12)
    {
      menuKeyName = text;
      menuActionLabel = actionLabels[value];
    }
    // Callers pass indices offset by -50, so valid index is -50 to keyCodeCount - 51.
    data[index + 50] = (byte) value;
    keyNames[index + 50] = text;
  }

  private final void skipUnusedKeys()
  {
    while (keyIndex < keyNames.length && keyNames[keyIndex] == null)
    {
      keyIndex++;
    }
  }

  private final String findUnboundAction()
  {
    boolean[] used = new boolean[actionCount];
    for (int i = 0; i < data.length; i++)
    {
      byte value = data[i];
      if (value != -1)
      {
        // Every value in data must be below actionCount. Returns null when all labels are
        // in use.
        used[value] = true;
      }
    }
    for (int i = 0; i < used.length; i++)
    {
      if (!used[i])
      {
        return actionLabels[i];
      }
    }
    return null;
  }

  private final byte[] getKeyMap()
  {
    return data;
  }

  private final void setKeyMap(byte[] data)
  {
    this.data = data;
  }

  private final int getAction(int index)
  {
    index += 50;
    if (index >= 0 && index < data.length)
    {
      return data[index];
    }
    return -1;
  }

  private final void handleNavigation(int key)
  {
    switch (key)
    {
    case 0:
      keyConfigRow--;
      if (keyConfigRow < 0)
      {
        keyConfigRow = 0;
      }
      else if (keyConfigRow == 1)
      {
        keyConfigRow = 0;
      }
      return;
    case 1:
      switch (keyConfigRow)
      {
        case 2:
          keyIndex--;
          if (keyIndex < 0)
          {
            keyIndex = keyNames.length - 1;
          }

          for (; keyIndex >= 0 && keyNames[keyIndex] == null; keyIndex--) {}

          if (keyIndex < 0 || keyNames[keyIndex] == null)
          {
            keyIndex = keyNames.length - 1;
            while (keyIndex >= 0 && keyNames[keyIndex] == null)
            {
              keyIndex--;
            }
          }
          break;
        case 3:
          cycleAction(key);
          break;
      }
      return;
    case 2:
      switch (keyConfigRow)
      {
        case 2:
          keyIndex++;
          if (keyIndex >= keyNames.length)
          {
            keyIndex = 0;
          }

          for (; keyIndex < keyNames.length; keyIndex++)
          {
            if (keyNames[keyIndex] != null)
            {
              break;
            }
          }

          if (keyIndex >= keyNames.length || keyNames[keyIndex] == null)
          {
            keyIndex = 0;
            while (keyIndex < keyNames.length && keyNames[keyIndex] == null)
            {
              keyIndex++;
            }
          }
          break;
        case 3:
          cycleAction(key);
          break;
      }
      return;
    case 3:
      keyConfigRow++;

      if (keyConfigRow >= keyConfigRows.length)
      {
        keyConfigRow = keyConfigRows.length - 1;
      }
      else if (keyConfigRow == 1)
      {
        keyConfigRow = 2;
      }
      // Row 3 cannot be entered while the current entry is menuKeyName, so its value cannot
      // be changed there.
      if ((keyNames[keyIndex]).equals(menuKeyName) && keyConfigRow == 3)
      {
        keyConfigRow = 2;
      }

      return;
    default:
      throw new RuntimeException();
    }
  }

  private void cycleAction(int direction)
  {
    byte value = data[keyIndex];
    if (value == -1)
    {
      throw new RuntimeException("mist");
    }

    int next;
    if (direction == 2)
    {
      next = value + 1;
    }
    else
    {
      next = value - 1;
    }

    if (next >= actionLabels.length)
    {
      next = 0;
    }
    else if (next < 0)
    {
      next = actionLabels.length - 1;
    }

    // Stepping onto menuActionLabel jumps to 0 going right, or to length - 2 going left.
    if (actionLabels[next].equals(menuActionLabel))
    {
      if (direction == 2)
      {
        next = 0;
      }
      else
      {
        next = actionLabels.length - 2;
      }
    }

    data[keyIndex] = (byte) next;
  }

  private final boolean drawKeyConfig(Graphics graphics, boolean first)
  {
    graphics.setFont(menuFont);
    keyConfigRows[2] = keyNames[keyIndex];
    keyConfigRows[3] = actionLabels[data[keyIndex]];

    int top = 38 + 131 / keyConfigRows.length;
    for (int i = 0; i < keyConfigRows.length; i++)
    {
      String text = keyConfigRows[i];
      String line;
      if (i == keyConfigRow)
      {
        if (first)
        {
          line = ">" + text + "<";
          first = false;
        }
        else
        {
          line = "> " + text + " <";
        }
      }
      else
      {
        line = "  " + text + "  ";
      }
      graphics.drawString(line, 88, top + i * 20, Graphics.BASELINE | Graphics.HCENTER);
    }
    return first;
  }

  private void playSound(Sound sound)
  {
    try
    {
      if (sfx != null)
      {
        sfx.stop();
      }
      sfx = sound;
      sound.play(1);
    }
    catch (Exception e)
    {
      return;
    }
  }

  public static short[] loadImage(int id)
  {
    return (short[]) decodeGif(GameMidlet.openResource(id), false, null);
  }

  static
  {
    MASKS = new int[]
    {
      0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095
    };
  }

  // Reads the next LZW code of codeSize bits from the GIF data sub-blocks.
  static int readBits(InputStream stream) throws IOException
  {
    if (bitCount == 0)
    {
      if (blockSize <= 0)
      {
        blockPos = 0;
        blockSize = stream.read();
        if (blockSize > 0)
        {
          for (int i = 0; i < blockSize; i++)
          {
            blockBuffer[i] = (byte) stream.read();
          }
        }
      }
      currentByte = blockBuffer[blockPos++] & 0xFF;
      bitCount = 8;
      blockSize--;
    }

    bitBuffer = currentByte >> 8 - bitCount;

    while (codeSize > bitCount)
    {
      if (blockSize <= 0)
      {
        blockPos = 0;
        blockSize = stream.read();
        if (blockSize > 0)
        {
          for (int i = 0; i < blockSize; i++)
          {
            blockBuffer[i] = (byte) stream.read();
          }
        }
      }

      currentByte = blockBuffer[blockPos++] & 0xFF;
      bitBuffer |= currentByte << bitCount;
      bitCount += 8;
      blockSize--;
    }

    bitCount -= codeSize;

    return bitBuffer & MASKS[codeSize];
  }

  static int readShort(InputStream stream) throws IOException
  {
    return stream.read() | stream.read() << 8;
  }

  // Decodes a GIF either into an ARGB 4444 image or into a pixel array
  // followed by width, height and a transparency flag.
  public static Object decodeGif(InputStream stream, boolean toImage, Image image)
  {
    try
    {
      int pixelIndex = 0;
      int row = 0;
      int colorCount;
      byte[] header = new byte[12];

      stream.read(header, 0, 6);

      stream.read(header, 0, 7);
      colorCount = 2 << (header[4] & 7);

      short[] palette = new short[colorCount];
      for (int i = 0; i < colorCount; i++)
      {
        palette[i] = (short) (0xf000 | stream.read() >> 4 << 8 | stream.read() >> 4 << 4 | stream.read() >> 4);
      }

      boolean transparent = false;
      if (stream.read() == 33)
      {
        stream.read(header, 0, 12);
        if (transparent = (header[2] & 1) > 0)
        {
          palette[header[5] & 0xFF] = 0;
        }
      }
      else
      {
        stream.read(header, 0, 4);
      }

      int width = readShort(stream);
      int height = readShort(stream);

      Object result = null;
      DirectGraphics graphics = null;
      short[] out;
      if (toImage)
      {
        if (image == null)
        {
          image = DirectUtils.createImage(width, height, 4444);
        }

        graphics = DirectUtils.getDirectGraphics(image.getGraphics());
        out = new short[width];
      }
      else
      {
        out = new short[width * height + 3];
        out[out.length - 3] = (short) width;
        out[out.length - 2] = (short) height;
        out[out.length - 1] = (short) (transparent ? 1 : 0);
      }

      stream.read(header, 1, 1);

      int minCodeSize = stream.read();
      if (minCodeSize < 2 || DEPTH_LIMIT < minCodeSize)
      {
        stream.close();
        return null;
      }

      // Table codes start above the clear and end codes, and each code adds at most one.
      int maxPixels = Math.min(4096, width * height + (1 << minCodeSize) + 2);

      if (pixelStack == null)
      {
        pixelStack = new byte[maxPixels + 1];
        suffix = new byte[maxPixels + 1];
        prefix = new short[maxPixels + 1];
      }

      codeSize = minCodeSize + 1;
      maxCode = 1 << codeSize;
      clearCode = 1 << minCodeSize;
      endCode = clearCode + 1;
      nextCode = firstCode = endCode + 1;
      bitCount = 0;
      blockSize = 0;

      int firstChar = 0;
      int prevCode = 0;

      int stackTop = 0;

      int code;
      while ((code = readBits(stream)) != endCode)
      {
        if (code == clearCode)
        {
          codeSize = minCodeSize + 1;
          nextCode = firstCode;
          maxCode = 1 << codeSize;
          do
          {
            code = readBits(stream);
          }
          while (code == clearCode);

          if (code == endCode)
          {
            break;
          }
          if (code >= nextCode)
          {
            code = 0;
          }

          prevCode = firstChar = code;
          out[pixelIndex++] = palette[code];

          if (toImage && pixelIndex == width)
          {
            graphics.drawPixels(out, false, 0, width, 0, row, width, 1, 0, 4444);
            pixelIndex = 0;
            row++;
          }
          continue;
        }

        int c = code;

        if (c >= nextCode)
        {
          c = prevCode;
          pixelStack[stackTop++] = (byte) firstChar;
        }
        while (c >= firstCode)
        {
          pixelStack[stackTop++] = suffix[c];
          c = prefix[c];
        }
        pixelStack[stackTop++] = (byte) c;

        if (nextCode < maxCode)
        {
          firstChar = c;
          suffix[nextCode] = (byte) firstChar;
          prefix[nextCode++] = (short) prevCode;
          prevCode = code;
        }

        if (nextCode >= maxCode && codeSize < 12)
        {
          maxCode <<= 1;
          codeSize++;
        }

        while (stackTop > 0)
        {
          stackTop--;
          out[pixelIndex++] = palette[pixelStack[stackTop] & 0xFF];

          if (toImage && pixelIndex == width)
          {
            graphics.drawPixels(out, false, 0, width, 0, row, width, 1, 0, 4444);
            pixelIndex = 0;
            row++;
          }
        }
      }

      stream.close();

      freeDecoder();

      return toImage ? image : out;
    }
    catch (Throwable e)
    {
      Display.getDisplay(GameCanvas.midlet).setCurrent(new Alert("load " + stream, e.toString(), null, AlertType.ERROR));
      try
      {
        stream.close();
      }
      catch (IOException x) {}

      return null;
    }
  }

  public static boolean loadMask(int id, int frames)
  {
    return decodeMask(GameMidlet.openResource(id), frames);
  }

  // Decodes a GIF into palette indices and builds frameCount palettes fading towards black.
  public static boolean decodeMask(InputStream stream, int frameCount)
  {
    try
    {
      int pixelPos = 0;
      int colorCount;
      byte[] header = new byte[12];

      stream.read(header, 0, 6);

      stream.read(header, 0, 7);
      colorCount = 2 << (header[4] & 7);

      short[] palette = new short[colorCount];
      for (int i = 0; i < colorCount; i++)
      {
        palette[i] = (short) (0xf000 | stream.read() >> 4 << 8 | stream.read() >> 4 << 4 | stream.read() >> 4);
      }

      boolean transparent = false;
      if (stream.read() == 33)
      {
        stream.read(header, 0, 12);
        if (transparent = (header[2] & 1) > 0)
        {
          palette[header[5] & 0xFF] = 0;
        }
      }
      else
      {
        stream.read(header, 0, 4);
      }

      palettes = new short[frameCount][colorCount];

      for (int remaining = frameCount; remaining > 0; remaining--)
      {
        for (int colorIndex = 0; colorIndex < colorCount; colorIndex++)
        {
          short color = palette[colorIndex];
          if (color == 0)
          {
            palettes[frameCount - remaining][colorIndex] = 0;
          }
          else
          {
            palettes[frameCount - remaining][colorIndex] = (short) (0xf000 | ((color & 0xF0F) * remaining / frameCount) & 0xF0F | ((color & 0xF0) * remaining / frameCount) & 0xF0);
          }
        }
      }

      int width = readShort(stream);
      int height = readShort(stream);

      pixels = null;
      pixels = new byte[width * height + 3];

      pixels[pixels.length - 3] = (byte) width;
      pixels[pixels.length - 2] = (byte) height;
      pixels[pixels.length - 1] = (byte) (transparent ? 1 : 0);

      stream.read(header, 1, 1);

      int minCodeSize = stream.read();
      if (minCodeSize < 2 || DEPTH_LIMIT < minCodeSize)
      {
        stream.close();
        return false;
      }

      // Table codes start above the clear and end codes, and each code adds at most one.
      int maxPixels = Math.min(4096, width * height + (1 << minCodeSize) + 2);

      if (pixelStack == null)
      {
        pixelStack = new byte[maxPixels + 1];
        suffix = new byte[maxPixels + 1];
        prefix = new short[maxPixels + 1];
      }

      codeSize = minCodeSize + 1;
      maxCode = 1 << codeSize;
      clearCode = 1 << minCodeSize;
      endCode = clearCode + 1;
      nextCode = firstCode = endCode + 1;
      bitCount = 0;
      blockSize = 0;

      int firstChar = 0;
      int prevCode = 0;

      int stackTop = 0;

      int code;
      while ((code = readBits(stream)) != endCode)
      {
        if (code == clearCode)
        {
          codeSize = minCodeSize + 1;
          nextCode = firstCode;
          maxCode = 1 << codeSize;
          do
          {
            code = readBits(stream);
          }
          while (code == clearCode);

          if (code == endCode)
          {
            break;
          }
          if (code >= nextCode)
          {
            code = 0;
          }

          prevCode = firstChar = code;
          pixels[pixelPos++] = (byte) code;
          continue;
        }

        int c = code;
        if (c >= nextCode)
        {
          c = prevCode;
          pixelStack[stackTop++] = (byte) firstChar;
        }
        while (c >= firstCode)
        {
          pixelStack[stackTop++] = suffix[c];
          c = prefix[c];
        }
        pixelStack[stackTop++] = (byte) c;

        if (nextCode < maxCode)
        {
          firstChar = c;
          suffix[nextCode] = (byte) firstChar;
          prefix[nextCode++] = (short) prevCode;
          prevCode = code;
        }

        if (nextCode >= maxCode && codeSize < 12)
        {
          maxCode <<= 1;
          codeSize++;
        }

        while (stackTop > 0)
        {
          stackTop--;
          pixels[pixelPos++] = (byte) (pixelStack[stackTop] & 0xFF);
        }
      }

      stream.close();

      freeDecoder();

      return true;
    }
    catch (Throwable e)
    {
      Display.getDisplay(GameCanvas.midlet).setCurrent(new Alert("load " + stream, e.toString(), null, AlertType.ERROR));
      try
      {
        stream.close();
      }
      catch (IOException x) {}

      return false;
    }
  }

  public static void releaseBuffers()
  {
    palettes = null;
    pixels = null;
  }

  public static short[][] getPalettes()
  {
    return palettes;
  }

  public static byte[] getPixels()
  {
    return pixels;
  }

  public static void freeDecoder()
  {
    pixelStack = null;
    suffix = null;
    prefix = null;

    System.gc();
  }
}
