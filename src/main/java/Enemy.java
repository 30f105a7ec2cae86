/**
 * A door with its switch, built by readDoors. The player toggles it standing on (tileX, tileY);
 * the door cell is (col, row); the switch face the raycaster draws is layer side of (wallX, wallY).
 */
class Enemy {
    int tileX;
    int tileY;
    int col;
    int row;
    int wallX;
    int wallY;
    int side;
    // 0 closed, 1 open; also the texture offset of the switch face.
    int frame;
    // The door cell's four layer values while the door is open.
    byte savedCell;
    byte savedLeft;
    byte savedRight;
    byte savedDown;

    Enemy(int tileX, int tileY, int col, int row, int wallX, int wallY, int side) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.col = col;
        this.row = row;
        this.wallX = wallX;
        this.wallY = wallY;
        this.side = side;
    }
}
