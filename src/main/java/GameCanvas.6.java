import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;

public class GameCanvas extends FullCanvas implements Runnable {
    private boolean gameOver = false;
    public static short[] sinTable;
    private short[] colorTable;
    private short[] hudBuffer;
    private static final byte DEFAULT_STATE = 3;
    private boolean busy = false;
    private static final byte STATE = 3;
    private int countdown2;
    private boolean levelReset = false;
    private Block[] bonuses;
    private Enemy[] spawners;
    private Item[] buttons;
    private int currentIndex;
    private int fileVersion;
    private int countdown = 35;
    private Area[] sprites;
    private short[] bottomBarPixels;
    private short[] frameBuffer;
    private int activeIndex;
    private boolean dirty;
    private boolean itemsDirty;
    private boolean extraDirty;
    private boolean topBarDirty;
    private Player2 player;
    private boolean hudDirty;
    private boolean bonusDirty;
    private boolean ghostReleased;
    private boolean ended;
    private boolean levelDigitsDirty;
    private boolean eating;
    private boolean bottomBarDirty;
    private Item[] blocks;
    private Item[] gates;
    private static byte[][] cells;
    private static byte[][] leftEdges;
    private static byte[][] rightEdges;
    private static byte[][] downEdges;
    private Sprite[] nodes;
    private int extraSlots;
    private int[] animFrames;
    private Point playerPos = new Point(0, 0);
    private int heading;
    private boolean key2Pressed;
    private static final int HEIGHT = 88;
    private boolean darkenNext;
    private int fadeLevel = 16;
    private boolean fadingIn = false;
    private int heightOffset = 0;
    private boolean hasBonusItem;
    private boolean bonusFlash;
    private byte[] randomBytes;
    private int playerX;
    private byte randomValue;
    private Sprite bonusSprite;
    private int flashTimer = -1;
    private byte mode;
    private short[] fullPixels;
    private boolean hudDirty2 = false;
    private byte marker;
    private String[] messageLines;
    private byte mainCursor = 0;
    private short[][] digitBitmaps;

