/**
 * A hero ("lane"). It lies in the maze (head) until the player finds it; then it can be played:
 * its body is drawn in front of the view (action 0 idle, 1 attacking) and is its HUD icon. A
 * ranged hero spends ammo (healthPoints) on shots and finds more as pick-ups (segments) in the
 * maze; the shot and the pick-ups show the trail sprite.
 */
class Player2 {
    // Found: it can be played.
    boolean available;
    // Ammo, 0..99.
    int healthPoints;
    boolean ranged;
    // Its shot flies (hitting what lies between step ends) rather than striking at once.
    boolean scared;
    // The attack pose stays after the attack frame until the shot strikes.
    boolean stillVisible;
    // Damage per hit.
    int power;
    // Horizontal pixel offset of the body.
    int offsetX;
    Item head;
    Item[] segments;
    int segmentCount;
    Movement movement;
    Area body;
    // Sprite frames of head and body (the body's when there is no path table).
    byte headFrame;
    byte bodyFrame;
    // The body's frame table [action][1][frame] and its mirror flags, or null.
    byte[][][] path;
    boolean[][][] pathFlags;
    // The shot's frame table [1][1][k], only [0][0][0] being set, and its speed per step.
    byte[][][] trail;
    int shotSpeed;
    // The ammo pick-up that segments are copied from.
    Item pellet;

    Player2(boolean scared, boolean ranged, boolean hasPath, boolean stillVisible, boolean hasPathFlags,
            byte headFrame, byte bodyFrame) {
        this.scared = scared;
        this.ranged = ranged;
        this.stillVisible = stillVisible;
        this.headFrame = headFrame;
        this.bodyFrame = bodyFrame;
    }

    /**
     * The body's animation table with its number of actions, its x offset and its damage per hit.
     */
    void setPath(int offsetX, int actions, int power, int p3, byte[][][] frames, boolean[][][] mirror) {
        this.offsetX = offsetX;
        this.power = power;
        path = frames;
        pathFlags = mirror;
    }

    /** The shot: speed world units per step, its sprite frame in frames[0][0][0]. */
    void setTrail(byte speed, int one, byte[][][] frames) {
        shotSpeed = speed;
        trail = frames;
    }

    /** Builds head, body and, for a ranged hero, the shot and the ammo pick-ups. */
    void build() {
        head = Item.create((byte) 1, new byte[][][] {{{headFrame}}});
        body = new Area();
        if (path != null) {
            body.setFrames(pathFlags, path);
        } else {
            body.setFrames(null, new byte[][][] {{{bodyFrame}}, {{bodyFrame}}});
        }
        segmentCount = 0;
        if (ranged) {
            pellet = Item.create((byte) 1, new byte[][][] {{{trail[0][0][0]}}});
            movement = new Movement(new Area(pellet.area));
            segments = new Item[] {pellet};
        }
    }

    /** n new ammo pick-ups for a level; there is always at least one, the HUD's ammo icon. */
    void allocSegments(int n) {
        segments = new Item[Math.max(n, 1)];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = pellet.duplicate();
        }
        segmentCount = n;
    }

    /** Adds ammo. */
    void addAmmo(int n) {
        healthPoints = Math.min(99, healthPoints + n);
    }

    /** The shot struck: the body stands idle again. */
    void finishMove() {
        body.setFrame(0);
    }

    /**
     * Fires from the given point along angle, reaching at most reach, when there is ammo and no
     * shot is flying.
     */
    boolean shoot(Point from, int baseHeight, int angle, int reach) {
        if (healthPoints <= 0 || movement.moving) {
            return false;
        }
        healthPoints--;
        short[] sin = GameCanvas.sinTable;
        movement.area.place(from.x, from.y, baseHeight, angle);
        movement.dx = sin[256 + angle & 1023] * shotSpeed >> 15;
        movement.dy = -(sin[angle & 1023] * shotSpeed >> 15);
        movement.reach = reach;
        movement.moving = true;
        movement.area.active = true;
        body.setFrame(1);
        return true;
    }

    /** Not found yet, no ammo, idle. */
    void reset() {
        available = false;
        healthPoints = 0;
        if (ranged) {
            movement.stop();
        }
        body.setFrame(0);
    }
}
