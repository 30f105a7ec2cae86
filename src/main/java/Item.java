/**
 * A thing lying in the maze: a hero waiting to be found, an ammo pick-up, a gate or pick-up kind,
 * a key or a barrel. Its picture and position are its Area; the sprite table is [action][1][frame].
 */
class Item {
    Area area;
    // A key: taken by the player (the HUD shows it from then on).
    boolean pressed;
    // A gate kind: picked up once, applying bonusType, instead of blocking the way.
    boolean bonus;
    int bonusType;
    // A barrel: solid while released, collected once it has gone off.
    boolean released;
    boolean collected;
    // The frame table the sprites come from; variant loads its own copies of them.
    byte[][][] frames;

    private Item() {
    }

    private Item(byte[][][] frames) {
        this.frames = frames;
        area = new Area();
        area.setFrames(null, frames);
    }

    /** A barrel kind. */
    static Item create(byte kind, byte actions, byte[][][] frames, byte type) {
        Item item = create(kind, actions, frames, false, type);
        item.released = true;
        return item;
    }

    /** A gate kind: a pick-up of the given type when bonus is set, otherwise an obstacle. */
    static Item create(byte kind, byte actions, byte[][][] frames, boolean bonus, byte type) {
        Item item = new Item(frames);
        item.bonus = bonus;
        item.bonusType = type;
        return item;
    }

    /** A plain item of one action: a key, a hero lying in the maze, an ammo pick-up. */
    static Item create(byte frameCount, byte[][][] frames) {
        return new Item(frames);
    }

    /** Ready for a new level: in the world, not taken, showing its first action. */
    void reset() {
        area.active = true;
        area.setFrame(0);
        pressed = false;
        collected = false;
    }

    /** Another item of the same kind, with its own position, sharing the sprites. */
    Item duplicate() {
        Item copy = new Item();
        copy.frames = frames;
        copy.area = new Area(area);
        copy.area.active = area.active;
        copy.pressed = pressed;
        copy.bonus = bonus;
        copy.bonusType = bonusType;
        copy.released = released;
        copy.collected = collected;
        return copy;
    }

    /** A barrel goes off. */
    void launch(int power) {
        collected = true;
    }

    /**
     * A key that looks different: its sprites are loaded again and recoloured, each flag keeping
     * one colour channel (red, green, blue) bright while the others are darkened.
     */
    Item variant(int red, int green, int blue) {
        Item key = duplicate();
        Sprite[][][] sprites = new Sprite[frames.length][][];
        for (int a = 0; a < frames.length; a++) {
            sprites[a] = new Sprite[frames[a].length][];
            for (int v = 0; v < frames[a].length; v++) {
                sprites[a][v] = new Sprite[frames[a][v].length];
                for (int f = 0; f < frames[a][v].length; f++) {
                    Sprite sprite = new Sprite(area.base + frames[a][v][f], Area.paletteCount);
                    short[][] palettes = sprite.frames;
                    for (int k = 0; k < palettes.length; k++) {
                        for (int c = 0; c < palettes[k].length; c++) {
                            int colour = palettes[k][c];
                            if (colour != 0) {
                                palettes[k][c] = (short) (colour & 0xf000
                                        | tint(colour >> 8 & 15, red) << 8
                                        | tint(colour >> 4 & 15, green) << 4
                                        | tint(colour & 15, blue));
                            }
                        }
                    }
                    sprites[a][v][f] = sprite;
                }
            }
        }
        key.area.sprites = sprites;
        return key;
    }

    // A 4-bit channel moved half way to full when kept, halved otherwise.
    private static int tint(int level, int keep) {
        return keep != 0 ? level + 15 >> 1 : level >> 1;
    }
}