    private void renderSprites(byte[] depth, short[] pixels, Area[] areas) {
        // sinTable holds one 1024-step turn in Q15. A quarter turn is 256 steps, so sin(256 -
        // heading) is cos(heading) and sin(-heading) is -sin(heading). Together they rotate world
        // offsets into view space.
        short cosine = (short)sinTable[256 - heading & 0x3FF];
        short sine = (short)sinTable[-heading & 0x3FF];
        int viewX = playerPos.x;
        int viewY = playerPos.y;

        for (Area area : areas) {
            if (area.visible) {
                // forward is the distance along the view direction in world units, 256 per tile.
                // Only objects 1..2031 ahead are projected; the rest get depth -1.
                int forward = (cosine * (area.x - viewX) >> 15) + (sine * (area.y - viewY) >> 15);
                if (forward > 0 && forward < 2032) {
                    int scale = (forward << 3) + 400;
                    if (scale != 0) {
                        int newState = 0;
                        switch (area.kind()) {
                            case 2: {
                                // Relative facing in 1024 units. State 1 means the object points
                                // within a quarter turn of the viewer's heading. The two angles
                                // must differ by less than a full turn, or the remainder goes
                                // negative.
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
                                // The turn is split into eight 128-unit sectors. A negative angle
                                // is wrapped only once, so angle must be at least -1024. Even
                                // sectors pick the viewer side by the dominant axis; odd
                                // (diagonal) sectors pick it by quadrant.
                                int sector = (angle < 0 ? angle + 1024 : angle) >> 7;
                                int dir;
                                if ((sector & 1) == 0) {
                                    if (java.lang.Math.abs(dxs) > java.lang.Math.abs(dys)) {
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
                                // dir is 0..3 and sector is 0..7, so the index stays inside the
                                // 32-entry table.
                                newState = directionTable[sector + (dir << 3)];
                                break;
                            }
                        }
                        if (newState != area.state) {
                            area.setState(newState);
                        }
                        Sprite sprite = area.getSprite();
                        // For example, forward 100 gives scale 1200, so a 32-pixel-wide sprite
                        // becomes 32*2048/1200 = 54 pixels.
                        int sx = (sprite.getWidth() << 11) / scale;
                        int sy = (sprite.getHeight() << 11) / scale;
                        if (area.doubled) {
                            sx <<= 1;
                            sy <<= 1;
                        }
                        // The lateral offset is projected onto a 176-wide screen centred on column
                        // 88, then shifted left by half the sprite width. The +10 keeps near
                        // objects from dividing by a tiny value.
                        area.screenX = 88 - ((sine * (area.x - viewX) >> 15) + (-cosine * (area.y - viewY) >> 15)) * 176 / (forward + 10) - (sx >> 1);
                        // At baseHeight 0 the sprite centre sits on row 65 (131/2); a larger
                        // baseHeight lifts it.
                        area.screenY = 131 * (forward - (area.baseHeight << 3)) / (forward << 1) - (sy >> 1);
                        // forward is below 2032, so forward>>4 is at most 126 and never turns
                        // negative as a byte. -1 stays reserved for hidden.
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

        // The loop walks backwards from the last entry and stops at the first depth of -1. The
        // sorted array must therefore keep hidden entries below all visible ones, or visible ones
        // are skipped. areas must not be empty, or the first index read is -1.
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
     * Copies a block width pixels wide from colorTable into dest at the same x and rows. Both use
     * a 176-pixel stride; srcOffset shifts only the source.
     */
    private void copyRows(int x, int startRow, int width, int rows, int srcOffset, short[] dest) {
        int end = (startRow + rows) * 176;
        int row = startRow * 176;
        while (row < end) {
            System.arraycopy(this.colorTable, srcOffset + x + row, dest, x + row, width);
            row += 176;
        }
    }

    /**
     * Only flagged HUD regions are redrawn. Each section also clears its group flag. Any code that
     * sets a section flag must therefore set hudDirty or dirty too, as markAllDirty and
     * updateTimerDisplay do.
     */
    private void drawHud() {
        if (hudDirty) {
            if (ended) {
                this.copyRows(79, 0, 17, 22, 0, hudBuffer);
                if (!busy) {
                    // countdown2 is 0..100, so the fill starts at row 20 (empty) down to row 0
                    // (full). For example, 50 starts at row 10 of the 22-row mask.
                    int barHeight = 20 - countdown2 * 20 / 100;
                    fillColorMasked((short)-256, animator.getFrame(0), barHeight, 17, 22, 79, 0, 176, hudBuffer);
                }

                ended = false;
                hudDirty = false;
                topBarDirty = true;
            }

            if (levelDigitsDirty) {
                this.copyRows(145, 14, 20, 14, 0, hudBuffer);
                int x = 145;
                int _digit = 10;

                for (int place = 1; _digit >= place; x += 10) {
                    blitMasked(digitBitmaps[currentIndex / _digit % 10], 10, 14, x, 14, 176, hudBuffer);
                    _digit /= 10;
                }

                levelDigitsDirty = false;
                hudDirty = false;
                topBarDirty = true;
            }
        }

        if (dirty) {
            // 6688 is 38*176: the bottom-bar background starts 38 rows into colorTable.
            int srcOffset = 6688;
            int x;
            int y;
            if (ghostReleased) {
                Sprite weaponSprite = player.weapon.area.getSprite();
                this.copyRows(0, 9, 39, 29, srcOffset, bottomBarPixels);
                drawSpriteMasked(weaponSprite, 0, 9, 176, bottomBarPixels);
                x = 44;
                y = 15;
                this.copyRows(x, y, 15, 15, srcOffset, bottomBarPixels);
                if (player.hasWeapon) {
                    drawSpriteMasked(player.items[0].area.getSprite(), x, y, 176, bottomBarPixels);
                }

                ghostReleased = false;
                dirty = false;
                bottomBarDirty = true;
            }

            if (eating) {
                this.copyRows(64, 15, 20, 14, srcOffset, bottomBarPixels);
                if (player.hasWeapon) {
                    x = 64;
                    int _digit = 10;

                    for (int place = 1; _digit >= place; x += 10) {
                        blitMasked(digitBitmaps[player.score / _digit % 10], 10, 14, x, 15, 176, bottomBarPixels);
                        _digit /= 10;
                    }
                }

                eating = false;
                dirty = false;
                bottomBarDirty = true;
            }

            if (itemsDirty) {
                int spacing = buttons[0].area.getSprite().getWidth();
                // Clears room for four slots of the first button's width.
                this.copyRows(100, 15, 4 * spacing, buttons[0].area.getSprite().getHeight(), srcOffset, bottomBarPixels);
                if (buttons.length > 0) {
                    y = 0;

                    for(x = 100; y < buttons.length; x += spacing) {
                        Item li = buttons[y];
                        if (li.active) {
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

            if (extraDirty) {
                this.copyRows(86, 13, 13, 20, srcOffset, bottomBarPixels);
                if (hasExitFlag) {
                    drawSpriteMasked(altOverlay, 86, 13, 176, bottomBarPixels);
                }

                extraDirty = false;
                dirty = false;
                bottomBarDirty = true;
            }
        }

    }

    /**
     * Clamps timerValue into 0..100 and flags the timer bar. force repaints even when the value is
     * unchanged.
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
        ended = true;
        hudDirty = true;
    }

    /**
     * With infoLabelSource 2, gains shrink by 5 but stay at least 1, and losses grow by 2. With 0,
     * gains grow by 5. Any other value passes delta through. Only the upper bound is clamped here;
     * the lower one is applied in updateTimerDisplay.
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
            darkenNext = true;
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
     * Reads column, row and facing bytes. The position lands in the middle of a 256-unit tile, and
     * facing counts eighths of a turn, 128 units each.
     */
    private void readViewpoint(DataInputStream stream) throws IOException {
        byte col = stream.readByte();
        byte row = stream.readByte();
        byte facing = stream.readByte();
        playerPos.x = col * 256 + 128;
        playerPos.y = row * 256 + 128;
        heading = facing * 128;
        // Outside level 1, only the four axis facings are accepted; any other facing throws. The
        // tile behind the start, opposite the facing, is marked 4 in that side's grid. The start
        // must not lie on the map border.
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
     * True when count+1 is a multiple of 5, e.g. for 4 or 9.
     */
    private boolean isEveryFifth(int count) {
        ++count;
        return count - count / 5 * 5 == 0;
    }

    private Sprite animator;
    private Sprite fallback;
    private int tileX;
    private int pendingCount;
    private int tileLayer;
    private byte frame = 1;
    private static final byte MIN_FRAMES = 0;
    private byte infoLabelSource = 1;
    private String optionLabelB;
    private String subtitleText;
    private String centerText;
    private int delayCounter;
    private boolean compactMenu;
    private boolean hasExitFlag;
    private Sprite altOverlay;
    private int scoreValue = 0;
    private static final byte STEP_LIMIT = 8;
    private int timerValue;
    public static final Font menuFont = Font.getFont(0, 1, 8);
    private static final int BONUS_X = 157;
    // sprite frame per (sector, viewer side) pair, indexed by sector + (side << 3)
    private static final int[] directionTable = {1, 2, 2, 0, 0, 3, 3, 1, 3, 1, 1, 2, 2, 0, 0, 3, 0, 3, 3, 1, 1, 2, 2, 0, 2, 0, 0, 3,
            3, 1, 1, 2};
    private byte[] auxBytes;
    public static GameMidlet midlet;

    /**
     * tileLayer 0..3 picks the grid, pendingCount is the row and tileX the column. Any other layer
     * value writes nothing.
     */
    private void setTileAt(byte value) {
        switch(tileLayer) {
            case 0:
                cells[pendingCount][tileX] = value;
                break;
            case 1:
                leftEdges[pendingCount][tileX] = value;
                break;
            case 2:
                rightEdges[pendingCount][tileX] = value;
                break;
            case 3:
                downEdges[pendingCount][tileX] = value;
        }

    }

    /**
     * A level past fileVersion ends the run instead of loading. Otherwise the old level's
     * references are dropped and collected before the new resource is read, keeping peak heap low.
     */
    private void loadLevel(int level) throws IOException {
        if (level > fileVersion) {
            compactMenu = false;
            mainCursor = 1;
            gameOver = true;
            saveFlag(true);
            countdown = 35;
            setState((byte)6);
        } else {
            setState((byte)10);
            currentIndex = level;
            hasBonusItem = false;
            bonusFlash = false;
            scoreValue = 0;
            marker = 0;
            hasExitFlag = false;
            markAllDirty();
            releaseSounds();
            randomBytes = null;
            System.gc();

            int i;
            for(i = 0; i < animFrames.length; ++i) {
                animFrames[i] = 0;
            }

            // -4096 is 0xF000: opaque, with all colour bits zero.
            for(i = 0; i < frameBuffer.length; ++i) {
                frameBuffer[i] = -4096;
            }

            clearLightMap(frameBuffer);
            levelReset = true;
            hudDirty2 = false;
            sprites = null;
            bonuses = null;
            blocks = null;
            gates = null;
            spawners = null;
            System.gc();
            // Level resources start at id 19 for level 1.
            byte[] levelData = GameMidlet.loadResource(18 + level);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(levelData));
            // Reads must follow the resource's order: heightOffset, mode, items, viewpoint,
            // enemies, bonuses, messages, spawners, exits, tile layers, trailer, then the byte 42
            // checked below.
            heightOffset = stream.readByte();
            byte newMode = stream.readByte();
            int y;
            // mode 0 means no mode node has been built yet. Later, the node is rebuilt only when
            // the mode changes.
            if (mode != 0) {
                if (newMode != mode) {
                    nodes[9 + mode - 1] = null;
                    mode = newMode;
                    initNode(9 + mode);
                }
            } else {
                mode = newMode;
                initNode(9 + mode);
            }

            // Levels 5 and up drop the three extra nodes. Earlier levels create them only if they
            // are absent.
            if (level >= 5) {
                for(i = 0; i < 3; ++i) {
                    nodes[9 + extraSlots + i] = null;
                }
            } else if (nodes[9 + extraSlots] == null) {
                int x = 79;
                y = 1;

                for(i = 0; i < 3; ++i) {
                    nodes[9 + extraSlots + i] = new Sprite(x++, y);
                }
            }

            centerText = midlet.getString(300 + level);
            String[] lines;
            // A message therefore appears on level 1 and on every level divisible by 5.
            if (level != 1 && !isEveryFifth(level - 1)) {
                messageLines = null;
            } else {
                lines = new String[1];
                lines[0] = midlet.getString(261 + level / 5);
                messageLines = wrapText(156, lines, menuFont);
            }

            readItems(stream);
            // Runs after readItems and uses whatever tile position and layer are set at that
            // point.
            if (level == fileVersion) {
                setTileAt((byte)(9 + mode));
            }

            System.gc();
            readViewpoint(stream);
            combineInputs();
            // fallback exists only while the player is being set up.
            fallback = new Sprite(59, 1);
            initPlayer();
            copyLastToSlot3();
            fallback = null;
            readEnemies(stream);
            readBonuses(stream);
            System.gc();
            readMessages(stream);
            readSpawners(stream);
            readExits(stream);
            readTileLayers(stream);
            readTrailer(stream);
            // A trailing byte other than 42 means the layout did not match this reader, and
            // loading throws.
            if (stream.readByte() != 42) {
                throw new RuntimeException();
            }

            stream.close();
            levelData = null;
            stream = null;
            System.gc();
            clearLevelState();
            randomBytes = new byte[256];

            for(i = 0; i < randomBytes.length; ++i) {
                randomBytes[i] = (byte)((GameMidlet.random(3) - 1) * GameMidlet.random(10));
            }

            playerX = 0;
            delayCounter = 25;
            initTimer();
            clearState();
            initSprites();
            // The level starts black and fades in.
            fadeLevel = 0;
            fadingIn = true;
            loseLife();
        }
    }

    private void markAllDirty() {
        ended = true;
        levelDigitsDirty = true;
        ghostReleased = true;
        itemsDirty = true;
        bonusDirty = true;
        extraDirty = true;
        eating = true;
        hudDirty = true;
        dirty = true;
    }

    /**
     * Zero pixels are transparent. Columns run right to left in a do-while, so srcWidth must be at
     * least 1.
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

    private void drawSpriteMasked(Sprite sprite, int x, int y, int stride, short[] dest) {
        byte[] indices = sprite.indices;
        short[] palette = sprite.frames[0];
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        // Sizes above 127 come back negative and are mapped back into 128..255; for example, -56
        // becomes 200.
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
     * Every opaque source pixel in rows startRow..endRow-1 gets the layer's palette index for
     * color. Throws if the layer's palette lacks color.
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
     * Paints color wherever mask is non-zero, over mask rows startRow..endRow-1.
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
     * Blends color into the rectangle per 4-bit channel and forces alpha opaque. At percent 25,
     * each channel is a quarter tint plus three quarters pixel. The weights total 100, so no
     * channel overflows.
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

    private void drawPlayer(short[] pixels) {
        Sprite sprite = player.body.getSprite();
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        // The sprite's bottom sits on row 131, centred on column 88 plus offsetX. With activeIndex
        // 0 it shifts right by 30 or 10, depending on facing.
        int base = 176 * (131 - height) + 88 - (width >> 1) + player.offsetX;
        int row;
        if (activeIndex == 0) {
            if (player.body.isFacing(0)) {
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
            // Centred on column 88, row 65. The horizontal strokes cover columns 83-86 and 90-93,
            // and the vertical ones rows 60-63 and 67-70, leaving the centre open.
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
        // Shade step from distance: depth/4, less 2, less the level's heightOffset. Objects past
        // step 15 are not drawn and negative steps clamp to 0, so limit below stays in 1..16.
        int row = (area.depth >> 2) - 2 - heightOffset;
        int minY;
        int limit;
        // While bonusFlash is set, objects near the screen centre may get a lower shade step. The
        // reduction is up to 11 at column 88, falls by one every 8 columns off centre, and is
        // shifted further by randomValue. It is applied only when it lowers the step.
        if (bonusFlash) {
            minY = Math.abs(area.screenX - 88);
            minY = 11 - (minY >> 3);
            limit = row - randomValue - minY;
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

        minY = 0;
        int spanX = 175;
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
        // These are 16.16 fixed-point source steps per screen pixel. For example, a 32-wide sprite
        // drawn 64 wide steps by 0x8000, half a source pixel. spriteW and spriteH must be
        // non-zero.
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
        if (area.clipped && area.isFlagged()) {
            // mirrored horizontally
            startCol = area.screenX < 0 ? -area.screenX : 0;
            endCol = area.screenX + spriteW > 176 ? 176 - area.screenX : spriteW;
            base = area.screenX + area.screenY * 176;
            startOff = skipTop * 176;
            endOff = rows * 176;
            srcY0 = skipTop * stepY;

            for(off = startCol; off < endCol; ++off) {
                // Per-column occlusion: a column is drawn only where the depth buffer holds a
                // larger value than this object's depth.
                if (depth[area.screenX + off] > depthLimit) {
                    acc = base + off;
                    // Mirrored: screen column off reads the source column counted from the right
                    // edge.
                    pos = (spriteW - 1 - off) * stepX >> 16;
                    srcY = startOff;

                    for(idx = srcY0; srcY < endOff; idx += stepY) {
                        int dst = acc + srcY;
                        px = palette[indices[pos + (idx >> 16) * srcW]];
                        if (px != 0) {
                            // Shading scales each channel by limit/16. Red and blue are scaled
                            // together under mask 0xF0F. Because limit never exceeds 16, neither
                            // can spill into the neighbouring field. Green is scaled on its own
                            // and alpha is forced opaque. With limit 8, every channel is halved.
                            pixels[dst] = (short)('\uf000' | (px & 3855) * limit / 16 & 3855 | (px & 240) * limit / 16 & 240);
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
                            pixels[idx] = (short)('\uf000' | (px & 3855) * limit / 16 & 3855 | (px & 240) * limit / 16 & 240);
                        }

                        pos += 176;
                    }
                }
            }
        }

    }

}
