import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
   private static final byte DEFAULT_STATE = 3;
   private byte state = 1;
   private Thread gameThread;
   private short[] hudBuffer;
   private short[] bottomBarPixels;
   private short[] frameBuffer;
   private boolean dirty;
   private boolean ghostReleased;
   private boolean eating;
   private boolean topBarDirty;
   private boolean bottomBarDirty;
   private boolean busy = false;
   private boolean gameOver = false;
   private boolean alive = true;
   private Sprite frameTimer;
   private Block[] bonuses;
   private Block[] enemies;
   private int countdown = 35;
   private int activeIndex;
   private Player2 player;
   private Player2[] lanes;
   private static byte[][] cells;
   private Point playerPos = new Point(0, 0);
   private int heading;
   private boolean leftHeld;
   private boolean needsRedraw;
   private boolean movingForward;
   private boolean downHeld;
   private boolean fireHeld;
   private boolean downHeld2;
   private boolean checkPickups;
   private boolean key2Pressed;
   private boolean fallen;
   private boolean key3Pressed;
   private int centerDepth = 0;
   private static final int CENTER_X = 88;
   private int moveSpeed = 4;
   private boolean hasBonusItem;
   private boolean bonusFlash;
   private short[] fullPixels;
   private byte loadPercent;
   private boolean hudDirty2 = false;
   private byte marker;
   private String[] mainMenu;
   private String[] settingsMenu;
   private String[] helpMenu;
   private String[] messageLines;
   private String[] confirmMenu;
   private String[] levelMenu;
   private String[] scoreMenu;
   private byte mainCursor = 0;
   private byte settingsCursor = 0;
   private byte confirmCursor = 0;
   private Sprite menuSprite;
   private int actionCooldown;
   private int timer;
   private byte frame = 1;
   private byte infoLabelSource = 1;
   private byte defaultInfoSource = 1;
   private String titleText;
   private String optionLabelB;
   private String optionLabelC;
   private String infoLabelA;
   private String creditsText;
   private String infoLabelC;
   private String subtitleText;
   private String errorText;
   private String helpTitle;
   private String footerText;
   private String centerText;
   private int delayCounter;
   private Sprite accentSprite;
   private boolean cursorBlink;
   private boolean compactMenu;
   private boolean backgroundDrawn = false;
   public static final Font menuFont = Font.getFont(0, 1, 8);
   private static final int HORIZON_Y = 145;
   private static final int ITEM_SPACING = 14;
   private static short[] sqrtTable;
   private boolean keysEnabled;
   private String[] keyLabels;
   private String[] charMenu;
   private String[] helpLines;
   private byte symbolCount;
   private byte helpOffset;
   private int cursorY;
   public static GameMidlet midlet;
   private Sound sound;
   static int globalTick;

   private void triggerAttack() {
      // While the cooldown runs, the call does nothing. A failed shot returns before any cooldown
      // is set, so it can be retried on the next frame.
      if (this.actionCooldown > 0) {
         return;
      }

      if (!this.player.ranged) {
         this.player.weapon.use(1);
         this.actionCooldown = 3;

         // wake up every active block close enough to the player
         for (int i = 0; i < this.bonuses.length; i++) {
            Block block = this.bonuses[i];
            // Melee alerts only active blocks within 90 units of the player. The ranged path
            // alerts none.
            if (!block.inactive && block.position.distanceTo(this.playerPos.x, this.playerPos.y) < 90) {
               this.alertBlock(block, this.player.alertLevel);
            }
         }
         return;
      }

      if (!this.player.shoot(this.playerPos, 0, this.heading, this.centerDepth)) {
         return;
      }

      this.dirty = true;
      this.eating = true;
      this.actionCooldown = 4;
      // After a successful shot, lanes 1 and 2 also pass key 7 or 8 on to handleKey. Other lanes
      // do not.
      switch (this.activeIndex) {
         case 1:
            this.handleKey(7);
            break;
         case 2:
            this.handleKey(8);
      }
   }

   /**
    * Tries the next lane first, with selectLevel wrapping past the end to 0. Then it scans
    * forward, then from 0. For example, with 4 lanes, current 2 and only lane 0 available, it
    * selects 3, finds nothing after it, then picks 0. If no lane is available it stays on the
    * first lane it tried.
    */
   private void advanceLevel() {
      this.selectLevel(this.activeIndex + 1);
      if (this.lanes[this.activeIndex].available) {
         return;
      }

      for (int i = this.activeIndex + 1; i < this.lanes.length; i++) {
         if (this.lanes[i].available) {
            this.selectLevel(i);
            break;
         }
      }

      if (this.lanes[this.activeIndex].available) {
         return;
      }

      // This scan stops at activeIndex inclusive, so every lane has been tested once across the
      // three steps.
      for (int i = 0; i <= this.activeIndex; i++) {
         if (this.lanes[i].available) {
            this.selectLevel(i);
            break;
         }
      }
   }

   /**
    * An index at or past the end wraps to 0. Every call, even a repeat, raises the redraw flags
    * dirty, ghostReleased and eating.
    */
   private void selectLevel(int index) {
      if (index >= this.lanes.length) {
         index = 0;
      }

      this.activeIndex = index;
      this.player = this.lanes[index];
      this.dirty = true;
      this.ghostReleased = true;
      this.eating = true;
   }

   private static final void initSqrtTable() {
      byte[] raw = GameMidlet.readBytes(16);
      sqrtTable = new short[raw.length];

      // Bytes are signed, so negatives get 256 added to read them as 0..255. For example, -1
      // becomes 255.
      for (int i = 0; i < raw.length; i++) {
         sqrtTable[i] = (short)(raw[i] + (raw[i] < 0 ? 256 : 0));
      }
   }

   // Integer square root: table lookup for a first guess, refined by Newton steps.
   public static final int integerSqrt(long value) {
      long guess;
      if (value >= 65536L) {
         if (value >= 16777216L) {
            if (value >= 268435456L) {
               if (value >= 1073741824L) {
                  // 4294836225 is 65535 squared. Anything at or above it, including values past
                  // 2^32, is clamped to 65535 so the result fits in 16 bits.
                  if (value >= 4294836225L) {
                     return 65535;
                  }

                  // value >> 24 is 64..255 here. The entry is shifted back up by half of 24 bits,
                  // less the 4 fractional bits, giving 8.
                  guess = sqrtTable[(int)(value >> 24)] << 8;
               } else {
                  guess = sqrtTable[(int)(value >> 22)] << 7;
               }
            } else if (value >= 67108864L) {
               guess = sqrtTable[(int)(value >> 20)] << 6;
            } else {
               guess = sqrtTable[(int)(value >> 18)] << 5;
            }

            // Each Newton step rounds up through the +1. The single decrement below then brings an
            // overshoot back down to the floor root. Above 2^24 the first guess is coarser, so it
            // takes two steps.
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

         // One Newton step is enough in this range, because the first guess keeps more table bits.
         guess = (guess + 1L + value / guess) / 2L;
         if (guess * guess > value) {
            guess--;
         }

         return (int)guess;
      } else if (value >= 256L) {
         if (value >= 4096L) {
            if (value >= 16384L) {
               // Below 65536 the table value is shifted down instead, and +1 makes the guess start
               // high so that one decrement is the only correction needed.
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
         // Under 256 the table is read directly. For example, an entry of 48 gives 48 >> 4 = 3.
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

         while (dx >= 0) {
            if (cells[y1][x1] != 0) {
               return true;
            }

            // A positive error means the minor axis is due a step, so the move is diagonal.
            // Otherwise only the major axis advances.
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
    * Only one game thread is ever started. run2 clears the reference, which lets a later call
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

   public void run2() {
      this.gameThread = null;
   }

   /**
    * The state 8 screen is painted synchronously before the one-second pause, so it stays visible
    * while the app shuts down.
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

      this.run2();
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }

   public final void keyPressed(int key) {
      switch (this.state) {
         case 0:
            // Space (32) is treated as the select key -5 before it is mapped to an action.
            key = key == 32 ? -5 : key;
            switch (this.getValueAt(key)) {
               case 0:
                  this.checkPickups = true;
                  break;
               case 1:
                  this.fallen = true;
                  break;
               case 2:
                  this.key2Pressed = true;
                  break;
               case 3:
                  this.key3Pressed = true;
                  break;
               case 4:
                  this.movingForward = true;
                  this.moveSpeed = 4;
                  break;
               case 5:
                  this.downHeld = true;
                  this.moveSpeed = 4;
                  break;
               case 6:
                  this.leftHeld = true;
                  break;
               case 7:
                  this.needsRedraw = true;
                  break;
               case 8:
                  this.fireHeld = true;
                  break;
               case 9:
                  this.downHeld2 = true;
                  break;
               case 10:
                  if (this.hasBonusItem) {
                     this.bonusFlash = !this.bonusFlash;
                  }
                  break;
               case 11:
                  this.hudDirty2 = !this.hudDirty2;
                  break;
               case 12:
                  this.applySound();
                  this.backgroundDrawn = false;
                  this.cursorBlink = false;
                  // After this inner switch ends, control falls into the shared break of the empty
                  // states below.
                  this.setState((byte)3);
            }
         case 1:
         case 7:
         case 8:
         case 10:
            break;
         case 2:
            this.stopSounds();
            this.clearPlayers();
            this.backgroundDrawn = false;
            this.setState((byte)3);
            break;
         case 3:
            switch (key) {
               case -7:
                  if (!this.alive && !this.busy && !this.gameOver) {
                     this.setState((byte)0);
                     this.applySound();
                  }
                  break;
               case -5:
               case 32:
               case 53:
                  this.handleMenuAction(this.mainCursor);
                  break;
               case -2:
                  if (this.mainCursor + 1 < this.mainMenu.length) {
                     this.mainCursor++;
                  }
                  break;
               case -1:
                  // When the menu is not compact, entry 0 is never drawn (paint starts at 1), so
                  // the cursor cannot move up onto it.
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
                  if (!this.alive && !this.busy && !this.gameOver) {
                     this.setState((byte)0);
                     this.applySound();
                     this.marker = 0;
                  }
                  break;
               case -2:
                  // Six lines are visible at once, so the scroll stops when the last line is on
                  // screen. For example, with 10 lines marker tops out at 4.
                  if (this.marker + 6 < this.helpMenu.length) {
                     this.marker++;
                  }
                  break;
               case -1:
                  if (this.marker > 0) {
                     this.marker--;
                  }
                  break;
               default:
                  this.setState((byte)3);
                  this.marker = 0;
            }
            break;
         case 5:
            switch (key) {
               case -5:
               case 32:
               case 53:
                  // The score and level screens can be left only after countdown reaches 0.
                  // Scrolling works at any time.
                  if (this.countdown <= 0) {
                     this.setState((byte)3);
                  }
                  break;
               case -2:
                  if (this.marker + 6 < this.scoreMenu.length) {
                     this.marker++;
                  }
                  break;
               case -1:
                  if (this.marker > 0) {
                     this.marker--;
                  }
            }
            break;
         case 6:
            switch (key) {
               case -5:
               case 32:
               case 53:
                  if (this.countdown <= 0) {
                     this.setState((byte)3);
                  }
               // The select case falls through into the break here, so it never reaches the
               // scrolling cases.
               case -4:
               case -3:
               default:
                  break;
               case -2:
                  if (this.marker + 6 < this.levelMenu.length) {
                     this.marker++;
                  }
                  break;
               case -1:
                  if (this.marker > 0) {
                     this.marker--;
                  }
            }
            break;
         case 9:
            // Any key resets the delay counter on this screen.
            this.delayCounter = 0;
            break;
         case 11:
            switch (key) {
               case -5:
               case 32:
               case 53:
                  // The forced repaint shows the blinking cursor before the check runs. If
                  // findUnusedValue returns a name, it is shown in state 10 for three seconds on
                  // this thread. Then state 11 and the previous subtitle are restored.
                  if (this.cursorY == 0) {
                     this.cursorBlink = true;
                     this.repaint();
                     this.serviceRepaints();
                     String name = this.findUnusedValue();
                     if (name == null) {
                        this.setState((byte)12);
                        this.saveBuffer();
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
               case 53:
                  this.handleAction(this.settingsCursor);
               case -4:
               case -3:
               default:
                  break;
               case -2:
                  if (this.settingsCursor + 1 < this.settingsMenu.length) {
                     this.settingsCursor++;
                  }

                  // Entries 1 and 2 are never selectable. Moving down from 0 jumps to 3, and
                  // moving up from 3 lands on 0.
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
               case 53:
                  this.cursorBlink = true;
                  this.repaint();
                  this.serviceRepaints();
                  // For cases 0 to 3, the blink repaint above happens first. Entry 1 never acts;
                  // it is also skipped by the navigation below.
                  switch (this.confirmCursor) {
                     case 0:
                        this.infoLabelSource = this.defaultInfoSource;
                        this.setState((byte)3);
                        break;
                     case 1:
                        break;
                     case 2:
                        this.advanceSpeed();
                        break;
                     case 3:
                        this.saveVolume();
                        this.loadGame(false, false);
                        this.alive = false;
                        this.compactMenu = true;
                        this.confirmCursor = 0;
                  }
               // The select case falls through into this break.
               case -4:
               case -3:
               default:
                  break;
               case -2:
                  if (this.confirmCursor + 1 < this.confirmMenu.length) {
                     this.confirmCursor++;
                  }

                  // Entry 1 is skipped in both directions.
                  if (this.confirmCursor == 1) {
                     this.confirmCursor = 2;
                  }
                  break;
               case -1:
                  if (this.confirmCursor > 0) {
                     this.confirmCursor--;
                  }

                  if (this.confirmCursor == 1) {
                     this.confirmCursor = 0;
                  }
            }
            break;
         case 14:
            switch (key) {
               case -5:
               case 32:
               case 53:
                  this.setState((byte)9);
                  this.alive = false;
                  this.marker = 0;
                  this.applySound();
                  break;
               case -2:
                  if (this.marker + 6 < this.messageLines.length) {
                     this.marker++;
                  }
                  break;
               case -1:
                  if (this.marker > 0) {
                     this.marker--;
                  }
            }
      }
   }

   private void initHelpPage() {
      this.helpOffset = 110;
      this.symbolCount = 13;
      this.helpLines = new String[4];
      this.helpLines[0] = this.helpTitle;
      this.helpLines[1] = "";
   }

   private void loadStrings2() {
      this.resetTables();

      for (int i = 0; i < this.symbolCount; i++) {
         this.addLabel(midlet.getString(270 + i));
      }

      // Key codes 48 to 57 are the ASCII digits, 35 is '#' and 42 is '*'. The negative codes below
      // are the FullCanvas soft keys (-6, -7), the direction keys (-1 up, -2 down, -3 left, -4
      // right) and select (-5). Their labels are built from the seven strings starting at 285.
      this.setSettingEntry(48, "0", 3);
      this.setSettingEntry(49, "1", 0);
      this.setSettingEntry(51, "3", 2);
      this.setSettingEntry(54, "6", 5);
      this.setSettingEntry(56, "8", 7);
      this.setSettingEntry(50, "2", 6);
      this.setSettingEntry(52, "4", 4);
      this.setSettingEntry(53, "5", 1);
      this.setSettingEntry(55, "7", 8);
      this.setSettingEntry(57, "9", 9);
      this.setSettingEntry(35, "#", 10);
      this.setSettingEntry(42, "*", 11);
      int index = 285;
      String label0 = midlet.getString(index++);
      String label1 = midlet.getString(index++);
      String label2 = midlet.getString(index++);
      String label3 = midlet.getString(index++);
      String label4 = midlet.getString(index++);
      String label5 = midlet.getString(index++);
      String label6 = midlet.getString(index++);
      this.setSettingEntry(-6, label6 + " " + label0, 2);
      this.setSettingEntry(-7, label6 + " " + label1, 12);
      this.setSettingEntry(-2, label5 + " " + label2, 7);
      this.setSettingEntry(-3, label5 + " " + label0, 4);
      this.setSettingEntry(-1, label5 + " " + label3, 6);
      this.setSettingEntry(-4, label5 + " " + label1, 5);
      this.setSettingEntry(-5, label5 + " " + label4, 1);
      this.skipEmptyRows();
   }

   public final void keyReleased(int key) {
      // Releases are ignored unless keysEnabled is set. Releasing forward or back also resets
      // moveSpeed to 4.
      if (this.keysEnabled) {
         int action = this.getValueAt(key);
         switch (action) {
            case 4:
               this.movingForward = false;
               this.moveSpeed = 4;
               break;
            case 5:
               this.downHeld = false;
               this.moveSpeed = 4;
               break;
            case 6:
               this.leftHeld = false;
               break;
            case 7:
               this.needsRedraw = false;
               break;
            case 8:
               this.fireHeld = false;
               break;
            case 9:
               this.downHeld2 = false;
         }
      }
   }

   private void renderMenuBuffer() {
      // The tinted menu background is built once. Code that returns to the main menu clears
      // backgroundDrawn so it is rebuilt.
      if (this.backgroundDrawn) {
         return;
      }

      this.tintRect(64982, 176, 131, 0, 0, this.frameBuffer, 70);
      this.clearLightMap(this.frameBuffer);
      this.backgroundDrawn = true;
   }

   private void drawFrame(Graphics graphics, DirectGraphics directGraphics, int format) {
      // The 176x208 screen is split into a 38-row top bar, a 131-row play area starting at y 38,
      // and a 39-row bottom bar starting at y 169 (38 + 131 + 39 = 208).
      directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
      directGraphics.drawPixels(this.bottomBarPixels, false, 0, 176, 0, 169, 176, 39, 0, format);
      if (this.alive) {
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
         this.clearLightMap(this.frameBuffer);
         directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
      }
   }

   private String formatInfoLine(String label) {
      String text = "";

      switch (this.infoLabelSource) {
         case 0:
            text = this.infoLabelA;
            break;
         case 1:
            text = this.creditsText;
            break;
         case 2:
            text = this.infoLabelC;
      }

      return label + ": " + text;
   }

   private void setBackgroundColor(Graphics graphics) {
      graphics.setColor(14540134);
   }

   public final void paint(Graphics graphics) {
      try {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
         // 4444 is the DirectGraphics 16-bit ARGB 4444 pixel type, matching the short[] buffers.
         int format = 4444;
         switch (this.state) {
            case 0:
            case 7:
               // The bars are redrawn only when flagged, while the play area is drawn every frame.
               // Afterwards the case falls into the break.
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
               // The loading bar is 2 pixels high at the bottom. For example, 50 percent gives 176
               // * 50 / 100 = 88 pixels.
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
               // Nothing is painted until the menu background has been built.
               if (!this.backgroundDrawn) {
                  return;
               }

               this.drawFrame(graphics, directGraphics, format);
               graphics.setFont(menuFont);
               graphics.setColor(0, 0, 0);
               int i = 0;
               // In a non-compact menu, entry 0 is hidden, which matches the cursor limit in
               // keyPressed.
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
               this.drawTextLines(this.helpMenu, this.marker, 6, 131, graphics);
               break;
            case 5:
               directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
               graphics.setFont(menuFont);

               // The whole play buffer is refilled with one colour before the text is drawn,
               // replacing any game image.
               for (int j = 0; j < this.frameBuffer.length; j++) {
                  this.frameBuffer[j] = -256;
               }

               this.clearLightMap(this.frameBuffer);
               directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
               graphics.setColor(0, 0, 0);
               this.drawTextLines(this.scoreMenu, this.marker, 6, 131, graphics);
               break;
            case 6:
               graphics.setFont(menuFont);

               for (int j = 0; j < this.frameBuffer.length; j++) {
                  this.frameBuffer[j] = -2177;
               }

               this.clearLightMap(this.frameBuffer);
               directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
               graphics.setColor(0, 0, 0);
               this.drawTextLines(this.levelMenu, this.marker, 6, 131, graphics);
               break;
            case 9:
               directGraphics.drawPixels(this.hudBuffer, false, 0, 176, 0, 0, 176, 38, 0, format);
               directGraphics.drawPixels(this.bottomBarPixels, false, 0, 176, 0, 169, 176, 39, 0, format);
               graphics.setFont(menuFont);
               graphics.setColor(0, 0, 0);
               this.drawSpriteMasked(this.accentSprite, 10, 47, 176, this.frameBuffer);
               directGraphics.drawPixels(this.frameBuffer, false, 0, 176, 0, 38, 176, 131, 0, format);
               // Anchor 17 is HCENTER | TOP and 88 is the screen's horizontal centre. Below, 65 is
               // HCENTER | BASELINE.
               graphics.drawString(this.centerText, 88, 103 - menuFont.getHeight() / 2, 17);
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
               graphics.drawString(this.subtitleText, 88, 103 - menuFont.getHeight() / 2, 65);
               graphics.drawString(this.errorText, 88, 123 - menuFont.getHeight() / 2, 65);
               break;
            case 11:
               this.drawFrame(graphics, directGraphics, format);
               graphics.setFont(menuFont);
               graphics.setColor(0, 0, 0);
               this.cursorBlink = this.drawSettings(graphics, this.cursorBlink);
               break;
            case 12:
               this.drawFrame(graphics, directGraphics, format);
               graphics.setFont(menuFont);
               graphics.setColor(0, 0, 0);

               for (int j = 0; j < this.settingsMenu.length; j++) {
                  String label = this.settingsMenu[j];
                  // Rows 2 and 3 show their current value after the label. Row 2 can be seen but
                  // not selected.
                  if (j == 3) {
                     String text = "";
                     switch (this.frame) {
                        case 0:
                           text = this.titleText;
                           break;
                        case 1:
                           text = this.optionLabelB;
                           break;
                        case 2:
                           text = this.optionLabelC;
                     }

                     label = label + ": " + text;
                  } else if (j == 2) {
                     label = this.formatInfoLine(label);
                  }

                  this.drawOption(j, this.settingsCursor, label, this.settingsMenu, graphics);
               }
               break;
            case 13:
               this.drawFrame(graphics, directGraphics, format);
               graphics.setFont(menuFont);
               graphics.setColor(0, 0, 0);

               for (int j = 0; j < this.confirmMenu.length; j++) {
                  String label = this.confirmMenu[j];
                  if (j == 2) {
                     label = this.formatInfoLine(label);
                  }

                  this.drawOption(j, this.confirmCursor, label, this.confirmMenu, graphics);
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
               this.drawTextLines(this.messageLines, this.marker, 6, 131, graphics);
         }
      } catch (Exception e) {
      }
   }
}
