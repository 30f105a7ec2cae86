import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final byte DEFAULT_STATE = 3;
    private byte state = 1;

    private short[] bars;
    private boolean dirty;
    private boolean ghostReleased;
    private boolean eating;
    private boolean itemsDirty;
    private boolean bonusDirty;
    private boolean extraDirty;
    private boolean alive = true;
    private int[][] items;
    private Item[] buttons;
    private boolean levelClear;
    private Sprite frameTimer;
    private Block[] bonuses;
    private int currentIndex;
    private int activeIndex;
    private Player2 player;
    private Player2[] lanes;
    private Item[] blocks;
    private Item[] gates;
    private boolean[][] visited;
    private static byte[][] cells;
    private static byte[][] leftEdges;
    private static byte[][] rightEdges;
    private static byte[][] downEdges;
    private Point playerPos = new Point(0, 0);
    private int heading;
    private int centerDepth = 0;
    private static final int CX = 88;
    private boolean changed;
    private int fadeLevel = 16;
    private int deathX = 0;
    private int deathY = 0;
    private boolean hasBonusItem;
    private boolean bonusFlash;
    /**
     * -1 means no exit flash is running.
     */
    private int flashTimer = -1;
    private short[] spriteBack;
    private short[] spriteSide;
    private short[] spriteTop;
    private short[] spriteBottom;
    private short[] spriteFront;

    private Sprite animator;

    private byte frame = 1;
    private byte infoLabelSource = 1;
    private String titleText;
    private String subtitleText;
    private boolean hasExitFlag;

    /**
     * Lane order for hitting kind-2 blocks; scoreValue indexes it.
     */
    private static final int[] sequence = {0, 1, 1, 2, 2, 2, 1, 0};
    private int scoreValue = 0;
    private static final byte LEVEL_COUNT = 8;
    private static final byte STATE_GAME_OVER = 9;
    private static final int STATE_CONTINUE = 14;
    private static final int EXIT_FLASH_TIME = 15;

    private String[] charMenu;
    static int endCode;

    // Draws the minimap: border, explored cells with their neighbours and the player's marker.
    private void drawMaze() {
        // The minimap is not drawn while the exit flash runs (flashTimer not -1).
        if (flashTimer != -1) {
            return;
        }
        int tileSize = 3;
        int cols = cells[0].length;
        int rows = cells.length;
        // The map is centred on (CX, 65) at 3 pixels per cell; 20 columns give originX = 88 - 30 =
        // 58.
        int originX = CX - cols * tileSize / 2;
        int originY = 65 - rows * tileSize / 2;
        // The frame is one tile thick. The top and bottom strips are cols + 2 tiles wide so they
        // also cover the corners.
        tintRect(
                63536,
                tileSize * cols + tileSize * 2,
                tileSize,
                originX - tileSize,
                originY - tileSize,
                bars,
                60
        );
        tintRect(
                63536,
                tileSize * cols + tileSize * 2,
                tileSize,
                originX - tileSize,
                originY + tileSize * rows,
                bars,
                60
        );
        tintRect(
                63536,
                tileSize,
                tileSize * rows,
                originX - tileSize,
                originY,
                bars,
                60
        );
        tintRect(
                63536,
                tileSize,
                tileSize * rows,
                originX + tileSize * cols,
                originY,
                bars,
                60
        );
        tintRect(
                64982,
                tileSize * cols,
                tileSize * rows,
                originX,
                originY,
                bars,
                60
        );
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // A visited cell reveals itself and its eight neighbours. The bound checks keep
                // edge cells from indexing outside the grid.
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
        tintRect(65280, tileSize, tileSize, pixelX, pixelY, bars, 60);
        // The marker bar is chosen by heading band: (640,896], (384,640] and [128,384]. Anything
        // below 128 or above 896 gets the last bar.
        if (heading >= 128 && heading <= 896) {
            if (heading > 640 && heading <= 896) {
                tintRect(61450, 1, 3, pixelX + 1, pixelY + 1, bars, 100);
            } else if (heading > 384 && heading <= 640) {
                tintRect(61450, 3, 1, pixelX - 1, pixelY + 1, bars, 100);
            } else {
                tintRect(61450, 1, 3, pixelX + 1, pixelY - 1, bars, 100);
            }
        } else {
            tintRect(61450, 3, 1, pixelX + 1, pixelY + 1, bars, 100);
        }
    }

    private void drawTile(int col, int row, int originX, int originY,
                          int tileSize) {
        if (cells[row][col] == 0) {
            tintRect(
                    65535,
                    tileSize,
                    tileSize,
                    originX + col * tileSize,
                    originY + row * tileSize,
                    bars,
                    60
            );
        } else {
            tintRect(
                    61440,
                    tileSize,
                    tileSize,
                    originX + col * tileSize,
                    originY + row * tileSize,
                    bars,
                    60
            );
        }
    }

    private void loseLife() {
        // A continue is given on level 1 or when isEveryFifth(currentIndex - 1) holds. Otherwise
        // the game ends and alive is cleared.
        if (currentIndex != 1 && !isEveryFifth(currentIndex - 1)) {
            setState(STATE_GAME_OVER);
            alive = false;
        } else {
            setState((byte) STATE_CONTINUE);
        }
    }

    private void advanceFrame() {
        stopSounds();
        // Frame 2 is folded back to 0, so frame only alternates between 1 and 0.
        frame++;
        if (frame > 2) {
            frame = 0;
        }
        if (frame == 2) {
            frame = 0;
        }
    }

    private void advanceSpeed() {
        // Cycles 1, 2, 0, 1. Elsewhere, setting 0 lengthens delays and setting 2 shortens them.
        infoLabelSource++;
        if (infoLabelSource > 2) {
            infoLabelSource = 0;
        }
    }

    private void clearLightMap(short[] pixels) {
        blitMasked(this.spriteBack, 15, 12, 0, 0, 176, pixels);
        blitMasked(this.spriteSide, 20, 12, 0, 119, 176, pixels);
        blitMasked(this.spriteTop, 14, 12, 162, 0, 176, pixels);
        blitMasked(this.spriteBottom, 21, 14, 155, 117, 176, pixels);
        blitMasked(this.spriteFront, 13, 7, 80, 0, 176, pixels);
    }

    /**
     * Checks the edge from (row, col) toward a neighbour and applies its effect. Dir 0 reads cells
     * and targets col-1, 1 reads leftEdges and row-1, 2 reads rightEdges and row+1, 3 reads
     * downEdges and col+1. True lets the caller keep its push and false aborts it. An unknown dir
     * returns true.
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

            // Code 3 adds 10 to the timer without blocking, every time a non-probe move touches
            // it.
            case 3:
                adjustTimer(10);
                return true;
            // Code 5: on levels where isEveryFifth(currentIndex) holds, leaving needs hasExitFlag.
            // Without it the exit flash starts (flashTimer 15, which also hides the minimap) and
            // movement carries on.
            case 5:
                try {
                    if (!isEveryFifth(currentIndex)) {
                        loadLevel(currentIndex + 1);
                        return false;
                    } else {
                        if (hasExitFlag) {
                            loadLevel(currentIndex + 1);
                            return false;
                        } else {
                            flashTimer = 15;
                            this.levelClear = true;
                            return true;
                        }
                    }
                } catch (Throwable ex) {
                    bonuses = null;
                    System.gc();
                    exitGame();
                    return false;
                }
            // Code 6 looks for an enabled entry (index 9 == 1) whose indexes 0 and 1 equal the
            // target cell. The first match clears 9 and 8 on every enabled entry, sets 10, and
            // blocks the move. No match lets the move through.
            case 6:
                int[][] entries = items;
                for (int i = 0; i < entries.length; i++) {
                    int[] entry = entries[i];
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
                    // Multiplying by 256 and adding 128 gives the fixed-point centre of a cell;
                    // cell 4 gives 1152.
                    beginDeathAnim(entry[2] * 256 + 128, entry[3] * 256 + 128);
                    return false;
                }
                return true;
            default:
                return true;
        }
    }


    /**
     * Each call lowers fadeLevel by 8 from its initial 16, so a second call without a reset brings
     * it to 0, then sets state 7.
     */
    private void beginDeathAnim(int x, int y) {
        fadeLevel -= 8;
        deathX = x;
        deathY = y;

        state = 7;
    }


    /**
     * Collision pass for pos against blockers, gates, buttons and lanes, in that order. pos is
     * changed in place and reset to saved on touching a blocking target. Radii are in fixed-point
     * units: 35 is about a seventh of a cell, and pellets use 40.
     */
    private void updateTargets(Point saved, Point pos) {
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
            // A bonus gate fires once: its area goes inactive before the bonus is applied.
            if (gate.bonus) {
                gate.area.active = false;
                applyBonus(gate.bonusType);
                handleKey(9);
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
            button.pressed = true;
            button.area.active = false;
            button.area.setCost(0);
            dirty = true;
            itemsDirty = true;
            handleKey(9);
        }
        for (int i = 0; i < lanes.length; i++) {
            Player2 lane = lanes[i];
            if (lane.target.area.active) {
                int distance = lane.target.area.distanceTo(pos.x, pos.y);
                if (distance < 35) {
                    lane.awake = true;
                    lane.target.area.active = false;
                    // Delay 20 becomes 15 at speed setting 2 and 25 at setting 0. Waking a lane
                    // also makes it the active player.
                    int speed = 20;
                    if (infoLabelSource == 2) {
                        speed -= 5;
                    } else if (infoLabelSource == 0) {
                        speed += 5;
                    }

                    lane.setDelay(speed);
                    activeIndex = i;
                    player = lanes[activeIndex];
                    handleKey(9);
                    dirty = true;
                    ghostReleased = true;

                    eating = true;
                }
            }
            for (int j = 0; j < lane.itemCount; j++) {
                Item pellet = lane.pellets[j];
                if (!pellet.area.active) {
                    continue;
                }
                int distance = pellet.area.distanceTo(pos.x, pos.y);
                if (distance >= 40) {
                    continue;
                }
                // Pellet delay 10 becomes 5 at setting 2 and 15 at setting 0.
                int delay = 10;
                if (infoLabelSource == 2) {
                    delay -= 5;
                } else if (infoLabelSource == 0) {
                    delay += 5;
                }

                lane.setDelay(delay);
                // Only an awake lane that is not already active is switched to.
                if (activeIndex != i && lanes[i].awake) {
                    selectLevel(i);
                }

                pellet.area.active = false;
                dirty = true;
                eating = true;
                handleKey(9);
            }
            if (lane.pending && lane.movement.area.active) {
                this.chaseNearest(lane, pos);
                lane.movement.step();
            }
        }
    }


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
                    if (lanes[i].idle) {
                        lanes[i].setDelay(10);
                        dirty = true;
                        eating = true;
                    }
                }
                break;
            case 3:
                adjustTimer(50);
                break;
            case 4:
                hasExitFlag = true;
                extraDirty = true;
                dirty = true;
                break;
        }
    }


    /**
     * For each armed block that is moving, the timer loses 5 while the player is within 35 of the
     * movement line and strictly between its start and end on the moving axis. It repeats on every
     * call while that holds.
     */
    private void checkGhostHits() {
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
     * Finds the cheapest block or item near the lane's movement line and strikes it. When the lane
     * is not scared, any nearby target counts. When it is scared, the target must lie strictly
     * between the move's start and end on the moving axis. An area cost of -1 excludes a target.
     */
    private void chaseNearest(Player2 lane, Point pos) {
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
        // Sentinel above any usable cost. An item replaces a chosen block only when strictly
        // cheaper, so on a tie the block wins.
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
                if (target.area.cost != -1 && target.area.cost < bestCost) {
                    bestCost = target.area.cost;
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
                if (item.area.cost != -1 && item.area.cost < bestCost) {
                    bestCost = item.area.cost;
                    bestItem = item;
                    bestBonus = null;
                }
            }
        }
        // The cost must be below centerDepth / 16; centerDepth 320 allows costs up to 19. At
        // centerDepth's initial 0, no non-negative cost passes.
        if (bestItem != null && bestCost < centerDepth >> 4) {
            // A lane that is not scared stops instead of striking when the target is outside
            // movement.reach of pos.
            if (ignoreDirection && bestItem.area.distanceTo(pos.x, pos.y) >= movement.reach) {
                movement.stop();
                return;
            }
            bestItem.launch(lane.power);
            changed = true;
            area.active = false;
            movement.moving = false;
            lane.finishMove();
            // Chain reaction. Blocks within one cell (256) of the struck item move 10. Uncollected
            // items within 270 are launched with power 10, and each pushes blocks within 300 of it
            // by 20.
            for (int i = 0; i < bonuses.length; i++) {
                Block target = bonuses[i];
                if (target.done) {
                    continue;
                }
                int distance = bestItem.area.distanceTo(target.area.x, target.area.y);
                if (distance < 256) {
                    moveGhost(target, 10);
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
                        moveGhost(target, 20);
                    }
                }
            }
            // If the struck item lies within one cell of the player, changed is cleared and the
            // timer loses 30 at speed setting 0 and 40 otherwise.
            if (bestItem.area.distanceTo(playerPos.x, playerPos.y) < 256) {
                changed = false;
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
            moveGhost(bestBonus, lane.power);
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
     * Kinds 0, 1 and 3 only send a key code, and kind 2 follows the lane sequence. Every kind that
     * gets past the switch is marked moved, phase 2 and claimed, then moved by steps.
     */
    private void moveGhost(Block ghost, int steps) {
        switch (ghost.kind) {
            case 0:
                handleKey(2);
                break;
            case 1:
                handleKey(3);
                break;
            case 2:
                // These must be hit from the lanes in the order given by sequence; a wrong lane resets it.
                if (scoreValue >= sequence.length - 1) {
                    // On the last slot (index 7) a match sends 127 steps and event 5. scoreValue
                    // stays at 7, so each further correct hit repeats this.
                    if (activeIndex == sequence[scoreValue]) {
                        handleKey(4);
                        steps = 127;
                        triggerEvent((byte) 5);
                        break;
                    }
                    // A wrong lane restores current from initial on every kind-2 block and returns
                    // before this block is marked or moved.
                    scoreValue = 0;
                    for (int i = 0; i < bonuses.length; i++) {
                        if (bonuses[i].kind == 2) {
                            bonuses[i].current = bonuses[i].initial;
                        }
                    }
                    return;
                }
                if (activeIndex == sequence[scoreValue]) {
                    steps = 1;
                    handleKey(4);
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
                handleKey(4);
                break;
            default:
                break;
        }
        ghost.moved = true;
        ghost.phase = 2;
        ghost.area.claimed = true;
        changed = true;
        // Single steps, as used by the sequence, are never scaled. Larger values gain one at speed
        // setting 0 and lose one at setting 2, so 10 becomes 11 or 9.
        if (steps > 1) {
            switch (infoLabelSource) {
                case 0:
                    steps++;
                    break;
                case 2:
                    steps--;
                    break;
            }
        }
        ghost.move(steps);
    }


    // Distance from (px, py) to its projection on the line through (x1, y1) and (x2, y2).
    private int distanceToSegment(int x1, int y1, int x2, int y2, int px, int py) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dot = (px - x1) * dx + (py - y1) * dy;
        // The length is squared back from integerSqrt, so it can differ from dx*dx + dy*dy. A zero
        // length is forced to 1, which yields the distance to (x1, y1). Example: segment
        // (0,0)-(0,100) and point (30,50) give dot 5000, projection (0,50) and distance 30.
        // Callers do their own between-the-endpoints test.
        int length = integerSqrt((long) (dx * dx + dy * dy));
        int lengthSq = length * length;
        if (lengthSq == 0) {
            lengthSq = 1;
        }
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
        // A probe pushes farther out (80 of 256 units) than a real move (60) and never calls
        // tryMove, so looking ahead triggers no wall effects.
        if (probe) {
            margin = 80;
        } else {
            margin = 60;
        }
        int cellX = to.x >> 8;
        int cellY = to.y >> 8;
        byte[][] grid = cells;

        boolean upWall = grid[cellY - 1][cellX] != 0;
        int upDist = to.y - (cellY << 8);
        // Only one y push happens per call: up is tested first, and !adjustY stops the down test
        // from undoing it. The x pair below works the same way.
        if (upWall && !adjustY && upDist < margin) {
            // tryMove is asked about the step from the wall cell back into this cell (dir 2 from
            // the row above lands on cellY). A false result aborts the whole clamp with false.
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
            // When this tryMove fails, any y push already made above stays in to, yet the call
            // still returns false.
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
        // A push on both axes already resolves the position. The diagonal checks below apply only
        // to a wall touched purely at a corner.
        if (adjust && adjustY) {
            return true;
        }
        // For a wall touched only at a corner, to is pushed out on the axis the move covered less,
        // so the larger motion slides past the corner. A tie pushes both axes. The corner cases
        // never call tryMove.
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

}
