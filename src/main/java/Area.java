import java.util.Hashtable;

/**
 * An object in the world with its animated sprite. The sprite table is [action][view][frame]; its
 * sprites are resource ids taken as offsets from the Area.scale in force when the object is built.
 */
class Area {
    // Base resource id for the frame offsets of the objects built next.
    static int scale;
    // Sprites by resource id, shared by every object that shows them.
    static Hashtable cache = new Hashtable();
    static int paletteCount = 1;

    int x;
    int y;
    // Facing, 1024 to a turn.
    int angle;
    int baseHeight;
    // Distance ahead of the viewer (forward >> 4), -1 when not drawn.
    byte depth;
    int screenX;
    int screenY;
    int width;
    int height;
    boolean active;
    boolean moving;
    boolean animating;
    boolean doubled;
    boolean hasMirror;
    boolean claimed;
    boolean bonusActive;
    // Current view (middle index of the table), chosen by GameCanvas.renderSprites.
    int state;
    int action;
    int frame;
    int spawnX;
    int spawnY;
    int spawnAngle;
    int base;
    Sprite[][][] sprites;
    boolean[][][] mirror;

    Area() {
        base = scale;
    }

    /** A copy with its own position and flags that shares the sprites of source. */
    Area(Area source) {
        base = source.base;
        sprites = source.sprites;
        mirror = source.mirror;
        hasMirror = source.hasMirror;
        doubled = source.doubled;
        moving = source.moving;
        setFrame(0);
    }

    /** Forgets the cached sprites; n is the palette count of the sprites loaded from now on. */
    static void init(int n) {
        cache = new Hashtable();
        paletteCount = n;
    }

    /** Sorts by depth, hidden (-1) first and nearest last. */
    static Area[] sortByDepth(Area[] areas) {
        for (int i = 1; i < areas.length; i++) {
            Area area = areas[i];
            int j = i;
            while (j > 0 && areas[j - 1].depth > area.depth) {
                areas[j] = areas[j - 1];
                j--;
            }
            areas[j] = area;
        }
        return areas;
    }

    /** Loads the sprites of an animation table; mirror, if given, flags frames drawn mirrored. */
    void setFrames(boolean[][][] mirror, byte[][][] frames) {
        this.mirror = mirror;
        hasMirror = mirror != null;
        sprites = new Sprite[frames.length][][];
        for (int a = 0; a < frames.length; a++) {
            sprites[a] = new Sprite[frames[a].length][];
            for (int v = 0; v < frames[a].length; v++) {
                sprites[a][v] = new Sprite[frames[a][v].length];
                for (int f = 0; f < frames[a][v].length; f++) {
                    Integer id = new Integer(base + frames[a][v][f]);
                    Sprite sprite = (Sprite) cache.get(id);
                    if (sprite == null) {
                        sprite = new Sprite(id.intValue(), paletteCount);
                        cache.put(id, sprite);
                    }
                    sprites[a][v][f] = sprite;
                }
            }
        }
        setFrame(0);
    }

    /** Starts the frames of an action. */
    void setFrame(int action) {
        this.action = action;
        frame = 0;
        if (state >= sprites[action].length) {
            state = 0;
        }
        animating = sprites[action][state].length > 1;
    }

    void setState(int state) {
        this.state = state;
        if (frame >= sprites[action][state].length) {
            frame = 0;
        }
        animating = sprites[action][state].length > 1;
    }

    boolean showsAction(int action) {
        return this.action == action;
    }

    /** Number of views of the current action. */
    int viewCount() {
        return sprites[action].length;
    }

    boolean isMirrored() {
        return mirror[action][state][frame];
    }

    void animate() {
        frame = (frame + 1) % sprites[action][state].length;
    }

    Sprite getSprite() {
        return sprites[action][state][frame];
    }

    /** Sets position, height and facing, and remembers them as the spawn point. */
    void place(int x, int y, int baseHeight, int angle) {
        this.x = spawnX = x;
        this.y = spawnY = y;
        this.angle = spawnAngle = angle;
        this.baseHeight = baseHeight;
    }

    int distanceTo(int x, int y) {
        long dx = x - this.x;
        long dy = y - this.y;
        return GameCanvas.integerSqrt(dx * dx + dy * dy);
    }
}
