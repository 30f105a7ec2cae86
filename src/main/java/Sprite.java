/**
 * An image decoded from a GIF resource: one palette index per pixel, and one or more palettes
 * (frames[k] fades the GIF palette towards black; frames[0] is the one drawn). Colours are
 * ARGB4444 and 0 is transparent.
 */
class Sprite {
    short[][] frames;
    // Row-major palette indices, then (byte) width, (byte) height and the transparency flag.
    byte[] indices;
    // Brightened copy of frames, built by GameCanvas once tinted is set.
    short[][] lightFrames;
    boolean tinted;

    Sprite(int resourceId, int paletteCount) {
        if (!GameCanvas.loadMask(resourceId, paletteCount)) {
            throw new RuntimeException("sprite " + resourceId);
        }
        frames = GameCanvas.getPalettes();
        indices = GameCanvas.getPixels();
        GameCanvas.releaseBuffers();
    }

    private Sprite() {
    }

    // Width and height are stored as signed bytes, so sizes above 127 come back negative.
    int getWidth() {
        return indices[indices.length - 3];
    }

    int getHeight() {
        return indices[indices.length - 2];
    }

    /** The ARGB pixels of the image under palette p. */
    short[] getFrame(int p) {
        short[] palette = frames[p];
        short[] pixels = new short[indices.length - 3];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = palette[indices[i]];
        }
        return pixels;
    }

    /**
     * A new sprite of base's size: over's opaque pixels on top of base. Colours of over that base's
     * palette lacks are appended to it. The inputs are left unchanged.
     */
    static Sprite combine(Sprite over, Sprite base) {
        int rows = base.frames.length;
        int count = base.frames[0].length;
        short[][] frames = new short[rows][count + over.frames[0].length];
        for (int k = 0; k < rows; k++) {
            System.arraycopy(base.frames[k], 0, frames[k], 0, count);
        }
        byte[] indices = new byte[base.indices.length];
        System.arraycopy(base.indices, 0, indices, 0, indices.length);
        short[] overColors = over.frames[0];
        int[] map = new int[overColors.length];
        for (int i = indices.length - 4; i >= 0; i--) {
            int c = over.indices[i];
            if (overColors[c] != 0) {
                if (map[c] == 0) {
                    // map holds the merged index plus one; 0 means not looked up yet.
                    int m = 0;
                    while (m < count && frames[0][m] != overColors[c]) {
                        m++;
                    }
                    if (m == count) {
                        for (int k = 0; k < rows; k++) {
                            frames[k][count] = over.frames[k][c];
                        }
                        count++;
                    }
                    map[c] = m + 1;
                }
                indices[i] = (byte) (map[c] - 1);
            }
        }
        Sprite result = new Sprite();
        result.frames = new short[rows][count];
        for (int k = 0; k < rows; k++) {
            System.arraycopy(frames[k], 0, result.frames[k], 0, count);
        }
        result.indices = indices;
        return result;
    }
}
