import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files into src/main/resources/. Run it from the repository root:
 * java tools/MakeData.java
 *
 * A numeric resource id is the jar entry "/_" + its upper-case hex (GameMidlet.getResource):
 *   _10  (16)        seed table of integerSqrt: 256 bytes, floor(16 * sqrt(i))
 *   _11  (17)        sine table: 1024 big-endian shorts, round(32767 * sin(2 pi i / 1024))
 *   _12  (18)        global data: heroes, pick-up kinds, creatures, keys, texture table (global())
 *   _13.._16 (19-22) levels 1 to 4, drawn as maps below (level1() .. level4())
 *   _30.._3C (48-60) GIF pictures: HUD, splash, view corners, timer mask, sparkle, digits, key,
 *                    last-level exit overlay, level picture
 *   _41.._51 (65-81) GIF wall textures, 32x32
 *   _60.., _C2.. (96.., 194..) GIF sprites of heroes, creatures and pick-ups (ids = base + offset)
 *   _C6  (198)       GIF background column (ceiling and floor), 1x131
 *   _1.wav, _4.wav .. _A.wav   sounds (playSound), 8000 Hz 8-bit mono PCM
 * The strings are the hand-written src/main/resources/strings.txt.
 *
 * Every GIF has the one shape the game's decoder reads: a global colour table, one graphic
 * control extension, one image, and a clear code before every pixel (gif()).
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        tables();
        images();
        global();
        level1();
        level2();
        level3();
        level4();
        sounds();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }

    static void write(int id, byte[] data) throws IOException {
        write("_" + Integer.toHexString(id).toUpperCase(), data);
    }

    // ---------------------------------------------------------------------------------------
    // Tables 16 and 17

    static void tables() throws IOException {
        byte[] sqrt = new byte[256];
        for (int i = 0; i < 256; i++) {
            int r = 0;
            while ((r + 1) * (r + 1) <= 256 * i) {
                r++;
            }
            sqrt[i] = (byte) r;
        }
        write(16, sqrt);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 1024; i++) {
            out.writeShort((int) Math.round(32767 * Math.sin(2 * Math.PI * i / 1024)));
        }
        write(17, bytes.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // Pictures

    // The palette of every picture: index 0 is black, and it is the transparent colour of the
    // pictures that have transparency (sprites and overlays), so those use DARK for black.
    static final int[] PALETTE = {
        0x000000, 0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0xE02020, 0x801010, 0x20C020,
        0x106010, 0x2040E0, 0x102060, 0xF0E020, 0xF08020, 0x905020, 0x503010, 0x20E0E0,
        0xE020E0, 0x602080, 0xF0C090, 0x80C0F0, 0x808020, 0x108080, 0xC0A000, 0xD0C090,
        0xF080A0, 0x101030, 0x90F090, 0x301040, 0x6080A0, 0xA04010, 0x202020, 0xFFF0C0 };
    static final int CLEAR = 0, WHITE = 1, LGREY = 2, GREY = 3, DGREY = 4, RED = 5, DRED = 6,
        GREEN = 7, DGREEN = 8, BLUE = 9, NAVY = 10, YELLOW = 11, ORANGE = 12, BROWN = 13,
        DBROWN = 14, CYAN = 15, MAGENTA = 16, PURPLE = 17, SKIN = 18, SKY = 19, OLIVE = 20,
        TEAL = 21, GOLD = 22, BEIGE = 23, PINK = 24, DBLUE = 25, LGREEN = 26, DPURPLE = 27,
        STEEL = 28, RUST = 29, DARK = 30, CREAM = 31;

    /** A picture of palette indices with a few drawing helpers. */
    static class Pic {
        int w;
        int h;
        byte[] p;
        int[] palette = PALETTE;
        boolean transparent;

        Pic(int w, int h, int colour) {
            this.w = w;
            this.h = h;
            p = new byte[w * h];
            transparent = colour == CLEAR;
            fill(0, 0, w, h, colour);
        }

        void set(int x, int y, int c) {
            if (x >= 0 && y >= 0 && x < w && y < h) {
                p[y * w + x] = (byte) c;
            }
        }

        void fill(int x, int y, int fw, int fh, int c) {
            for (int j = y; j < y + fh; j++) {
                for (int i = x; i < x + fw; i++) {
                    set(i, j, c);
                }
            }
        }

        void box(int x, int y, int bw, int bh, int c) {
            fill(x, y, bw, 1, c);
            fill(x, y + bh - 1, bw, 1, c);
            fill(x, y, 1, bh, c);
            fill(x + bw - 1, y, 1, bh, c);
        }

        /** A recessed panel: dark inside, a light rim. */
        void panel(int x, int y, int bw, int bh) {
            fill(x, y, bw, bh, DARK);
            box(x, y, bw, bh, GREY);
        }

        void line(int x0, int y0, int x1, int y1, int c) {
            int n = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
            for (int i = 0; i <= n; i++) {
                set(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, c);
            }
        }

        /** A filled ellipse inside the box (x, y, ew, eh). */
        void oval(int x, int y, int ew, int eh, int c) {
            long a = (long) ew * ew;
            long b = (long) eh * eh;
            for (int j = 0; j < eh; j++) {
                for (int i = 0; i < ew; i++) {
                    long dx = 2 * i + 1 - ew;
                    long dy = 2 * j + 1 - eh;
                    if (dx * dx * b + dy * dy * a <= a * b) {
                        set(x + i, y + j, c);
                    }
                }
            }
        }

        /** Text in the 3x5 font, each font pixel drawn as a scale x scale square. */
        void text(String s, int x, int y, int scale, int c) {
            for (int k = 0; k < s.length(); k++) {
                String glyph = glyph(s.charAt(k));
                for (int i = 0; i < 15; i++) {
                    if (glyph.charAt(i) == '#') {
                        fill(x + (k * 4 + i % 3) * scale, y + i / 3 * scale, scale, scale, c);
                    }
                }
            }
        }

        /** Replaces colour from by colour to. */
        void recolour(int from, int to) {
            for (int i = 0; i < p.length; i++) {
                if (p[i] == from) {
                    p[i] = (byte) to;
                }
            }
        }

        void save(int id) throws IOException {
            write(id, gif(w, h, p, palette, transparent));
        }
    }

    // Glyphs of the 3x5 font, rows top to bottom; only the letters the pictures use.
    static String glyph(char c) {
        String rows;
        switch (c) {
            case 'A': rows = ".#./#.#/###/#.#/#.#"; break;
            case 'E': rows = "###/#../##./#../###"; break;
            case 'G': rows = "###/#../#.#/#.#/###"; break;
            case 'I': rows = "###/.#./.#./.#./###"; break;
            case 'L': rows = "#../#../#../#../###"; break;
            case 'M': rows = "#.#/###/###/#.#/#.#"; break;
            case 'N': rows = "##./#.#/#.#/#.#/#.#"; break;
            case 'R': rows = "##./#.#/##./#.#/#.#"; break;
            case 'T': rows = "###/.#./.#./.#./.#."; break;
            case 'V': rows = "#.#/#.#/#.#/#.#/.#."; break;
            case 'X': rows = "#.#/#.#/.#./#.#/#.#"; break;
            case 'Y': rows = "#.#/#.#/.#./.#./.#."; break;
            case 'Z': rows = "###/..#/.#./#../###"; break;
            default: rows = ".../.../.../.../..."; break;
        }
        return rows.replace("/", "");
    }

    /**
     * A GIF in the shape the game's decoder reads: global colour table, graphic control
     * extension (transparent index 0 when transparent), one image, and LZW data that sends a clear
     * code before every pixel, so the decoder never builds a table entry.
     */
    static byte[] gif(int w, int h, byte[] pixels, int[] palette, boolean transparent) {
        int bits = 1;
        while (1 << bits < palette.length) {
            bits++;
        }
        int minCodeSize = Math.max(2, bits);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a' }, 0, 6);
        le16(out, w);
        le16(out, h);
        out.write(0x80 | bits - 1);
        out.write(0);
        out.write(0);
        for (int i = 0; i < 1 << bits; i++) {
            int rgb = i < palette.length ? palette[i] : 0;
            out.write(rgb >> 16 & 255);
            out.write(rgb >> 8 & 255);
            out.write(rgb & 255);
        }
        out.write(0x21); out.write(0xF9); out.write(4); out.write(transparent ? 1 : 0);
        out.write(0); out.write(0); out.write(0); out.write(0);
        out.write(0x2C);
        le16(out, 0);
        le16(out, 0);
        le16(out, w);
        le16(out, h);
        out.write(0);
        out.write(minCodeSize);
        // Codes are minCodeSize + 1 bits wide, packed least significant bit first.
        int clear = 1 << minCodeSize;
        int size = minCodeSize + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int buffer = 0;
        int count = 0;
        for (int i = 0; i <= w * h; i++) {
            int[] codes = i < w * h ? new int[] { clear, pixels[i] } : new int[] { clear + 1 };
            for (int k = 0; k < codes.length; k++) {
                buffer |= codes[k] << count;
                count += size;
                while (count >= 8) {
                    data.write(buffer & 255);
                    buffer >>= 8;
                    count -= 8;
                }
            }
        }
        if (count > 0) {
            data.write(buffer & 255);
        }
        byte[] bytes = data.toByteArray();
        for (int i = 0; i < bytes.length; i += 255) {
            int n = Math.min(255, bytes.length - i);
            out.write(n);
            out.write(bytes, i, n);
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    static void images() throws IOException {
        hud().save(48);
        splash().save(49);
        // 50-54: the view's corners and the notch under the timer, drawn over every frame
        corner(20, 12, false, true).save(50);
        corner(21, 14, true, true).save(51);
        corner(15, 12, false, false).save(52);
        Pic notch = new Pic(13, 7, CLEAR);
        for (int y = 0; y < 7; y++) {
            notch.fill(y, y, 13 - 2 * y, 1, STEEL);
        }
        notch.save(53);
        corner(14, 12, true, false).save(54);
        // 55: where the timer bar is painted; 56: the sparkle over a blinking key or exit item
        timerMask(RED).save(55);
        Pic sparkle = new Pic(16, 16, CLEAR);
        for (int i = 0; i < 8; i++) {
            sparkle.fill(7 - i / 2, i, 2 + i, 1, YELLOW);
            sparkle.fill(7 - i / 2, 15 - i, 2 + i, 1, YELLOW);
        }
        sparkle.fill(7, 0, 2, 16, WHITE);
        sparkle.fill(0, 7, 16, 2, WHITE);
        sparkle.save(56);
        digits().save(57);
        // 59: laid over the exit of the last level; 60: the picture of the level intro screen
        Pic last = new Pic(32, 32, CLEAR);
        last.box(0, 0, 32, 32, GOLD);
        last.box(1, 1, 30, 30, YELLOW);
        last.fill(0, 0, 5, 5, YELLOW);
        last.fill(27, 0, 5, 5, YELLOW);
        last.save(59);
        Pic picture = new Pic(32, 32, CLEAR);
        picture.fill(0, 0, 32, 32, GOLD);
        picture.fill(2, 2, 28, 28, DARK);
        String[] maze = { "#######", "#.....#", "#.###.#", "#.#...#", "#.#.###", "#...#..",
            "#######" };
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                if (maze[y].charAt(x) == '#') {
                    picture.fill(2 + x * 4, 2 + y * 4, 4, 4, x == 6 && y == 5 ? GOLD : CREAM);
                }
            }
        }
        picture.fill(26, 22, 4, 4, GREEN);
        picture.save(60);
        walls();
        sprites();
        // 198: the background column behind the walls (backgroundColumn), with its own palette
        Pic column = new Pic(1, 131, 0);
        column.transparent = false;
        column.palette = new int[32];
        for (int i = 0; i < 16; i++) {
            // Ceiling: dark blue at the top to grey-blue at the horizon; floor: dark to light brown
            column.palette[i] = (8 + i * 4) << 16 | (8 + i * 4) << 8 | 48 + i * 6;
            column.palette[16 + i] = (48 + i * 8) << 16 | (32 + i * 6) << 8 | 16 + i * 3;
        }
        for (int y = 0; y < 131; y++) {
            column.set(0, y, y < 65 ? y * 16 / 65 : 16 + (y - 65) * 16 / 66);
        }
        column.save(198);
    }

    /** The HUD: top bar (rows 0-37) and bottom bar (rows 38-76), with a panel per display. */
    static Pic hud() {
        Pic p = new Pic(176, 77, NAVY);
        p.fill(0, 36, 176, 2, STEEL);
        p.text("ENERGY", 52, 8, 1, LGREY);
        Pic mask = timerMask(DARK);
        for (int i = 0; i < mask.p.length; i++) {
            if (mask.p[i] != CLEAR) {
                p.set(79 + i % 17, i / 17, mask.p[i]);
            }
        }
        p.text("LEVEL", 123, 18, 1, LGREY);
        p.panel(144, 13, 22, 16);
        p.fill(0, 38, 176, 39, DGREY);
        p.fill(0, 38, 176, 2, STEEL);
        p.panel(0, 47, 39, 29);
        p.panel(43, 52, 17, 17);
        p.panel(63, 52, 22, 16);
        p.panel(86, 51, 13, 20);
        p.panel(100, 52, 48, 22);
        p.panel(157, 51, 13, 20);
        return p;
    }

    /** The timer bar's shape, a 17x22 capsule. */
    static Pic timerMask(int colour) {
        Pic p = new Pic(17, 22, CLEAR);
        p.fill(2, 0, 13, 20, colour);
        p.fill(3, 20, 11, 1, colour);
        p.fill(4, 21, 9, 1, colour);
        return p;
    }

    /** A view corner: the frame colour outside a quarter ellipse around the view's corner. */
    static Pic corner(int w, int h, boolean right, boolean bottom) {
        Pic p = new Pic(w, h, CLEAR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long dx = right ? x + 1 : w - x;
                long dy = bottom ? y + 1 : h - y;
                if (dx * dx * h * h + dy * dy * w * w > (long) w * w * h * h) {
                    p.set(x, y, STEEL);
                }
            }
        }
        return p;
    }

    /** Ten 10x14 seven-segment digits, 0 to 9, with a dark shadow. */
    static Pic digits() {
        String segments = "abcdef bc abdeg abcdg bcfg acdfg acdefg abc abcdefg abcdfg";
        String[] digit = segments.split(" ");
        Pic p = new Pic(100, 14, CLEAR);
        for (int pass = 0; pass < 2; pass++) {
            for (int d = 0; d < 10; d++) {
                int x = d * 10 + 1 - pass;
                int y = 1 - pass;
                int c = pass == 0 ? DARK : WHITE;
                String s = digit[d];
                if (s.indexOf('a') >= 0) p.fill(x, y, 8, 2, c);
                if (s.indexOf('b') >= 0) p.fill(x + 6, y, 2, 7, c);
                if (s.indexOf('c') >= 0) p.fill(x + 6, y + 5, 2, 7, c);
                if (s.indexOf('d') >= 0) p.fill(x, y + 10, 8, 2, c);
                if (s.indexOf('e') >= 0) p.fill(x, y + 5, 2, 7, c);
                if (s.indexOf('f') >= 0) p.fill(x, y, 2, 7, c);
                if (s.indexOf('g') >= 0) p.fill(x, y + 5, 8, 2, c);
            }
        }
        return p;
    }

    /** The splash: a corridor in one-point perspective and the title. */
    static Pic splash() {
        Pic p = new Pic(176, 208, DBLUE);
        for (int x = 0; x < 176; x++) {
            int d = x < 68 ? 68 - x : x > 107 ? x - 107 : 0;
            int top = 90 - d * 70 / 68;
            int bottom = 130 + d * 70 / 68;
            p.fill(x, 0, 1, top, DARK);
            p.fill(x, bottom, 1, 204 - bottom, DGREY);
            p.fill(x, top, 1, bottom - top, d == 0 ? ORANGE : (top / 8 & 1) == 0 ? BROWN : DBROWN);
        }
        p.fill(80, 100, 16, 30, YELLOW);
        p.fill(0, 204, 176, 4, DARK);
        p.text("MAZE", 45, 21, 6, DARK);
        p.text("MAZE", 43, 19, 6, YELLOW);
        return p;
    }

    // ---------------------------------------------------------------------------------------
    // Wall textures, 32x32: 65-72 are loaded at start, 72+mode with each level, 79-81 on levels 1-4

    static void walls() throws IOException {
        for (int i = 0; i < 2; i++) {
            // 65 and 66: the switch, off and on, drawn over the level's wall (tile 1)
            Pic p = new Pic(32, 32, CLEAR);
            p.fill(10, 6, 12, 20, LGREY);
            p.box(10, 6, 12, 20, DARK);
            p.fill(15, i == 0 ? 9 : 16, 2, 8, DARK);
            p.oval(12, i == 0 ? 7 : 21, 8, 8, i == 0 ? RED : GREEN);
            p.save(65 + i);
        }
        Pic flow = new Pic(32, 32, TEAL);
        for (int y = 0; y < 32; y += 8) {
            flow.fill(0, y, 32, 2, CYAN);
            flow.fill(0, y + 4, 32, 2, BLUE);
            flow.set(y + 3, y + 2, WHITE);
            flow.set(28 - y, y + 6, WHITE);
        }
        flow.save(67);
        Pic exit = new Pic(32, 32, CLEAR);
        exit.fill(6, 7, 20, 25, GREEN);
        exit.fill(9, 10, 14, 22, DGREEN);
        exit.text("EXIT", 8, 1, 1, YELLOW);
        for (int i = 0; i < 5; i++) {
            exit.fill(12 + i, 16 + i, 1, 9 - 2 * i, WHITE);
        }
        exit.save(68);
        for (int i = 0; i < 3; i++) {
            // 69-71: the passage, closed, opening and open; its clear texels show what is behind
            Pic p = new Pic(32, 32, CLEAR);
            p.fill(2, 4, 28, 28, BROWN);
            p.fill(4, 6, 24, 26, i == 0 ? BROWN : CLEAR);
            p.oval(2, 0, 28, 10, BROWN);
            if (i == 0) {
                for (int x = 8; x < 28; x += 6) {
                    p.fill(x, 6, 1, 26, DBROWN);
                }
                p.fill(4, 12, 24, 2, STEEL);
                p.fill(4, 24, 24, 2, STEEL);
                p.oval(14, 16, 4, 4, DARK);
                p.fill(15, 19, 2, 4, DARK);
            } else if (i == 1) {
                p.fill(4, 6, 6, 26, DBROWN);
                p.fill(22, 6, 6, 26, DBROWN);
            }
            p.save(69 + i);
        }
        Pic gate = new Pic(32, 32, DARK);
        for (int x = 2; x < 32; x += 6) {
            gate.fill(x, 0, 2, 29, STEEL);
            gate.fill(x, 29, 2, 3, LGREY);
        }
        gate.fill(0, 5, 32, 2, STEEL);
        gate.fill(0, 18, 32, 2, STEEL);
        gate.save(72);
        bricks(GREY, DGREY, LGREY, 16, 8).save(73);
        bricks(RUST, DRED, ORANGE, 12, 6).save(74);
        bricks(DGREEN, DARK, GREEN, 16, 16).save(75);
        bricks(BLUE, NAVY, SKY, 8, 8).save(76);
        Pic wood = new Pic(32, 32, BROWN);
        for (int x = 0; x < 32; x += 8) {
            wood.fill(x, 0, 1, 32, DBROWN);
            wood.set(x + 4, x / 2 + 5, DBROWN);
            wood.set(x + 3, 25 - x / 2, DBROWN);
        }
        wood.save(77);
        bricks(PURPLE, DPURPLE, MAGENTA, 16, 8).save(78);
        for (int i = 0; i < 3; i++) {
            // 79-81: a torch whose flame flickers, the frames of the animated wall
            Pic p = bricks(DGREY, DARK, GREY, 16, 8);
            p.fill(14, 18, 4, 10, BROWN);
            p.fill(12, 17, 8, 2, STEEL);
            p.oval(11 + i, 6 - i * 2, 10 - i, 12 + i * 2, i == 1 ? YELLOW : ORANGE);
            p.oval(13 + i, 10 - i, 6 - i, 7 + i, i == 1 ? WHITE : YELLOW);
            p.save(79 + i);
        }
    }

    /** Bricks of bw x bh with mortar lines and a lit top edge, every other row shifted. */
    static Pic bricks(int face, int mortar, int light, int bw, int bh) {
        Pic p = new Pic(32, 32, face);
        for (int y = 0; y < 32; y += bh) {
            p.fill(0, y, 32, 1, mortar);
            p.fill(0, y + 1, 32, 1, light);
            for (int x = (y / bh & 1) * bw / 2; x < 32; x += bw) {
                p.fill(x, y, 1, bh, mortar);
            }
        }
        return p;
    }

    // ---------------------------------------------------------------------------------------
    // Sprites of the things in the maze (ids = base + offset in the global data)

    static void sprites() throws IOException {
        // Heroes, base 96: 96-98 the heroes as found in the maze; 99-104 their bodies in front of
        // the view (also their HUD icon, at most 39x29), idle and attacking; 105, 106 the shots of
        // heroes 1 and 2, which are also their ammo pick-ups and HUD ammo icon.
        figure(RED, DBROWN).save(96);
        figure(BLUE, GOLD).save(97);
        figure(GREEN, DARK).save(98);
        for (int i = 0; i < 2; i++) {
            Pic sword = new Pic(39, 29, CLEAR);
            if (i == 0) {
                sword.fill(17, 1, 4, 17, LGREY);
                sword.fill(18, 0, 2, 17, WHITE);
            } else {
                for (int k = 0; k < 4; k++) {
                    sword.line(17, 17 + k - 2, 1, 5 + k, k == 1 ? WHITE : LGREY);
                }
            }
            sword.fill(12, 18, 14, 3, GOLD);
            sword.oval(14, 20, 10, 9, SKIN);
            sword.save(99 + i);
            Pic bow = new Pic(39, 29, CLEAR);
            bow.fill(17, 10, 5, 19, BROWN);
            bow.fill(4, 8, 31, 3, STEEL);
            bow.fill(4, 10, 3, 4, STEEL);
            bow.fill(32, 10, 3, 4, STEEL);
            if (i == 0) {
                bow.line(6, 13, 18, 17, LGREY);
                bow.line(32, 13, 20, 17, LGREY);
                bow.fill(18, 2, 2, 14, YELLOW);
                bow.fill(18, 1, 2, 1, WHITE);
            } else {
                bow.fill(6, 12, 27, 1, LGREY);
                bow.oval(15, 0, 9, 7, YELLOW);
            }
            bow.oval(15, 22, 9, 7, SKIN);
            bow.save(101 + i);
            Pic wand = new Pic(39, 29, CLEAR);
            wand.line(14, 28, 24, 8, BROWN);
            wand.line(15, 28, 25, 8, BROWN);
            if (i == 0) {
                wand.oval(20, 1, 9, 9, GREEN);
            } else {
                wand.oval(17, 0, 15, 13, LGREEN);
                wand.oval(20, 2, 9, 9, WHITE);
            }
            wand.set(23, 3, WHITE);
            wand.oval(11, 20, 10, 9, SKIN);
            wand.save(103 + i);
        }
        Pic bolts = new Pic(12, 15, CLEAR);
        for (int x = 2; x < 12; x += 3) {
            bolts.fill(x, 2, 1, 11, BROWN);
            bolts.fill(x - 1, 0, 3, 2, YELLOW);
            bolts.fill(x - 1, 12, 3, 3, BLUE);
        }
        bolts.save(105);
        Pic orb = new Pic(12, 15, CLEAR);
        orb.oval(0, 3, 12, 12, GREEN);
        orb.oval(2, 5, 6, 6, LGREEN);
        orb.set(4, 6, WHITE);
        orb.save(106);
        // Creatures: 112-114 red walker alive, dead, hurt; 116-118 purple walker, 119 its shot;
        // 120-123 green giant front, back, dead, hurt; 124-128 bat front (two frames), side, back,
        // dead. Walkers stand on the floor at 61 pixels high.
        Pic red = new Pic(40, 61, CLEAR);
        red.oval(4, 18, 32, 40, RED);
        red.oval(6, 54, 10, 7, DRED);
        red.oval(24, 54, 10, 7, DRED);
        eyes(red, 10, 26, WHITE);
        red.fill(12, 44, 16, 3, DARK);
        red.fill(14, 44, 2, 2, WHITE);
        red.fill(24, 44, 2, 2, WHITE);
        red.save(112);
        dead(RED, DRED).save(113);
        red.recolour(RED, PINK);
        red.save(114);
        Pic purple = new Pic(40, 61, CLEAR);
        purple.oval(6, 16, 28, 42, PURPLE);
        for (int i = 0; i < 8; i++) {
            purple.fill(8 + i / 2, 8 + i, 3, 1, BEIGE);
            purple.fill(29 - i / 2, 8 + i, 3, 1, BEIGE);
        }
        purple.fill(9, 55, 8, 6, DPURPLE);
        purple.fill(23, 55, 8, 6, DPURPLE);
        eyes(purple, 11, 24, YELLOW);
        purple.fill(15, 42, 10, 2, DARK);
        purple.save(116);
        dead(PURPLE, DPURPLE).save(117);
        purple.recolour(PURPLE, MAGENTA);
        purple.save(118);
        Pic fire = new Pic(12, 12, CLEAR);
        fire.oval(0, 0, 12, 12, ORANGE);
        fire.oval(3, 3, 6, 6, YELLOW);
        fire.save(119);
        for (int i = 0; i < 2; i++) {
            Pic giant = new Pic(56, 61, CLEAR);
            giant.fill(10, 48, 12, 13, DGREEN);
            giant.fill(34, 48, 12, 13, DGREEN);
            giant.oval(6, 14, 44, 40, GREEN);
            giant.fill(0, 20, 8, 26, GREEN);
            giant.fill(48, 20, 8, 26, GREEN);
            giant.oval(16, 0, 24, 22, i == 0 ? OLIVE : DGREEN);
            giant.fill(6, 40, 44, 4, DBROWN);
            if (i == 0) {
                eyes(giant, 19, 6, YELLOW);
                giant.fill(22, 16, 12, 2, DARK);
            }
            giant.save(120 + i);
            if (i == 0) {
                giant.recolour(GREEN, LGREEN);
                giant.save(123);
            }
        }
        dead(GREEN, DGREEN).save(122);
        for (int i = 0; i < 4; i++) {
            Pic bat = new Pic(32, 24, CLEAR);
            for (int k = 0; k < 12; k++) {
                int y = i == 1 ? 10 + k / 2 : 10 - k / 2;
                if (i != 2 || k < 6) {
                    bat.fill(11 - k, y, 1, 4 + (12 - k) / 3, DARK);
                }
                bat.fill(20 + k, y, 1, 4 + (12 - k) / 3, DARK);
            }
            bat.oval(11, 6, 10, 14, DBROWN);
            bat.fill(12, 3, 2, 4, DBROWN);
            bat.fill(18, 3, 2, 4, DBROWN);
            if (i < 2) {
                bat.fill(13, 10, 2, 2, ORANGE);
                bat.fill(17, 10, 2, 2, ORANGE);
            } else if (i == 2) {
                bat.fill(19, 10, 2, 2, ORANGE);
            }
            bat.save(124 + i);
        }
        Pic puff = new Pic(32, 24, CLEAR);
        puff.oval(4, 8, 24, 14, GREY);
        puff.oval(10, 4, 12, 10, LGREY);
        puff.save(128);
        // Pick-ups, base 194: 194 the exit item, 195 and 196 the lamp (two frames), 197 ammo.
        // They are 13x20, the size of their HUD boxes, and are placed to rest on the floor.
        Pic amulet = new Pic(13, 20, CLEAR);
        amulet.oval(3, 0, 7, 7, GOLD);
        amulet.oval(5, 2, 3, 3, CLEAR);
        amulet.oval(1, 6, 11, 13, GOLD);
        amulet.oval(3, 8, 7, 9, GREEN);
        amulet.set(5, 10, WHITE);
        amulet.save(194);
        for (int i = 0; i < 2; i++) {
            Pic lamp = new Pic(13, 20, CLEAR);
            lamp.box(4, 0, 5, 4, STEEL);
            lamp.fill(2, 3, 9, 3, DBROWN);
            lamp.fill(3, 6, 7, 10, i == 0 ? YELLOW : ORANGE);
            lamp.oval(5, 8 - i, 3, 6 + i, i == 0 ? WHITE : YELLOW);
            lamp.fill(2, 6, 1, 10, DBROWN);
            lamp.fill(10, 6, 1, 10, DBROWN);
            lamp.fill(1, 16, 11, 4, DBROWN);
            lamp.save(195 + i);
        }
        Pic ammo = new Pic(13, 20, CLEAR);
        for (int x = 2; x < 11; x += 3) {
            ammo.fill(x, 1, 2, 6, GOLD);
        }
        ammo.fill(0, 7, 13, 13, RED);
        ammo.fill(0, 11, 13, 3, YELLOW);
        ammo.save(197);
        // Key, base 58: key 1 is a recoloured copy (Item.variant).
        Pic key = new Pic(11, 20, CLEAR);
        key.oval(1, 0, 9, 9, GOLD);
        key.oval(3, 2, 5, 5, CLEAR);
        key.fill(5, 8, 2, 12, GOLD);
        key.fill(7, 14, 3, 2, GOLD);
        key.fill(7, 18, 3, 2, GOLD);
        key.save(58);
    }

    /** A hero in the maze; the figure fills the lower rows so that it stands on the floor. */
    static Pic figure(int tunic, int hair) {
        Pic p = new Pic(32, 82, CLEAR);
        p.fill(11, 70, 4, 12, DBROWN);
        p.fill(17, 70, 4, 12, DBROWN);
        p.fill(9, 46, 14, 25, tunic);
        p.fill(9, 60, 14, 2, DARK);
        p.fill(5, 47, 4, 18, tunic);
        p.fill(23, 47, 4, 18, tunic);
        p.fill(5, 65, 4, 3, SKIN);
        p.fill(23, 65, 4, 3, SKIN);
        p.oval(10, 30, 12, 15, SKIN);
        p.oval(10, 28, 12, 7, hair);
        p.set(13, 37, DARK);
        p.set(18, 37, DARK);
        return p;
    }

    static void eyes(Pic p, int x, int y, int white) {
        p.oval(x, y, 8, 9, white);
        p.oval(x + 12, y, 8, 9, white);
        p.fill(x + 3, y + 4, 3, 3, DARK);
        p.fill(x + 15, y + 4, 3, 3, DARK);
    }

    /** A dead creature: a puddle on the floor. */
    static Pic dead(int colour, int dark) {
        Pic p = new Pic(40, 61, CLEAR);
        p.oval(2, 49, 36, 12, dark);
        p.oval(8, 51, 24, 7, colour);
        return p;
    }

    // ---------------------------------------------------------------------------------------
    // Global data (18), read by loadData: readLanes, readBaseItems, readGateKinds, readEnemyBlocks,
    // readButtons, readTextures, then the check byte 42. Sprite bytes are offsets from a base id
    // (Area.scale): heroes 96, pick-ups 194, keys 58, creatures the base given per template.

    static final int LEVELS = 4;
    // Wall themes: level mode m shows texture 72 + m (73..78).
    static final int MODES = 6;
    // Key 0 and key 1, its recoloured variant.
    static final int KEYS = 2;
    // Heroes 1 and 2 shoot and find ammo in the maze; hero 0 strikes.
    static final boolean[] RANGED = { false, true, true };
    // Face tiles a level sets itself: the energy wall (+10 energy while pushed), the exit and the
    // torch (animated wall kind 0, levels 1-4 only). The code sets the others: 1 switch (doors),
    // 4 the wall behind the start, 6 passage, 9 door gate, 9 + mode a level's walls (bitmap).
    static final int ENERGY = 3, EXIT = 5, TORCH = 10 + MODES;

    static void global() throws IOException {
        Data d = new Data();
        d.b(LEVELS);
        d.b(RANGED.length);
        //      scared ranged head x  power idle attack shot: speed frame
        hero(d, false, false, 0, 0, 10, 3, 4, 0, 0);     // hero 0: a sword
        hero(d, false, true, 1, 0, 10, 5, 6, 64, 9);     // hero 1: a crossbow, shots strike at once
        hero(d, true, true, 2, 0, 15, 7, 8, 48, 10);     // hero 2: a wand, its shots fly
        // Barrel kinds: none are given.
        d.b(0);
        // Pick-up kinds, numbered as applyBonus takes them; kind 0's picture is also the HUD's
        // exit-item icon, kind 1's the lamp icon.
        d.b(3);
        pickUp(d, 0, 4, "0");       // kind 0: the exit item (type 4), needed on level 4
        pickUp(d, 1, 1, "1 2");     // kind 1: the lamp (type 1), a flickering flame
        pickUp(d, 2, 2, "3");       // kind 2: ammo for every hero found (type 2)
        // Creatures: 4 templates, 6 blocks. Actions are alive, dead, hurt; in an action views are
        // split by |, and a frame ending in m is drawn mirrored.
        d.b(4);
        d.b(6);
        //          base  kind hp speed actions
        template(d, 112, 0, 20, 10, new String[] { "0", "1", "2" });       // T0: red walker
        template(d, 116, 1, 20, 8, new String[] { "0", "1", "2" });        // T1: purple walker
        template(d, 120, 2, 10, 8, new String[] { "0|1", "2", "3" });      // T2: giant, front|back
        template(d, 124, 3, 10, 16, new String[] { "0 1|2|3|2m", "4" });   // T3: bat, four views
        // Variants:  hp speed shot: frame speed reach
        d.b(1);
        variant(d, 30, 16, 0, 0, 0);           // T0': a fast red walker
        d.b(1);
        variant(d, 20, 8, 3, 48, 0);           // T1': a purple walker that shoots back once hit
        d.b(0);
        d.b(0);
        // The blocks of a level's spawner lists: 0 T0, 1 T0', 2 T1, 3 T1', 4 T2, 5 T3 (hovers).
        // Keys: one picture, key 1 is its recoloured variant.
        d.b(KEYS);
        d.b(1);
        d.b(0);
        // Texture table: wall themes, one animated wall kind of 3 frames (79, 80, 81).
        d.b(MODES);
        d.b(1);
        d.b(0);
        d.b(3);
        d.b(42);
        write(18, d.bytes());
    }

    static void hero(Data d, boolean scared, boolean ranged, int head, int offsetX, int power,
            int idle, int attack, int shotSpeed, int shotFrame) throws IOException {
        // scared, ranged, has a frame table, stillVisible, frame table has mirror flags
        d.bool(scared);
        d.bool(ranged);
        d.bool(true);
        d.bool(false);
        d.bool(false);
        d.b(head);
        d.b(idle);
        // The body's frame table: x offset, 2 actions, damage per hit, (unused), then idle and
        // attacking, one frame each.
        d.b(offsetX);
        d.b(2);
        d.s(power);
        d.s(0);
        d.b(1);
        d.b(idle);
        d.b(1);
        d.b(attack);
        if (ranged) {
            d.b(shotSpeed);
            d.b(1);
            d.b(shotFrame);
        }
    }

    static void pickUp(Data d, int kind, int type, String frames) throws IOException {
        String[] f = frames.split(" ");
        d.b(kind);
        d.b(1);
        d.b(0);
        d.b(type);
        d.b(f.length);
        for (int i = 0; i < f.length; i++) {
            d.b(Integer.parseInt(f[i]));
        }
        d.bool(true);
    }

    static void template(Data d, int base, int kind, int hp, int speed, String[] actions)
            throws IOException {
        d.s(base);
        d.b(kind);
        d.b(actions.length);
        d.b(hp);
        d.b(speed);
        for (int a = 0; a < actions.length; a++) {
            String[] views = actions[a].split("\\|");
            d.b(views.length);
            for (int v = 0; v < views.length; v++) {
                String[] frames = views[v].split(" ");
                boolean flags = views[v].indexOf('m') >= 0;
                d.bool(flags);
                d.b(frames.length);
                for (int f = 0; f < frames.length; f++) {
                    d.b(Integer.parseInt(frames[f].replace("m", "")));
                    if (flags) {
                        d.bool(frames[f].endsWith("m"));
                    }
                }
            }
        }
    }

    static void variant(Data d, int hp, int speed, int shotFrame, int shotSpeed, int shotReach)
            throws IOException {
        d.b(hp);
        d.b(speed);
        d.s(shotFrame);
        d.s(shotSpeed);
        d.s(shotReach);
    }

    /** Bytes as DataInputStream reads them back. */
    static class Data {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        void b(int v) throws IOException {
            if (v < -128 || v > 127) {
                throw new RuntimeException("byte out of range: " + v);
            }
            out.writeByte(v);
        }

        void s(int v) throws IOException {
            out.writeShort(v);
        }

        void bool(boolean v) throws IOException {
            out.writeBoolean(v);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Levels (18 + level), read by loadLevel. In the maps x runs right and y down; # and the
    // capital letters are walls, everything else is floor, and g marks a door's gate. A face is
    // one side of a wall cell: WEST is seen from the cell to its west, and so on. Facing is in
    // eighths of a turn: 0 east, 2 north, 4 west, 6 south. Level checks the rules of the code:
    // closed border, things on the floor, a wall behind the start, an exit that can be walked to.

    static final int WEST = 0, NORTH = 1, SOUTH = 2, EAST = 3;
    static final int[] DX = { -1, 0, 0, 1 };
    static final int[] DY = { 0, -1, 1, 0 };

    static void level1() throws IOException {
        // Light 4 (walls fade out 5 cells away), wall theme 1 (grey bricks, texture 73).
        Level l = new Level(1, 4, 1, new String[] {
            // 0123456789
            "####A#T###",  // 0  A: torch, T: energy wall, on their south faces
            "#s.......E",  // 1  s: start, facing east; E: exit on its west face (walk straight on)
            "#tW#######",  // 2  t: stand here, facing east, and use the switch on W's west face
            "#g########",  // 3  g: the gate the switch opens
            "#..l#1.x.#",  // 4  l: lamp; 1: hero 1; x: exit item
            "#.k.#a..m#",  // 5  k: key 0; a: hero 1's ammo; m: ammo for all heroes
            "#...P....#",  // 6  P: passage between (3,6) and (5,6), opened with key 0
            "#w..#a...#",  // 7  w: walking creature (block 0)
            "#...#..r.#",  // 8  r: armed creature (block 3), shoots back once hit
            "##########" });
        l.face(TORCH, 'A', SOUTH);
        l.face(ENERGY, 'T', SOUTH);
        l.face(EXIT, 'E', WEST);
        l.start('s', 0);
        l.heroes("-1-", "-a-");                  // heroes 0-2 lying here; ammo of heroes 1, 2
        l.pickUps("xlm");                        // kinds 0-2: exit item, lamp, ammo
        l.creatures("w6", "", "", "r4", "", ""); // blocks 0-5: letter and facing
        l.keys("k-");                            // keys 0, 1
        l.passage('P', 0, 0);                    // along x, key 0
        l.door('g', 'W', WEST);                  // gate, and the switch on W's west face
        l.save();
    }

    static void level2() throws IOException {
        Level l = new Level(2, 4, 2, new String[] {
            // 0123456789
            "##########",  // 0
            "########.E",  // 1  E: exit on its west face
            "#b.....#.#",  // 2  b: hero 2's ammo
            "#...v..#.#",  // 3  v: fast walkers (block 1, two of them)
            "#.v....#b#",  // 4
            "#..2.....#",  // 5  2: hero 2
            "#.########",  // 6
            "#.########",  // 7
            "#s########",  // 8  s: start, facing north
            "##########" });
        l.face(EXIT, 'E', WEST);
        l.start('s', 2);
        l.heroes("--2", "--b");
        l.pickUps("---");
        l.creatures("", "v0", "", "", "", "");
        l.keys("--");
        l.save();
    }

    static void level3() throws IOException {
        Level l = new Level(3, 4, 3, new String[] {
            // 0123456789
            "##########",  // 0
            "#m.l#....E",  // 1  m: ammo, l: lamp, behind the passage; E: exit on its west face
            "#...#..1.#",  // 2  1: hero 1 (again, for who missed it on level 1)
            "##P##.##.#",  // 3  P: passage between (2,2) and (2,4), opened with key 1
            "#..j#..f.#",  // 4  j: key 1; f: bat (block 5)
            "#........#",  // 5
            "#.##.###.#",  // 6
            "#.#u.#...#",  // 7  u: purple walker (block 2)
            "#...##..s#",  // 8  s: start, facing west
            "##########" });
        l.face(EXIT, 'E', WEST);
        l.start('s', 4);
        l.heroes("-1-", "---");
        l.pickUps("-lm");
        l.creatures("", "", "u2", "", "", "f4");
        l.keys("-j");
        l.passage('P', 1, 1);
        l.save();
    }

    static void level4() throws IOException {
        Level l = new Level(4, 4, 4, new String[] {
            // 0123456789
            "##########",  // 0
            "#s..#a.mx#",  // 1  s: start, facing south; a, b: ammo of heroes 1, 2; m: ammo;
            "#...#....#",  // 2  x: exit item
            "#b......m#",  // 3
            "##.####.##",  // 4
            "#........#",  // 5
            "T...z....#",  // 6  T: energy wall on its east face; z: the giant (block 4)
            "#........#",  // 7
            "#........E",  // 8  E: exit on its west face, walled up until the giant has been hit by
            "##########" }); //  heroes 0 1 1 2 2 2 1 0, in that order; leaving needs the exit item
        l.face(ENERGY, 'T', EAST);
        l.face(EXIT, 'E', WEST);
        l.start('s', 6);
        l.heroes("---", "-ab");
        l.pickUps("x-m");
        l.creatures("", "", "", "", "z4", "");
        l.keys("--");
        l.save();
    }

    /** One level file, written in the order loadLevel reads it, checking the level rules. */
    static class Level {
        int number;
        String[] map;
        int w;
        int h;
        int mode;
        Data d = new Data();
        Data faces = new Data();
        int faceCount;
        int exitX = -1;
        int exitY;
        int exitSide;
        Data passages = new Data();
        int passageCount;
        Data doors = new Data();
        int doorCount;

        Level(int number, int light, int mode, String[] map) throws IOException {
            this.number = number;
            this.map = map;
            this.mode = mode;
            h = map.length;
            w = map[0].length();
            // mode 1..MODES; a bitmap of at most 127 bytes; a minimap inside the view
            check(mode >= 1 && mode <= MODES && w * h <= 127 * 8 && w <= 56 && h <= 41, "size");
            for (int y = 0; y < h; y++) {
                check(map[y].length() == w, "ragged map");
                for (int x = 0; x < w; x++) {
                    check(wall(x, y) || x > 0 && y > 0 && x < w - 1 && y < h - 1, "open border");
                }
            }
            d.b(light);
            d.b(mode);
        }

        void check(boolean ok, String rule) {
            if (!ok) {
                throw new RuntimeException("level " + number + ": " + rule);
            }
        }

        boolean wall(int x, int y) {
            char c = map[y].charAt(x);
            return c == '#' || c >= 'A' && c <= 'Z';
        }

        /** The cells holding letter c, as {x, y} pairs, row by row. */
        int[][] cells(char c) {
            int n = 0;
            int[][] found = new int[w * h][];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (map[y].charAt(x) == c) {
                        found[n++] = new int[] { x, y };
                    }
                }
            }
            int[][] result = new int[n][];
            System.arraycopy(found, 0, result, 0, n);
            return result;
        }

        int[] cell(char c) {
            int[][] found = cells(c);
            check(found.length == 1, "one " + c + " expected");
            return found[0];
        }

        void face(int tile, char c, int side) throws IOException {
            int[] p = cell(c);
            check(wall(p[0], p[1]) && !wall(p[0] + DX[side], p[1] + DY[side]), "face of " + c);
            check(tile == ENERGY || tile == EXIT || tile == TORCH && number < 5, "tile " + tile);
            faces.b(tile);
            faces.b(side == NORTH || side == EAST ? -p[0] - 1 : p[0]);
            faces.b(side == SOUTH || side == EAST ? -p[1] - 1 : p[1]);
            faceCount++;
            if (tile == EXIT) {
                // On the last level loadLevel walls up this face, and hitting the giant in the
                // hero order (sequence) opens it again: so the last level has one exit.
                check(number < LEVELS || exitX < 0, "one exit on the last level");
                exitX = p[0];
                exitY = p[1];
                exitSide = side;
            }
        }

        /** The maze (bitmap and faces) and the start. */
        void start(char c, int facing) throws IOException {
            check(exitX >= 0, "no exit");
            d.b(mode);
            d.b(w);
            d.b(h);
            byte[] mask = new byte[(w * h + 7) / 8];
            for (int i = 0; i < w * h; i++) {
                if (wall(i % w, i / w)) {
                    mask[i / 8] |= 0x80 >> i % 8;
                }
            }
            d.b(mask.length);
            d.out.write(mask);
            d.b(faceCount);
            d.out.write(faces.bytes());
            d.b(0);
            int[] p = cell(c);
            check(number == 1 || facing % 2 == 0 && facing >= 0 && facing < 8, "facing");
            // Outside level 1 the face behind the start becomes tile 4: let it be a wall's.
            int backX = p[0] + (facing == 0 ? -1 : facing == 4 ? 1 : 0);
            int backY = p[1] + (facing == 2 ? 1 : facing == 6 ? -1 : 0);
            check(number == 1 || wall(backX, backY), "the start must have a wall behind it");
            d.b(p[0]);
            d.b(p[1]);
            d.b(facing);
            // The exit can be walked to from the start (gates stay shut, passages closed).
            boolean[] seen = new boolean[w * h];
            reach(p[0], p[1], seen);
            check(seen[(exitY + DY[exitSide]) * w + exitX + DX[exitSide]], "exit out of reach");
        }

        void reach(int x, int y, boolean[] seen) {
            if (wall(x, y) || seen[y * w + x] || map[y].charAt(x) == 'g') {
                return;
            }
            seen[y * w + x] = true;
            for (int k = 0; k < 4; k++) {
                reach(x + DX[k], y + DY[k], seen);
            }
        }

        /**
         * Heroes lying in the maze, one letter per hero ('-' for none), and the letter of each
         * ranged hero's ammo pick-ups.
         */
        void heroes(String heads, String ammo) throws IOException {
            for (int i = 0; i < RANGED.length; i++) {
                char c = heads.charAt(i);
                d.bool(c != '-');
                if (c != '-') {
                    int[] p = floor(cell(c));
                    d.b(p[0]);
                    d.b(p[1]);
                }
                if (RANGED[i]) {
                    int[][] cells = ammo.charAt(i) == '-' ? new int[0][] : cells(ammo.charAt(i));
                    d.b(cells.length);
                    for (int k = 0; k < cells.length; k++) {
                        d.b(floor(cells[k])[0]);
                        d.b(cells[k][1]);
                    }
                }
            }
        }

        int[] floor(int[] p) {
            check(!wall(p[0], p[1]), "not on the floor: " + map[p[1]].charAt(p[0]));
            return p;
        }

        /** Pick-ups of kinds 0, 1, 2 at every cell of the kind's letter, resting on the floor. */
        void pickUps(String letters) throws IOException {
            for (int i = 0; i < 3; i++) {
                int[][] cells = letters.charAt(i) == '-' ? new int[0][] : cells(letters.charAt(i));
                d.b(cells.length);
                for (int k = 0; k < cells.length; k++) {
                    d.s(floor(cells[k])[0] * 256 + 128);
                    d.s(cells[k][1] * 256 + 128);
                    d.b(-15);
                }
            }
        }

        /** Blocks 0-5: a letter and a facing each, or "" for none. */
        void creatures(String b0, String b1, String b2, String b3, String b4, String b5)
                throws IOException {
            String[] blocks = { b0, b1, b2, b3, b4, b5 };
            for (int i = 0; i < 6; i++) {
                int[][] cells = blocks[i].length() == 0 ? new int[0][] : cells(blocks[i].charAt(0));
                d.b(cells.length);
                for (int k = 0; k < cells.length; k++) {
                    d.b(floor(cells[k])[0]);
                    d.b(cells[k][1]);
                    d.b(blocks[i].charAt(1) - '0');
                }
            }
        }

        /** Key i lies at letter i ('-' for not on this level). */
        void keys(String letters) throws IOException {
            check(letters.length() == KEYS, "one letter per key");
            for (int i = 0; i < KEYS; i++) {
                char c = letters.charAt(i);
                d.bool(c != '-');
                if (c != '-') {
                    int[] p = floor(cell(c));
                    d.b(p[0]);
                    d.b(p[1]);
                }
            }
        }

        /** A passage through wall c, along x (axis 0) or y, opened with key. */
        void passage(char c, int axis, int key) throws IOException {
            int[] p = cell(c);
            int dx = axis == 0 ? 1 : 0;
            int dy = 1 - dx;
            check(wall(p[0], p[1]) && key < KEYS, "passage");
            floor(new int[] { p[0] - dx, p[1] - dy });
            floor(new int[] { p[0] + dx, p[1] + dy });
            passages.b(p[0]);
            passages.b(p[1]);
            passages.b(axis);
            passages.b(key);
            passageCount++;
        }

        /** A door: the gate cell g and the switch on the given face of wall s. */
        void door(char g, char s, int side) throws IOException {
            int[] gate = floor(cell(g));
            int[] sw = cell(s);
            check(wall(sw[0], sw[1]), "switch on a wall");
            floor(new int[] { sw[0] + DX[side], sw[1] + DY[side] });
            doors.b(gate[0]);
            doors.b(gate[1]);
            doors.b(sw[0]);
            doors.b(sw[1]);
            doors.b(side);
            doorCount++;
        }

        void save() throws IOException {
            d.b(passageCount);
            d.out.write(passages.bytes());
            d.b(doorCount);
            d.out.write(doors.bytes());
            d.b(42);
            write(18 + number, d.bytes());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sounds. playSound opens "/_" + hex id + ".mid", ".wav" or ".amr", the first that exists;
    // these are WAV, 8000 Hz 8-bit mono PCM, which MicroEmulator plays through javax.sound.
    // A note is frequency/seconds, a sweep from-to/seconds.

    static void sounds() throws IOException {
        wav(1, 50, "160/0.1 120/0.12");                    // a creature touches the player
        wav(4, 50, "500-200/0.12");                        // a creature is hit
        wav(5, 50, "900/0.04 600/0.05");                   // a switch is pulled
        wav(6, 50, "300-900/0.3");                         // a passage opens
        wav(7, 50, "1400-700/0.08");                       // hero 1 shoots
        wav(8, 50, "700-1400/0.15");                       // hero 2 shoots
        wav(9, 50, "880/0.07 1320/0.1");                   // something picked up
        wav(10, 30, "523/0.2 659/0.2 784/0.2 1047/0.3 784/0.2 659/0.2"); // the intro, looped
    }

    static void wav(int id, int volume, String notes) throws IOException {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        String[] note = notes.split(" ");
        double phase = 0;
        for (int i = 0; i < note.length; i++) {
            String[] parts = note[i].split("/");
            String[] range = parts[0].split("-");
            double from = Double.parseDouble(range[0]);
            double to = Double.parseDouble(range[range.length - 1]);
            int n = (int) (8000 * Double.parseDouble(parts[1]));
            for (int k = 0; k < n; k++) {
                phase += 2 * Math.PI * (from + (to - from) * k / n) / 8000;
                // 5 ms fade in and out against clicks
                double fade = Math.min(1, Math.min(k, n - k) / 40.0);
                samples.write(128 + (int) Math.round(volume * fade * Math.sin(phase)));
            }
        }
        byte[] data = samples.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'R', 'I', 'F', 'F' });
        le32(out, 36 + data.length);
        out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, 8000);
        le32(out, 8000);
        le16(out, 1);
        le16(out, 8);
        out.write(new byte[] { 'd', 'a', 't', 'a' });
        le32(out, data.length);
        out.write(data);
        write("_" + Integer.toHexString(id).toUpperCase() + ".wav", out.toByteArray());
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, v >>> 16);
    }
}
