/** A shot in flight: its area moves by (dx, dy) each step. */
class Movement {
    Area area;
    boolean moving;
    int dx;
    int dy;
    // Largest distance from the launch point (the area's last place()); 0 means up to a wall.
    int reach;

    Movement(Area area) {
        this.area = area;
    }

    void stop() {
        moving = false;
        area.active = false;
    }

    /** Moves one step; stops instead when the step would enter a wall, or once reach is covered. */
    void step() {
        if (!moving) {
            return;
        }
        int x = area.x + dx;
        int y = area.y + dy;
        if (GameCanvas.hasLineObstacle(area.x >> 8, area.y >> 8, x >> 8, y >> 8)) {
            stop();
            return;
        }
        area.x = x;
        area.y = y;
        if (reach > 0 && area.distanceTo(area.spawnX, area.spawnY) >= reach) {
            stop();
        }
    }
}
