import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final byte SPLASH_STATE = 3;
    private byte state = 1;
    public static short[] sinTable;
    private Thread gameThread;
    private short[] ceilingTable;
    private short[] frameBuffer;
    private boolean gameEnded;
    private boolean sidePixmap;
    private boolean busy = false;
    private boolean alive = true;
    private int countdown2;
    private boolean resetFlag = false;
    private Enemy[] doors;
    private int[][] maskItems;
    private Button[] buttons;
    private boolean showMessage;
    private boolean showFlash;
    private int messageType;
    private Sprite sparkleSprite;
    private Block[] bonusArray;
    private Block[] enemies;
    private int countdown = 35;
    private Area[] spriteArray;
    private int heroCounter;
    private Player2 currentPlayer;
    private Player2[] players;
    private Button[] extraButtons;
    private boolean[][] mazeCells;
    private static byte[][] maze;
    private static byte[][] leftBorders;
    private static byte[][] rightBorders;
    private static byte[][] downBorders;
    private Sprite[] effectSprites;
    private int extraSlots;
    private int[] animFrames;
    private int[] animPeriods;
    private Point playerPos = new Point(0, 0);
    private int heading;
    private boolean keyRight;
    private boolean keyLeft;
    private boolean turnLeft;
    private boolean turnRight;
    private boolean strafeLeft;
    private boolean strafeRight;
    private boolean foundKey2;
    private boolean nextLevel;
    private boolean checkCollision2;
    private boolean checkPickups;
    private int centerDistance = 0;
    private static final int CENTER_COLUMN = 88;
    private int speed = 4;
    private boolean levelCleared;
    private boolean damageFlash;
    private int fadeEffect = 16;
    private boolean fadeDir = false;
    private int brightnessOffset = 0;
    private int deathX = 0;
    private int deathY = 0;
    private boolean bonusFlash;
    private byte[] randomIntensity;
    private int decorIndex;
    private byte decorIntensity;
    private int frameCounter = 0;
    private int countdown4 = -1;
    private short[] skyGradient;
    private boolean redraw = false;
    private Sprite iconSprite;
    private int playerStance;
    private String statusText;
    private String infoText;
    private int delayTimer;
    private Sprite overlaySprite;
    private Sprite flashSprite;
    private static final byte LOADING_STATE = 9;
    private boolean backgroundDrawn = false;
    private short[] colorTable;
    private static final int PANEL_Y = 145;
    private static final int PANEL_HEIGHT = 14;
    private String[] textLines;

    public void run() {
        int turnCounter = 1;
        try {
            if (sinTable == null) {
                try {
                    // The table holds 1024 shorts from resource 17. It is static, loaded by the
                    // first thread and shared afterwards.
                    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(GameMidlet.readResource(17)));
                    sinTable = new short[1024];
                    for (int i = 0; i < sinTable.length; i++) {
                        sinTable[i] = ds.readShort();
                    }
                    ds.close();
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
            }

            for (int g = 0; g < enemies.length; g++) {
                enemies[g].reset();
            }
            if (colorTable == null) {
                colorTable = Area.createShorts(198);
            }
            byte[] colDist = new byte[176];
            for (int x = 0; x < colDist.length; x++) {
                colDist[x] = Byte.MAX_VALUE;
            }
            frameBuffer = new short[176 * 131];
            Point prevPos = new Point(0, 0);
            checkCollision2 = false;
            int heroCheck = 0;
            Point entityFrom = new Point(0, 0);
            Point entityTo = new Point(0, 0);
            // Clearing or replacing gameThread stops this loop after the current frame.
            while (gameThread == Thread.currentThread()) {
                byte[][] cells = maze;
                byte[][] leftEdges = leftBorders;
                byte[][] rightEdges = rightBorders;
                byte[][] downEdges = downBorders;
                int[][] items = maskItems;
                Block[] bonuses = bonusArray;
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
                        // Menu and splash states only repaint. The sky tint is drawn once per
                        // entry, reset through backgroundDrawn.
                        if (alive) {
                            if (!backgroundDrawn) {
                                if (skyGradient != null) {
                                    tintRect(64982, 176, 208, 0, 0, skyGradient, 70);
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
                        // States 5 and 6 count down and then fall through into the plain repaint
                        // below.
                        countdown--;
                    default:
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(5L);
                        } catch (Exception e) {
                        }
                        continue;
                    // State 7 leaves the switch after this pass and runs the full game frame. The
                    // fade below moves the player to the death spot and returns to state 0.
                    case 7:
                        // Push ghosts standing on the death spot off the triggered item
                        for (int k = 0; k < items.length; k++) {
                            int[] item = items[k];
                            if (item[10] != 1) {
                                continue;
                            }
                            item[10] = 0;
                            for (int g = 0; g < bonuses.length; g++) {
                                Block ghost = bonuses[g];
                                // Positions are 8.8 fixed point, so >> 8 gives the tile the death
                                // spot lies on.
                                int xCell = deathX >> 8;
                                int yCell = deathY >> 8;
                                if (ghost.active) {
                                    continue;
                                }
                                if (!(ghost.walker.x >> 8 == xCell && ghost.walker.y >> 8 == yCell)) {
                                    continue;
                                }
                                int itemX = item[5];
                                int itemY = item[6];
                                // Each case tests which side of the death tile holds the item. The
                                // ghost goes to the first open neighbour, trying the tile opposite
                                // the item first. It is centred with + 128 and faced along its
                                // move: 0 for x + 1, 2 for y - 1, 4 for x - 1, 6 for y + 1. With
                                // no open neighbour it stays put.
                                if (itemX == xCell && itemY == yCell + 1) {
                                    if (cells[yCell - 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell - 1) << 8) + 128;
                                        ghost.setDirection(2);
                                    } else if (cells[yCell][xCell + 1] == 0) {
                                        ghost.walker.x = ((xCell + 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(0);
                                    } else if (cells[yCell][xCell - 1] == 0) {
                                        ghost.walker.x = ((xCell - 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(4);
                                    }
                                } else if (itemX == xCell && itemY == yCell - 1) {
                                    if (cells[yCell + 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell + 1) << 8) + 128;
                                        ghost.setDirection(6);
                                    } else if (cells[yCell][xCell + 1] == 0) {
                                        ghost.walker.x = ((xCell + 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(0);
                                    } else if (cells[yCell][xCell - 1] == 0) {
                                        ghost.walker.x = ((xCell - 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(4);
                                    }
                                } else if (itemX == xCell + 1 && itemY == yCell) {
                                    if (cells[yCell][xCell - 1] == 0) {
                                        ghost.walker.x = ((xCell - 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(4);
                                    } else if (cells[yCell + 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell + 1) << 8) + 128;
                                        ghost.setDirection(6);
                                    } else if (cells[yCell - 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell - 1) << 8) + 128;
                                        ghost.setDirection(2);
                                    }
                                } else if (itemX == xCell - 1 && itemY == yCell) {
                                    if (cells[yCell][xCell + 1] == 0) {
                                        ghost.walker.x = ((xCell + 1) << 8) + 128;
                                        ghost.walker.y = (yCell << 8) + 128;
                                        ghost.setDirection(0);
                                    } else if (cells[yCell + 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell + 1) << 8) + 128;
                                        ghost.setDirection(6);
                                    } else if (cells[yCell - 1][xCell] == 0) {
                                        ghost.walker.x = (xCell << 8) + 128;
                                        ghost.walker.y = ((yCell - 1) << 8) + 128;
                                        ghost.setDirection(2);
                                    }
                                }
                            }
                            // Only the first flagged item is handled each frame. Its flag is
                            // cleared, so a later flagged item waits for a later frame.
                            break;
                        }
                        break;
                    case 8:
                        // State 8 ends the thread.
                        return;
                    case 9:
                        if (delayTimer-- <= 0) {
                            setState((byte) 0);
                            overlaySprite = null;
                        }
                        break;
                }

                // When the timer runs out the game switches to state 5 with a 35-frame countdown.
                // The rest of this frame still runs.
                if (countdown2 <= 0) {
                    busy = true;
                    setState((byte) 5);
                    sidePixmap = true;
                    gameEnded = true;
                    drawSide();
                    countdown = 35;
                }
                Point pos = this.playerPos;
                // Marks the current tile as visited before the player moves.
                mazeCells[pos.y >> 8][pos.x >> 8] = true;
                prevPos.x = pos.x;
                prevPos.y = pos.y;
                int newHeading = this.heading;
                if (checkPickups) {
                    // The spin adds 128 per frame. turnCounter starts at 1 and the flag clears on
                    // the frame it reaches 4, so one spin is four frames: 512 steps, half a turn.
                    newHeading = (newHeading + 128) % 1024;
                    if (turnCounter >= 4) {
                        checkPickups = false;
                        turnCounter = 0;
                    }
                    turnCounter++;
                } else if (turnLeft) {
                    newHeading += speed;
                } else if (turnRight) {
                    // Java's % keeps the sign, so a negative heading is wrapped here by hand.
                    // Turning left may pass 1024 and is wrapped by the % 1024 below.
                    newHeading -= speed;
                    if (newHeading < 0) {
                        newHeading += 1024;
                    }
                }
                // The check runs before adding, so from 4 speed climbs 12, 20, … 60, 68 and stays
                // at 68.
                if (speed < 64) {
                    speed += 8;
                }
                int attemptedHeading = newHeading % 1024;
                short[] sines = sinTable;
                if (keyRight) {
                    // Positions are 8.8 fixed point: >> 8 is the tile and 128 the tile centre.
                    // Forward adds cos to x and subtracts sin from y, so y grows in the opposite
                    // sense to the angle.
                    pos.x += sines[256 + attemptedHeading & 0x3ff] >> 10;
                    pos.y -= sines[attemptedHeading & 0x3ff] >> 10;
                } else if (keyLeft) {
                    pos.x -= sines[256 + attemptedHeading & 0x3ff] >> 10;
                    pos.y += sines[attemptedHeading & 0x3ff] >> 10;
                }
                if (strafeLeft) {
                    // Strafing uses the heading turned a quarter (+256), moving sideways at the
                    // same rate as walking.
                    pos.x += sines[512 + attemptedHeading & 0x3ff] >> 10;
                    pos.y -= sines[256 + attemptedHeading & 0x3ff] >> 10;
                } else if (strafeRight) {
                    pos.x -= sines[512 + attemptedHeading & 0x3ff] >> 10;
                    pos.y += sines[256 + attemptedHeading & 0x3ff] >> 10;
                }
                this.heading = attemptedHeading;
                // The player is clamped before anything reads pos, and resetFlag drops the rest of
                // the frame, so entity and render code never see a reset position.
                clampToWalls(prevPos, pos, false);
                if (resetFlag) {
                    resetFlag = false;
                    continue;
                }
                Area[] sprites = spriteArray;
                int index = sprites.length;
                // This do-while reads the last element before testing, so spriteArray must never
                // be empty.
                do {
                    index--;
                    Area sprite = sprites[index];
                    if (sprite.animating && sprite.visible) {
                        sprite.animate();
                    }
                } while (index > 0);
                playerStance--;
                if (nextLevel) {
                    nextLevel = false;
                    levelUp();
                } else if (checkCollision2) {
                    checkCollision2();
                    checkCollision2 = false;
                    heroCheck = 1;
                }
                updateTargets(prevPos, pos);
                boolean sidestepped = false;
                for (int k = 0; k < bonuses.length; k++) {
                    Block bonus = bonuses[k];
                    if (bonus.armed && bonus.area.enemy.awake) {
                        bonus.area.move();
                    }
                    // A waiting bonus respawns only when the player is on another tile and the
                    // line between them is blocked. If the line is clear it waits another 150
                    // frames.
                    if (bonus.active && bonus.respawnTimer-- <= 0) {
                        if (!(bonus.walker.x >> 8 == pos.x >> 8 && bonus.walker.y >> 8 == pos.y >> 8)) {
                            if (hasLineObstacle(bonus.walker.x >> 8, bonus.walker.y >> 8, pos.x >> 8, pos.y >> 8)) {
                                bonus.respawn();
                            } else {
                                bonus.respawnTimer = 150;
                            }
                        }
                    }
                    if (bonus.active || !bonus.walker.moving) {
                        continue;
                    }
                    // Only the first moving entity within 35 units (about a seventh of a tile)
                    // rolls the player back. Later ones in the same frame do not.
                    if (!sidestepped) {
                        if (bonus.walker.distanceTo(pos.x, pos.y) <= 35) {
                            pos.x = prevPos.x;
                            pos.y = prevPos.y;
                            sidestepped = true;
                        }
                    }
                    entityFrom.x = bonus.walker.x;
                    entityFrom.y = bonus.walker.y;
                    bonus.move();
                    entityTo.x = bonus.walker.x;
                    entityTo.y = bonus.walker.y;
                    // If the entity hit a wall it keeps the clamped position. randomInt(3) then
                    // turns it: a result of 1 keeps the heading, the others turn one step either
                    // way (256, or 128 for kind 2).
                    if (clampToWalls(entityFrom, entityTo, true)) {
                        bonus.walker.x = entityTo.x;
                        bonus.walker.y = entityTo.y;
                        int direction = GameMidlet.randomInt(3);
                        if (direction != 1) {
                            if (bonus.kind != 2) {
                                bonus.setDirection(bonus.walker.dir + 256 * (direction - 1));
                            } else {
                                bonus.setDirection(bonus.walker.dir + 128 * (direction - 1));
                            }
                        }
                    }
                    // A hit costs time through adjustTimer(-5) and handleKey(1). It can happen for
                    // every entity in one frame.
                    if (bonus.collide(pos, entityFrom)) {
                        adjustTimer(-5);
                        handleKey(1);
                    }
                }

                drawMaze();
                Enemy[] doors = this.doors;
                if (foundKey2) {
                    foundKey2 = false;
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
                        // A pressed button marks the item as opening (item[8] = 1). After the
                        // render that becomes frame 2 and item[9] marks it used, so frame 1 is
                        // shown for exactly one frame.
                        if (buttons[buttonIndex].pressed) {
                            handleKey(6);
                            item[8] = 1;
                            continue;
                        }
                        // Otherwise the item's sprite blinks for 15 frames.
                        countdown4 = 15;
                        showMessage = true;
                        messageType = item[4];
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
                        handleKey(5);
                        if (door.frame == 0) {
                            door.frame = 1;
                        } else {
                            door.frame = 0;
                        }
                        int dgy = door.row;
                        int dgx = door.col;
                        // A closed door's cell and three edges are saved and cleared so rays and
                        // movement pass through. Closing moves any ghost in the doorway first and
                        // then restores the saved values. These locals point at the shared static
                        // arrays, so the change holds.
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
                            if (ghost.walker.moving && ghost.walker.x >> 8 == dgx && ghost.walker.y >> 8 == dgy) {
                                moveGhost(ghost, 100);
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
                    Sprite[] spriteSet = this.effectSprites;
                    int len = spriteSet.length;
                    do {
                        len--;
                        Sprite sp = spriteSet[len];
                        // The tinted flag makes each texture's light copy built only once, however
                        // long bonus mode lasts.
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
                                        // Red and green are raised by 17/16 and blue lowered by
                                        // 15/16. The masks keep each channel in its nibble: 0xf00
                                        // * 17 >> 4 = 0xff0 still masks to 0xf00. Zero texels stay
                                        // 0 so transparency survives.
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
                short[] ceilingRow = ceilingTable;
                short[] pixels = frameBuffer;
                // Cast one ray per screen column
                for (int x = 0; x < 176; x++) {
                    int outX = pos.x;
                    int outY = pos.y;
                    // The sine table covers a full turn in 1024 steps, so adding 256 gives the
                    // cosine. Column 88 looks straight along the heading and each column to its
                    // side turns the ray by one step. 344 is 256 + 88. Because + binds tighter
                    // than &, the index is (344 + heading - x) & 0x3ff.
                    int cosVal = sines[344 + this.heading - x & 0x3ff] >> 8;
                    // A zero component would make xMove or yMove below divide by zero. Forcing 1
                    // keeps an axis-parallel ray finite.
                    if (cosVal == 0) {
                        cosVal = 1;
                    }
                    // The sine is negated because moving forward lowers y (see the movement code),
                    // so rays use the same y sign as the player.
                    int sinVal = -sines[this.heading + 88 - x & 0x3ff] >> 8;
                    if (sinVal == 0) {
                        sinVal = 1;
                    }
                    int tileY;
                    int tileX;
                    byte tileId;
                    int edge;
                    int texturePos;
                    if (cosVal > 0) {
                        if (sinVal > 0) {
                            int stepX = (outX & ~0xff) + 256;
                            int stepY = (outY & ~0xff) + 256;
                            tileY = stepY >> 8;
                            tileX = stepX >> 8;
                            // No bounds check in any quadrant: the walk ends only on a non-zero
                            // tile or edge. The maze and edge arrays must therefore be closed by
                            // walls on every side. Otherwise the index goes out of range, the
                            // outer catch ends the thread, and the game stops.
                            while (true) {
                                // xMove and yMove are the ray lengths, scaled by 2^14, to the next
                                // vertical and horizontal grid line. The nearer one is crossed
                                // first, so only that boundary is tested before stepping on.
                                int xMove = (stepX - outX << 14) / cosVal;
                                int yMove = (stepY - outY << 14) / sinVal;
                                if (xMove < yMove) {
                                    outX = stepX;
                                    outY += xMove * sinVal >> 14;
                                    // Each quadrant checks a different array and index offset for
                                    // the face it can hit. edge 0..3 records which face that was,
                                    // for the door and item matching below. texturePos is negated
                                    // on some faces, which sets which way the texture columns run
                                    // along that face.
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
                        centerDistance = distance;
                    }
                    int shade = (distance >> 6) - brightnessOffset;
                    if (bonusFlash) {
                        // In bonus mode columns near the centre are lit more: the bonus is 22 +
                        // decorIntensity at column 88 and falls to 0 at column 0. Only a brighter
                        // result is kept.
                        int lit = shade - decorIntensity - (11 - (Math.abs(x - 88) >> 3) << 1);
                        if (lit < shade) {
                            shade = lit;
                        }
                    }
                    int depth;
                    // colDist keeps one byte of depth per column for sprite occlusion in
                    // renderSprites. 2032 >> 4 = 127, so nearer walls fit a byte, and anything
                    // farther is stored as Byte.MAX_VALUE.
                    if (distance > 2032) {
                        colDist[x] = Byte.MAX_VALUE;
                        depth = 20960 / distance >> 1;
                    } else {
                        colDist[x] = (byte) (distance >> 4);
                        // depth is half the wall height in rows, centred on row 65 of the 131-row
                        // view. Example: distance 256 (one tile) gives 20960 / 257 = 81, halved to
                        // 40, so rows 25..105. The + 1 keeps distance 0 from dividing by zero.
                        depth = 20960 / (distance + 1) >> 1;
                    }

                    // shade 16 or more means the column is fully dark, so the wall is not drawn
                    // and only the background column is copied.
                    if (shade < 16) {
                        if (shade < 0) {
                            shade = 0;
                        }
                        int start = 65 - depth;
                        int stop = 65 + depth;
                        int fixedCur = 0;
                        // fixedCur walks the 32 texture rows in 8.8 fixed point: 8192 = 32 << 8
                        // spread over the full unclipped height.
                        int fStep = 8192 / (stop - start);
                        // When the wall is taller than the view, rows above the top are skipped by
                        // advancing the texture position as if they had been drawn.
                        if (start < 0) {
                            fixedCur += fStep * -start;
                            start = 0;
                        }
                        if (stop > 131) {
                            stop = 131;
                        }
                        int colHeight = stop - start;
                        int offset = start * 176 + x;
                        // The background column is copied first whenever the wall leaves rows
                        // uncovered. A transparent tile (6) always needs it, since its zero texels
                        // are not written.
                        if (colHeight < 131 || tileId == 6) {
                            copyTileColumn(pixels, x);
                        }
                        int frameOffset = 0;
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
                                    // Ids above 9 + extraSlots are animated tiles. Their current
                                    // frame comes from animFrames, which the end of the frame
                                    // advances.
                                    if ((animIndex = tileId - 1 - (9 + extraSlots)) >= 0) {
                                        frameOffset = animFrames[animIndex];
                                    }
                                    break;
                                }
                        }
                        // The low byte of the hit position is the spot within the tile, and >> 3
                        // maps it to texture columns 0..31.
                        int textureColumn = (texturePos & 0xff) >> 3;
                        // Tile ids are 1-based, and frameOffset selects a later sprite for door,
                        // item or animated-tile frames. So effectSprites must hold an entry for
                        // every id plus its highest frame.
                        Sprite texture = this.effectSprites[tileId + frameOffset - 1];
                        short[] textureData;
                        if (bonusFlash) {
                            textureData = texture.lightFrames[0];
                        } else {
                            textureData = texture.frames[0];
                        }
                        if (tileId == 3) {
                            // Scrolling texture
                            int sx = 0;
                            // frameCounter runs 0, 2, … 30. Shifting it by 5 moves whole texture
                            // rows, so this texture scrolls two rows per frame. The & 1023 wraps
                            // within the 32 x 32 lookup.
                            int column = textureColumn - (this.frameCounter << 5);
                            int mx = 1023;
                            int my = 16 - shade;
                            do {
                                short color = textureData[texture.lookup[(fixedCur >> 8 << 5) + column & mx]];
                                // Pixels are 4-bit ARGB with alpha forced to f. Red and blue are
                                // scaled in one multiply because green sits between them. Bits
                                // that spill into the green nibble are masked off. Example: 0x0f0f
                                // at brightness 8 gives 0x787, masked to 0x707.
                                pixels[offset] = (short) (0xf000 | (color & 0xf0f) * my / 16 & 0xf0f
                                        | (color & 0xf0) * my / 16 & 0xf0);
                                offset += 176;
                                fixedCur += fStep;
                            } while (--colHeight > 0);
                        } else if (tileId == 6) {
                            // Transparent texture
                            int sx = x + 6688;
                            int brightness = 16 - shade;
                            do {
                                short color = textureData[texture.lookup[(fixedCur >> 8 << 5) + textureColumn]];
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
                                // fixedCur >> 3 & 0xffe0 equals (fixedCur >> 8) << 5, the texture
                                // row start, joined with the column in one step.
                                short color = textureData[texture.lookup[fixedCur >> 3 & 0xffe0 | textureColumn]];
                                pixels[offset] = (short) (0xf000 | (color & 0xf0f) * brightness / 16 & 0xf0f
                                        | (color & 0xf0) * brightness / 16 & 0xf0);
                                offset += 176;
                                fixedCur += fStep;
                            } while (--colHeight > 0);
                        }
                    } else {
                        copyTileColumn(pixels, x);
                    }
                }
                // The mask keeps frameCounter within 0..30 for the scrolling texture.
                this.frameCounter = this.frameCounter + 2 & 0x1f;
                renderSprites(colDist, pixels, sprites);
                drawPlayer(pixels);
                if (heroCheck != 0) {
                    Player2 hero = this.players[this.heroCounter];
                    if (!hero.stillVisible) {
                        hero.sprite.setFrame(0);
                    }
                    if (this.heroCounter != 0) {
                        int nextHero = this.heroCounter;
                        if (currentPlayer.healthPoints <= 0) {
                            if (this.players[2].present && this.players[2].healthPoints > 0) {
                                nextHero = 2;
                            } else if (this.players[1].present && this.players[1].healthPoints > 0) {
                                nextHero = 1;
                            } else {
                                nextHero = 0;
                            }
                        }
                        if (nextHero != this.heroCounter) {
                            selectHero(nextHero);
                        }
                    }
                    heroCheck = 0;
                }
                updateTimerDisplay(false);
                drawSide();
                int len = animFrames.length;
                for (int i = 0; i < len; i++) {
                    // animPeriods must hold no zero, or the % throws and ends the thread.
                    animFrames[i] = (animFrames[i] + 1) % animPeriods[i];
                }
                for (int i = 0; i < items.length; i++) {
                    int[] item = items[i];
                    // This runs after rendering so an opening item shows frame 1 for one frame
                    // before settling on frame 2.
                    if (item[8] == 1) {
                        item[8] = 2;
                        item[9] = 1;
                    }
                }
                if (damageFlash) {
                    damageFlash = false;
                    this.fadeEffect = 16;
                    len = pixels.length;
                    do {
                        len--;
                        short pixel = pixels[len];
                        // Green and blue are kept, and red is rebuilt from bits shifted down from
                        // the alpha and red nibbles. With alpha f, its top two bits are always 1,
                        // so red lands between 0xc and 0xf.
                        pixels[len] = (short) (0xf000 | (pixel & 0x3e00) >> 2 & 0xf00 | pixel & 0xff);
                    } while (len > 0);
                } else if (levelCleared) {
                    levelCleared = false;
                    len = pixels.length;
                    do {
                        len--;
                        short pixel = pixels[len];

                        // Each channel is doubled and capped at its nibble's maximum so the bits
                        // do not carry into the next channel.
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
                } else if (this.fadeEffect != 16) {
                    // Fades step by 8: 16, 8, 0, then back 8, 16. At 0 in state 7 the player is
                    // moved while the screen is black.
                    if (fadeDir) {
                        this.fadeEffect += 8;
                        if (this.fadeEffect >= 16) {
                            this.fadeEffect = 16;
                            fadeDir = false;
                            if (state == 7) {
                                state = 0;
                            }
                        }
                    } else {
                        this.fadeEffect -= 8;
                    }
                    if (this.fadeEffect <= 0) {
                        this.fadeEffect = 0;
                        if (state == 7) {
                            pos.x = deathX;
                            pos.y = deathY;
                        }
                        fadeDir = true;
                    }
                    int level = this.fadeEffect;
                    // 16 is capped at 15 so level * channel >> 4 never carries past the nibble.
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

                if (countdown4 != -1) {
                    if (countdown4 == 0) {
                        countdown4 = -1;
                        showMessage = false;
                        showFlash = false;
                    } else {
                        // The message shows on two frames and hides on the next two.
                        if (countdown4 % 4 >= 2) {
                            if (showMessage) {
                                drawSpriteMasked(buttons[messageType].sprite.currentFrame(), 82, 55, 176, pixels);
                                drawSpriteMasked(sparkleSprite, 82, 55, 176, pixels);
                            } else if (showFlash) {
                                drawSpriteMasked(flashSprite, 82, 55, 176, pixels);
                                drawSpriteMasked(sparkleSprite, 82, 55, 176, pixels);
                            }
                        }
                        countdown4--;
                    }
                }

                if (redraw) {
                    drawOverlay();
                }
                clearLightMap(pixels);
                // The index wraps at 256, so randomIntensity needs at least 256 entries.
                decorIndex = decorIndex + 1 & 0xff;
                decorIntensity = randomIntensity[decorIndex];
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
}
