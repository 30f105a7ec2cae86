/**
 * A creature. Templates and their spawn variants come from the global data; a level places a
 * template itself and copies of it. It walks along its angle (GameCanvas turns it at walls), is hit
 * and dies, and comes back later. An armed one shoots along its facing once a hit has alerted it.
 * Its actions are 0 alive, 1 dead and 2 hurt, as far as its frame table has them.
 */
class Block {
    Area area;
    // The shot of an armed block, null otherwise.
    Movement movement;
    boolean armed;
    // Dead, waiting to respawn.
    boolean done;
    int kind;
    // Hit points, and the value they start from.
    int current;
    int initial;
    // Alerted by a hit.
    boolean moved;
    // 0 alive, 1 dead, 2 hurt (set by GameCanvas on a hit): the action shown.
    int phase;
    int respawnTimer;
    // World units walked per step.
    int speed;
    // Number of actions in the frame table.
    int actions;
    // World units a shot flies per step, and its range (0: up to a wall).
    int shotSpeed;
    int shotReach;

    /** A template: its kind, number of actions, hit points and walking speed. */
    Block(byte kind, byte actions, byte hitPoints, byte speed, int index) {
        this.kind = kind;
        this.actions = actions;
        initial = hitPoints;
        this.speed = speed;
        area = new Area();
        area.moving = speed != 0;
    }

    /** A copy of template with its own area and shot, reset. */
    private Block(Block template) {
        kind = template.kind;
        actions = template.actions;
        initial = template.initial;
        speed = template.speed;
        armed = template.armed;
        shotSpeed = template.shotSpeed;
        shotReach = template.shotReach;
        area = new Area(template.area);
        if (armed) {
            movement = new Movement(new Area(template.movement.area));
        }
        reset();
    }

    /**
     * A variant of this template with its own hit points and walking speed; it is armed when
     * shotSpeed is not 0, with shot frame shotFrame and range shotReach.
     */
    Block withSpawn(byte hitPoints, byte speed, short shotFrame, short shotSpeed, short shotReach) {
        Block block = new Block(this);
        block.initial = hitPoints;
        block.current = hitPoints;
        block.speed = speed;
        block.area.moving = speed != 0;
        block.armed = shotSpeed != 0;
        block.shotSpeed = shotSpeed;
        block.shotReach = shotReach;
        if (block.armed) {
            Area shot = new Area(area);
            shot.setFrames(null, new byte[][][] {{{(byte) shotFrame}}});
            block.movement = new Movement(shot);
        }
        return block;
    }

    Block copyBlock() {
        return new Block(this);
    }

    /** Alive and at full strength, showing its first action; its shot is not flying. */
    void reset() {
        done = false;
        current = initial;
        phase = 0;
        moved = false;
        respawnTimer = 0;
        area.active = true;
        area.setFrame(0);
        if (armed) {
            movement.stop();
        }
    }

    /** Comes back alive where and as it was last placed. */
    void respawn() {
        reset();
        area.x = area.spawnX;
        area.y = area.spawnY;
        area.angle = area.spawnAngle;
    }

    /** One step along its angle; once alerted, an armed block shoots when its shot is not flying. */
    void move() {
        short[] sin = GameCanvas.sinTable;
        int angle = area.angle;
        area.x += sin[256 + angle & 1023] * speed >> 15;
        area.y -= sin[angle & 1023] * speed >> 15;
        if (armed && moved && !movement.moving) {
            movement.area.place(area.x, area.y, area.baseHeight, angle);
            movement.dx = sin[256 + angle & 1023] * shotSpeed >> 15;
            movement.dy = -(sin[angle & 1023] * shotSpeed >> 15);
            movement.reach = shotReach;
            movement.moving = true;
            movement.area.active = true;
        }
    }

    /**
     * Takes a hit of damage points. At 0 it dies: it shows its dead action, or leaves the world
     * when it has none, and waits to respawn.
     */
    void hit(int damage) {
        if (done || !area.active) {
            return;
        }
        current -= damage;
        if (current <= 0) {
            done = true;
            phase = 1;
            respawnTimer = 150;
            if (actions > 1) {
                area.setFrame(1);
            } else {
                area.active = false;
            }
        } else if (phase < actions) {
            area.setFrame(phase);
        }
    }

    /** Faces angle, in 1024ths of a turn. */
    void setDirection(int angle) {
        area.angle = angle & 1023;
    }

    /**
     * Whether this step, from from to its area, brought it within 35 of the player; it then turns
     * back.
     */
    boolean collide(Point player, Point from) {
        long dx = player.x - from.x;
        long dy = player.y - from.y;
        if (area.distanceTo(player.x, player.y) < 35 && GameCanvas.integerSqrt(dx * dx + dy * dy) >= 35) {
            setDirection(area.angle + 512);
            return true;
        }
        return false;
    }
}
