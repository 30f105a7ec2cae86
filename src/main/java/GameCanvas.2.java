import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final byte STATE_PLAYING = 3;

    private Enemy[] spawners;
    private int[][] passageLinks;
    private Item[] buttons;
    private Block[] bonuses;
    private Block[] enemies;
    private Area[] sprites;
    private Player2[] lanes;
    private Item[] blocks;
    private Item[] baseItems;
    private Item[] gates;
    private Item[] items2;
    private boolean[][] visited;
    private static byte[][] cells;
    private static byte[][] leftEdges;
    private static byte[][] rightEdges;
    private static byte[][] downEdges;
    private static final int HEIGHT = 88;
    private int playerX;
    private byte loadPercent;
    private short[] spriteFront;
    private Sprite fallback;
    private int tileX;
    private int pendingCount;
    private int tileLayer;
    private byte frame = 1;
    private String optionLabelB;
    private String errorText;
    private int startIndex;
    private static final byte DEPTH_LIMIT = 9;
    private static final int MIN_STEP = 1;
    private int gateCount;
    private int baseCount;
    private static final int ITEM_SPACING = 14;
    private static final int LEVEL_TIMEOUT = 157;

    private void readItems(java.io.DataInputStream dis) throws java.io.IOException {
        // the previous level's grids are released and collected before the new ones are allocated,
        // so two levels' grids are not held in memory at once
        cells = null;
        leftEdges = null;
        rightEdges = null;
        downEdges = null;
        visited = null;
        System.gc();
        // the route limit passed to readBitmap is the stored byte plus DEPTH_LIMIT, so a stored 3
        // gives 12
        int maxRoute = dis.readByte() + DEPTH_LIMIT;
        int width = dis.readByte();
        int height = dis.readByte();
        cells = new byte[height][width];
        readBitmap(width, height, maxRoute, dis, cells);
        leftEdges = new byte[height][width];
        rightEdges = new byte[height][width];
        downEdges = new byte[height][width];
        // all four layers start as copies of the base grid; the step list below then overrides
        // single entries in one layer each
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
            // x -1 stands for column 0 and x -3 for column 2; the sign of x and of y together
            // picks one of the four layers
            if (x < 0) {
                if (y < 0) {
                    downEdges[-y - 1][-x - 1] = tile;
                    // when several steps carry tile 5, the last one read sets pendingCount, tileX
                    // and tileLayer
                    if (tile == 5) {
                        pendingCount = -y - 1;
                        tileX = -x - 1;
                        tileLayer = 3;
                    }
                } else {
                    leftEdges[y][-x - 1] = tile;
                    if (tile == 5) {
                        pendingCount = y;
                        tileX = -x - 1;
                        tileLayer = 1;
                    }
                }
            } else if (y < 0) {
                rightEdges[-y - 1][x] = tile;
                if (tile == 5) {
                    pendingCount = -y - 1;
                    tileX = x;
                    tileLayer = 2;
                }
            } else {
                cells[y][x] = tile;
                if (tile == 5) {
                    pendingCount = y;
                    tileX = x;
                    tileLayer = 0;
                }
            }
        }
        // this byte is read only to keep the stream aligned for the next section
        dis.readByte();
        visited = new boolean[height][width];
    }

    private void readLanes(java.io.DataInputStream dis) throws java.io.IOException {
        int n = dis.readByte();
        Area.scale = 96;
        byte[][] position = new byte[n][2];
        int[][] path = new int[n][4];
        byte[][] len = new byte[n][1];
        byte[][][][] thb = new byte[n][][][];
        byte[][][][] thp = new byte[n][1][1][];
        boolean[][] f = new boolean[n][5];
        boolean[][][][] fs = new boolean[n][][][];
        // every lane is read in full before any Player2 is built, so a stream that ends early
        // throws before lanes is replaced
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < f[i].length; j++) {
                f[i][j] = dis.readBoolean();
            }
            dis.read(position[i], 0, 2);
            if (f[i][2]) {
                path[i][0] = dis.readByte();
                path[i][1] = dis.readByte();
                path[i][2] = dis.readShort();
                path[i][3] = dis.readShort();
                int msl = path[i][1];
                fs[i] = new boolean[msl][1][];
                thb[i] = new byte[msl][1][];
                for (int j = 0; j < msl; j++) {
                    int hav = dis.readByte();
                    thb[i][j][0] = new byte[hav];
                    fs[i][j][0] = new boolean[hav];
                    for (int k = 0; k < hav; k++) {
                        thb[i][j][0][k] = dis.readByte();
                        // the per-entry flags are present in the stream only when flag 4 is set;
                        // otherwise they stay false
                        if (f[i][4]) {
                            fs[i][j][0][k] = dis.readBoolean();
                        }
                    }
                }
            }
            if (f[i][1]) {
                dis.read(len[i], 0, 1);
                thp[i][0][0] = new byte[dis.readByte()];
                thp[i][0][0][0] = dis.readByte();
            }
        }
        lanes = new Player2[n];
        for (int i = 0; i < n; i++) {
            Player2 player = new Player2(f[i][0], f[i][1], f[i][2], f[i][3], f[i][4], position[i][0],
                                    position[i][1]);
            if (f[i][2]) {
                player.setPath(path[i][0], path[i][1], path[i][2], path[i][3], thb[i], fs[i]);
            }
            if (f[i][1]) {
                player.setTrail(len[i][0], 1, thp[i]);
            }
            player.build();
            lanes[i] = player;
        }
    }

    private void readEnemies(java.io.DataInputStream dis) throws java.io.IOException {
        byte[][] position = new byte[lanes.length][2];
        byte[][][] segs = new byte[lanes.length][][];
        boolean[] f = new boolean[lanes.length];
        // every segment of every lane is switched off first; only those listed in the stream are
        // switched back on below
        for (int j = 0; j < lanes.length; j++) {
            for (int i = 0; i < lanes[j].segmentCount; i++) {
                lanes[j].segments[i].area.active = false;
            }
        }
        for (int i = 0; i < lanes.length; i++) {
            f[i] = dis.readBoolean();
            if (f[i]) {
                dis.read(position[i], 0, 2);
            }
            if (lanes[i].hasSegments) {
                int n = dis.readByte();
                segs[i] = new byte[n][];
                lanes[i].allocSegments(n);
                for (int k = 0; k < n; k++) {
                    segs[i][k] = new byte[2];
                    dis.read(segs[i][k], 0, 2);
                }
            }
        }
        for (int i = 0; i < lanes.length; i++) {
            Player2 ec = lanes[i];
            if (f[i]) {
                // cell coordinates become 256 units per cell plus half a cell, so cell 3 is placed
                // at 896, the middle of its span
                ec.head.area.place(position[i][0] * 256 + 128,
                                    position[i][1] * 256 + 128, 0, 0);
                ec.head.area.active = true;
            } else {
                ec.head.area.active = false;
            }
            if (ec.hasSegments) {
                for (int k = 0; k < ec.segmentCount; k++) {
                    ec.segments[k].area.place(segs[i][k][0] * 256 + 128,
                                            segs[i][k][1] * 256 + 128, -16, 0);
                    ec.segments[k].area.active = true;
                }
            }
        }
    }

    private void readBaseItems(java.io.DataInputStream dis) throws java.io.IOException {
        int n = dis.readByte();
        Area.scale = 192;
        byte[][] misc = new byte[n][4];
        byte[][][][] cfg = new byte[n][][][];
        for (int i = 0; i < n; i++) {
            dis.read(misc[i], 0, 4);
            // misc[1] gives how many config lists follow, and each list starts with its own byte
            // length
            int msl = misc[i][1];
            cfg[i] = new byte[msl][1][];
            for (int j = 0; j < msl; j++) {
                cfg[i][j][0] = new byte[dis.readByte()];
                for (int k = 0; k < cfg[i][j][0].length; k++) {
                    cfg[i][j][0][k] = dis.readByte();
                }
            }
        }
        baseCount = n;
        int count = 0;
        baseItems = new Item[count];
        for (int i = 0; i < count; i++) {
            Item item = Item.create(misc[i][0], misc[i][1], cfg[i], misc[i][3]);
            baseItems[i] = item;
        }
    }

    private void readItems2(java.io.DataInputStream dis) throws java.io.IOException {
        int n = dis.readByte();
        Area.scale = 194;
        byte[][] misc = new byte[n][4];
        byte[][][][] cfg = new byte[n][][][];
        boolean[] fl = new boolean[n];
        for (int i = 0; i < n; i++) {
            dis.read(misc[i], 0, 4);
            int msl = misc[i][1];
            cfg[i] = new byte[msl][1][];
            for (int j = 0; j < msl; j++) {
                cfg[i][j][0] = new byte[dis.readByte()];
                for (int k = 0; k < cfg[i][j][0].length; k++) {
                    cfg[i][j][0][k] = dis.readByte();
                }
            }
            fl[i] = dis.readBoolean();
        }
        gateCount = n;
        // the stream must hold at least three entries in this section, because the first three are
        // always built
        int count = 3;
        items2 = new Item[count];
        for (int i = 0; i < count; i++) {
            Item item = Item.create(misc[i][0], misc[i][1], cfg[i], fl[i], misc[i][3]);
            items2[i] = item;
        }
    }

    private void readMessages(java.io.DataInputStream dis) throws java.io.IOException {
        gates = null;
        int[][][] gs = new int[gateCount][][];
        int[] gl1 = new int[gateCount];
        int gts = 0;
        // positions are read for every gate kind to keep the stream aligned, but only the first
        // three kinds are counted into gates
        for (int i = 0; i < gateCount; i++) {
            gl1[i] = dis.readByte();
            // only the first three gate kinds are placed
            if (i < 3) {
                gts += gl1[i];
            }
            gs[i] = new int[gl1[i]][3];
            for (int j = 0; j < gl1[i]; j++) {
                gs[i][j][0] = dis.readShort();
                gs[i][j][1] = dis.readShort();
                gs[i][j][2] = dis.readByte();
            }
        }
        gates = new Item[gts];
        int m = 0;
        for (int i = 0; i < 3; i++) {
            Item item = items2[i];
            item.reset();
            if (gl1[i] > 0) {
                // the first position reuses the item itself and further positions get duplicates;
                // gate coordinates are used as read, without the 256 cell scaling
                item.area.place(gs[i][0][0], gs[i][0][1], gs[i][0][2], 0);
                gates[m++] = item;
                for (int j = 1; j < gl1[i]; j++) {
                    gates[m] = item.duplicate();
                    gates[m].area.place(gs[i][j][0], gs[i][j][1], gs[i][j][2], 0);
                    m++;
                }
            } else {
                item.area.active = false;
            }
        }
    }

    private void readBonuses(java.io.DataInputStream dis) throws java.io.IOException {
        blocks = null;
        int[][][] bs = new int[baseCount][][];
        int[] bl = new int[baseCount];
        int bts = 0;
        for (int i = 0; i < baseCount; i++) {
            bl[i] = dis.readByte();
            bts += bl[i];
            bs[i] = new int[bl[i]][3];
            for (int j = 0; j < bl[i]; j++) {
                bs[i][j][0] = dis.readShort();
                bs[i][j][1] = dis.readShort();
                bs[i][j][2] = dis.readByte();
            }
        }
        int blockCount = 0;
        int itemCount = 0;
        blocks = new Item[blockCount];
        int m = 0;
        for (int i = 0; i < itemCount; i++) {
            Item item = baseItems[i];
            item.reset();
            if (bl[i] > 0) {
                item.area.place(bs[i][0][0], bs[i][0][1], bs[i][0][2], 0);
                blocks[m++] = item;
                for (int j = 1; j < bl[i]; j++) {
                    blocks[m] = item.duplicate();
                    blocks[m].area.place(bs[i][j][0], bs[i][j][1], bs[i][j][2], 0);
                    m++;
                }
            } else {
                item.area.active = false;
            }
        }
    }

    private void readEnemyBlocks(java.io.DataInputStream dis) throws java.io.IOException {
        int n = dis.readByte();
        // n template blocks are read first and their spawn variants are appended after them, so
        // this stored length must be at least n plus every msl read in the second loop
        enemies = new Block[dis.readByte()];
        for (int i = 0; i < n; i++) {
            Area.scale = dis.readShort();
            byte aiD = dis.readByte();
            byte mas = dis.readByte();
            byte msl = dis.readByte();
            byte mog = dis.readByte();
            Block block = new Block(aiD, mas, msl, mog, i);
            byte[][][] frames = new byte[mas][][];
            boolean[][][] fs = new boolean[mas][][];
            for (int j = 0; j < mas; j++) {
                int len = dis.readByte();
                frames[j] = new byte[len][];
                fs[j] = new boolean[len][];
                for (int k = 0; k < len; k++) {
                    boolean anit = dis.readBoolean();
                    byte len2 = dis.readByte();
                    frames[j][k] = new byte[len2];
                    fs[j][k] = new boolean[len2];
                    for (int pos = 0; pos < len2; pos++) {
                        frames[j][k][pos] = dis.readByte();
                        if (anit) {
                            fs[j][k][pos] = dis.readBoolean();
                        }
                    }
                }
            }
            block.lane.setFrames(fs, frames);
            enemies[i] = block;
            // the frame tables are kept by the lane, so dropping the local references before gc
            // frees only what is no longer reachable
            fs = null;
            frames = null;
            System.gc();
            // progress moves one step per template and then 10 more; serviceRepaints makes each
            // step visible while this thread is still loading
            loadPercent++;
            repaint();
            serviceRepaints();
        }
        loadPercent += 10;
        repaint();
        serviceRepaints();
        int next = n;
        for (int i = 0; i < n; i++) {
            int msl = dis.readByte();
            for (int j = 0; j < msl; j++) {
                Block tmp = enemies[i];
                byte bdt = dis.readByte();
                byte bda = dis.readByte();
                short[] pro = new short[3];
                pro[0] = dis.readShort();
                pro[1] = dis.readShort();
                pro[2] = dis.readShort();
                Block block = tmp.withSpawn(bdt, bda, pro[0], pro[1], pro[2]);
                enemies[next++] = block;
            }
        }
        // the first six entries are reordered as 0, 4, 1, 5, 2, 3, so after this startIndex 5
        // names the block that was read as enemies[3]
        Block[] tmpBlocks = new Block[enemies.length];
        tmpBlocks[0] = enemies[0];
        tmpBlocks[1] = enemies[4];
        tmpBlocks[2] = enemies[1];
        tmpBlocks[3] = enemies[5];
        tmpBlocks[4] = enemies[2];
        tmpBlocks[5] = enemies[3];
        enemies = tmpBlocks;
        startIndex = 5;
    }

    private void readSpawners(java.io.DataInputStream dis) throws java.io.IOException {
        bonuses = null;
        byte[][][] bonusConfig = new byte[enemies.length][][];
        int[] bl = new int[enemies.length];
        int bts = 0;
        for (int i = 0; i < enemies.length; i++) {
            bl[i] = dis.readByte();
            bts += bl[i];
            bonusConfig[i] = new byte[bl[i]][3];
            for (int j = 0; j < bl[i]; j++) {
                dis.read(bonusConfig[i][j], 0, 3);
            }
        }
        bonuses = new Block[bts];
        int m = 0;
        for (int i = 0; i < enemies.length; i++) {
            Block block = enemies[i];
            block.reset();
            // only the block at startIndex is placed with 2; every other block gets -5
            int dir = i == startIndex ? 2 : -5;
            if (bl[i] > 0) {
                // the first placement reuses the template itself and later ones are copies; the
                // third byte is scaled by 128, so 3 becomes 384
                block.lane.place(bonusConfig[i][0][0] * 256 + 128,
                                bonusConfig[i][0][1] * 256 + 128, dir,
                                bonusConfig[i][0][2] * 128);
                bonuses[m++] = block;
                for (int j = 1; j < bl[i]; j++) {
                    bonuses[m] = block.copyBlock();
                    bonuses[m].lane.place(bonusConfig[i][j][0] * 256 + 128,
                                        bonusConfig[i][j][1] * 256 + 128, dir,
                                        bonusConfig[i][j][2] * 128);
                    // the delay is set only on the copies, never on the template block itself
                    bonuses[m].setDelay(bonusConfig[i][j][2] * 128);
                    m++;
                }
            } else {
                block.lane.active = false;
            }
        }
    }

    private void readPalette(java.io.DataInputStream dis) throws java.io.IOException {
        int bts = dis.readByte();
        buttons = new Item[bts];
        Area.scale = 58;
        // when the count is zero nothing more is read for this section
        if (bts > 0) {
            byte[][][] cfg = new byte[1][1][];
            byte msl = dis.readByte();
            cfg[0][0] = new byte[msl];
            for (int j = 0; j < msl; j++) {
                cfg[0][0][j] = dis.readByte();
            }
            Item button = Item.create(msl, cfg);
            buttons[0] = button;
        }
        // button 0 comes from the stream; 1, 2 and 3 each turn on one flag, and index 4 and above
        // turn on all three
        for (int j = 1; j < bts; j++) {
            int isEnlarged;
            int isConsumable;
            int needsActivation;
            switch (j) {
            case 1:
                isEnlarged = 1;
                isConsumable = 0;
                needsActivation = 0;
                break;
            case 2:
                isEnlarged = 0;
                isConsumable = 1;
                needsActivation = 0;
                break;
            case 3:
                isEnlarged = 0;
                isConsumable = 0;
                needsActivation = 1;
                break;
            default:
                isEnlarged = 1;
                isConsumable = 1;
                needsActivation = 1;
                break;
            }
            buttons[j] = buttons[0].variant(isEnlarged, isConsumable, needsActivation);
        }
    }

    private void readExits(java.io.DataInputStream dis) throws java.io.IOException {
        byte[][] exits = new byte[buttons.length][2];
        boolean[] exitFound = new boolean[buttons.length];
        // all flags and positions are read before any button is changed, and prepare runs on every
        // button whether or not it is placed
        for (int i = 0; i < buttons.length; i++) {
            exitFound[i] = dis.readBoolean();
            if (exitFound[i]) {
                dis.read(exits[i], 0, 2);
            }
        }
        for (int i = 0; i < buttons.length; i++) {
            final Item exit = buttons[i];
            exit.prepare();
            if (exitFound[i]) {
                exit.area.place(exits[i][0] * 256 + 128,
                                exits[i][1] * 256 + 128, 0, 0);
            } else {
                exit.area.active = false;
            }
        }
    }

    private void readTileLayers(java.io.DataInputStream dis) throws java.io.IOException {
        int count = dis.readByte();
        passageLinks = new int[count * 2][];
        byte[][] spec = new byte[count][4];
        for (int i = 0; i < count; i++) {
            dis.read(spec[i], 0, 4);
        }
        int m = 0;
        for (int i = 0; i < count; i++) {
            // spec holds x, y, an axis flag and a value; spec (4, 7, 0, k) gives the ends (5, 7)
            // and (3, 7), any other axis gives (4, 8) and (4, 6)
            boolean alongX = spec[i][2] == 0;
            byte ley = (byte) (spec[i][0] + (alongX ? 1 : 0));
            byte lex = (byte) (spec[i][1] + (alongX ? 0 : 1));
            byte rix = (byte) (spec[i][0] + (alongX ? -1 : 0));
            byte riy = (byte) (spec[i][1] + (alongX ? 0 : -1));
            // one link for each direction through the passage
            int[] raw1 = new int[11];
            raw1[0] = ley;
            raw1[1] = lex;
            raw1[2] = rix;
            raw1[3] = riy;
            raw1[4] = spec[i][3];
            raw1[5] = spec[i][0];
            raw1[6] = spec[i][1];
            raw1[7] = alongX ? 3 : 2;
            passageLinks[m++] = raw1;
            // the second link swaps the two ends and carries the opposite direction code; elements
            // 8 to 10 of both stay 0
            int[] raw2 = new int[11];
            raw2[0] = rix;
            raw2[1] = riy;
            raw2[2] = ley;
            raw2[3] = lex;
            raw2[4] = spec[i][3];
            raw2[5] = spec[i][0];
            raw2[6] = spec[i][1];
            raw2[7] = alongX ? 0 : 1;
            passageLinks[m++] = raw2;
            // the passage cell is marked in two of the four layers, which two depending on the
            // axis
            if (alongX) {
                cells[spec[i][1]][spec[i][0]] = 6;
                downEdges[spec[i][1]][spec[i][0]] = 6;
            } else {
                leftEdges[spec[i][1]][spec[i][0]] = 6;
                rightEdges[spec[i][1]][spec[i][0]] = 6;
            }
        }
    }

    private void clearLevelState() {
        // the counting pass and the filling pass must count the same things, segments only when
        // present, one tail, one extra per bonus, or the array size and fill index will disagree
        int items = gates.length + blocks.length + bonuses.length + buttons.length + lanes.length;
        for (int i = 0; i < lanes.length; i++) {
            Player2 c = lanes[i];
            if (c.segments != null) {
                items += c.segmentCount;
            }
            if (c.tail != null) {
                items++;
            }
        }
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i].hasExtra) {
                items++;
            }
        }
        sprites = new Area[items];
        int m = 0;
        // sprites are stored in a fixed order: gates, blocks, bonuses each followed by its extra,
        // buttons, then each lane's head, segments and tail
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
            bonus.lane.bonusActive = true;
            sprites[m++] = bonus.lane;
            if (bonus.hasExtra) {
                sprites[m++] = bonus.extra.area;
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
            if (c.tail != null) {
                sprites[m++] = c.tail.area;
            }
        }
    }

    private void readTrailer(java.io.DataInputStream dis) throws java.io.IOException {
        int count = dis.readByte();
        spawners = new Enemy[count];
        byte[][] info = new byte[count][5];
        for (int j = 0; j < count; j++) {
            dis.read(info[j], 0, 5);
        }
        for (int j = 0; j < count; j++) {
            int lux, luy;
            // direction codes 0 to 3 map to the offsets (-1, 0), (0, -1), (0, 1) and (1, 0); any
            // other code throws after spawners has already been replaced
            switch (info[j][4]) {
                case 0:
                    lux = -1;
                    luy = 0;
                    break;
                case 1:
                    lux = 0;
                    luy = -1;
                    break;
                case 2:
                    lux = 0;
                    luy = 1;
                    break;
                case 3:
                    lux = 1;
                    luy = 0;
                    break;
                default:
                    throw new RuntimeException();
            }
            final Enemy newEnemy = new Enemy((byte) (info[j][2] + lux), (byte) (info[j][3] + luy),
                                    info[j][0], info[j][1], info[j][2], info[j][3], info[j][4]);
            // the direction code also picks which layer gets the mark at the second cell: 0 base,
            // 1 left, 2 right, 3 down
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
            // the first cell is marked 9 in all four layers after the direction mark, so if both
            // name the same cell in one layer, 9 is what remains
            cells[info[j][1]][info[j][0]] = 9;
            leftEdges[info[j][1]][info[j][0]] = 9;
            rightEdges[info[j][1]][info[j][0]] = 9;
            downEdges[info[j][1]][info[j][0]] = 9;
            spawners[j] = newEnemy;
        }
    }

}
