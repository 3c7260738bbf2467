/*
 * Writes every resource the game loads into the folder named by the first argument. It produces a
 * font pack of glyph tables with 8-bit BMP strips, 26 one-colour 64x64 BMP images with a list of
 * their names, a sound list with a short MIDI file, and game.dat. game.dat is a sequence of
 * length-prefixed blocks built in memory. All multi-byte values go through DataOutputStream in
 * big-endian order; only the BMP headers are little-endian, written by le32. The static frames
 * array, solid grid and objects list are filled by writeFrames and level and only then serialized,
 * and main must set out before any file is written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resources into the folder given as the first argument:
 * fnt.all, Images.bin with its placeholder images (flat colour boxes), sound.txt with a
 * silent MIDI file, and game.dat (frames, animations, states, entity types, sprites,
 * strings, tuning values and level 0). Run by the build (generate-resources).
 */
public class GenerateData {

    /**
     * Output folder, set once in main; every file name passed to write is resolved against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so fonts can be measured and drawn into images without
        // a display.
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        out.mkdirs();
        // Each step writes its own files; the steps share only the out folder and constant tables.
        writeFonts();
        writeImages();
        writeSound();
        writeData();
    }

    static void write(String name, byte[] bytes) throws IOException {
        // try-with-resources closes the stream even when the write throws; an existing file of the
        // same name is overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        }
    }

    /**
     * Lets a lambda or method reference write to a DataOutputStream while still throwing the
     * checked IOException, which the standard functional interfaces do not allow.
     */
    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        // Runs the body against an in-memory stream and returns exactly the bytes it wrote, so
        // callers can measure or splice a section before placing it in a file.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        d.flush();
        return b.toByteArray();
    }

    // ======== BMP ========
    // 8-bit BMP: palette index 0 is magenta (transparent), rows stored bottom-up
    static byte[] bmp(int width, int height, int[] palette, byte[] pixels) {
        // BMP rows are padded to a multiple of 4 bytes: width 10 gives (13 & ~3) = 12, while width
        // 64 stays 64.
        int stride = (width + 3) & ~3;
        // Pixel data starts after the 14-byte file header, the 40-byte info header and 4 bytes per
        // palette entry; a two-colour palette gives 14 + 40 + 8 = 62.
        int offset = 14 + 40 + palette.length * 4;
        // For a 64x64 image with two colours this is 62 + 64 * 64 = 4158 bytes.
        int size = offset + stride * height;
        byte[] b = new byte[size];
        b[0] = 'B';
        b[1] = 'M';
        // The total file size goes at byte 2 and the pixel-data offset at byte 10; every field not
        // set here stays zero from the fresh array, which leaves the image uncompressed.
        le32(b, 2, size);
        le32(b, 10, offset);
        // Info header size 40, then width and a positive height, which makes the rows bottom-up.
        le32(b, 14, 40);
        le32(b, 18, width);
        le32(b, 22, height);
        // One colour plane at byte 26 and 8 bits per pixel at byte 28, so each pixel byte is a
        // palette index.
        b[26] = 1;
        b[28] = 8;
        // Number of palette colours in use, at byte 46.
        le32(b, 46, palette.length);
        for (int i = 0; i < palette.length; i++) {
            // Palette entries are stored blue, green, red and a zero reserved byte, so the low
            // byte of 0xRRGGBB comes first: 0xFF00FF becomes FF 00 FF 00.
            b[54 + i * 4] = (byte) palette[i];
            b[55 + i * 4] = (byte) (palette[i] >> 8);
            b[56 + i * 4] = (byte) (palette[i] >> 16);
        }
        for (int y = 0; y < height; y++) {
            // Source row y lands in file row height-1-y, which gives the bottom-up order; pixels
            // must hold width*height indices, and padding bytes stay zero.
            System.arraycopy(pixels, y * width, b, offset + (height - 1 - y) * stride, width);
        }
        return b;
    }

    static void le32(byte[] b, int at, int v) {
        // Little-endian, lowest byte first: 62 is stored as 3E 00 00 00.
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    // ======== FONTS ========
    static void writeFonts() throws IOException {
        // All three fonts go into one stream, each as a glyph table followed by its BMP strip.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        Font[] fonts = {new Font(Font.SANS_SERIF, Font.PLAIN, 10), new Font(Font.SANS_SERIF, Font.BOLD, 11), new Font(Font.SANS_SERIF, Font.BOLD, 14)};
        for (Font font : fonts) {
            // A 1x1 image exists only to obtain a Graphics that can return font metrics.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            FontMetrics m = probe.getGraphics().getFontMetrics(font);
            int[] widths = new int[256];
            int total = 0;
            // Codes below 32 and characters the font cannot display keep width 0; total, the sum
            // of all widths, becomes the strip width.
            for (int c = 32; c < 256; c++) {
                widths[c] = font.canDisplay((char) c) ? m.charWidth((char) c) : 0;
                total += widths[c];
            }
            // Glyph height is ascent plus descent; leading is not included.
            int height = m.getAscent() + m.getDescent();
            BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = strip.createGraphics();
            // With antialiasing off, each pixel is either black background or white glyph, so the
            // threshold below does not thicken or thin the glyphs.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            // Each table starts with the glyph count 256, then 13 bytes per code (six shorts and a
            // byte), of which only the strip x and the width vary.
            d.writeShort(256);
            int x = 0;
            for (int c = 0; c < 256; c++) {
                // x is the running sum of earlier widths, so each glyph starts where the previous
                // one ended; a zero-width code shares its x with the next glyph.
                d.writeShort(x);
                d.writeShort(0);
                d.writeShort(widths[c]);
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(0);
                d.writeByte(0);
                if (widths[c] > 0) {
                    // Drawing at y = ascent places the baseline so the tallest glyphs touch the
                    // top row of the strip.
                    g.drawString(String.valueOf((char) c), x, m.getAscent());
                }
                x += widths[c];
            }
            d.writeShort(0);
            byte[] pixels = new byte[total * height];
            for (int i = 0; i < pixels.length; i++) {
                // i % total is the column and i / total the row; a pixel becomes index 1 (white)
                // when any colour channel has its top bit set, so 0x404040 maps to index 0, the
                // transparent magenta.
                pixels[i] = (byte) ((strip.getRGB(i % total, i / total) & 0x808080) != 0 ? 1 : 0);
            }
            // The strip image follows its table directly, so each font's bytes are table, trailing
            // zero short, BMP.
            d.write(bmp(total, height, new int[] {0xFF00FF, 0xFFFFFF}, pixels));
        }
        d.flush();
        write("fnt.all", all.toByteArray());
    }

    // ======== IMAGES ========
    static final int[] COLOURS = {
        0x2E5A2E, 0x707070, 0x3060FF, 0x101010, 0xD03030, 0x8B5A2B, 0xE08020, 0x9030C0, 0x801010,
        0xFFE040, 0x20C0C0, 0x8090B0, 0xFF80C0, 0xC00080, 0xF0F0F0, 0xC0A000, 0x202080, 0x000040,
        0x607030, 0xFFFF80, 0xFF8000, 0xA0A0A0, 0xFFFF00, 0x505050, 0x304050, 0x4080A0};

    static void writeImages() throws IOException {
        // Image i is named "/img" + i + ".bmp"; the names are listed in index order, so a position
        // in Images.bin is the image index.
        String[] names = new String[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) {
            names[i] = "/img" + i + ".bmp";
            byte[] pixels = new byte[64 * 64];
            // Every pixel is palette index 1, so each image is a solid box of its COLOURS entry.
            java.util.Arrays.fill(pixels, (byte) 1);
            write("img" + i + ".bmp", bmp(64, 64, new int[] {0xFF00FF, COLOURS[i]}, pixels));
        }
        write("Images.bin", bytes(d -> writeStrings(d, names)));
    }

    static void writeStrings(DataOutputStream d, String[] s) throws IOException {
        // A short count, then each string in modified UTF-8 with its own 2-byte length; writeUTF
        // throws if one encodes to more than 65535 bytes.
        d.writeShort(s.length);
        for (String x : s) {
            d.writeUTF(x);
        }
    }

    // ======== SOUND ========
    static void writeSound() throws IOException {
        // sound.txt holds a single line naming one sound entry.
        write("sound.txt", "1 \"music\" 0 3000\n".getBytes("US-ASCII"));
        // format 0, one track: tempo 500000 us per quarter, end of track after 6 quarters (3 s)
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x84, 0x40, (byte) 0xFF, 0x2F, 0};
        write("music.mid", bytes(d -> {
            // The header chunk has the fixed length 6 and holds format, track count and a division
            // of 96 ticks per quarter note.
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            // The track chunk's length is the byte count of the event bytes that follow it.
            d.writeInt(track.length);
            d.write(track);
        }));
    }

    // ======== FRAMES ========
    static final int FRAME_COUNT = 460;
    /**
     * Entries never assigned stay null and are written as four zero coordinates with no draw data.
     */
    static int[][] frames = new int[FRAME_COUNT][];   // {x, y, w, h, ops...}

    static void frame(int index, int image, int x, int y, int w, int h) {
        // The draw data is the image index shifted left by 8, followed by two zeros: image 2 gives
        // 512, 0, 0.
        frames[index] = new int[] {x, y, w, h, image << 8, 0, 0};
    }

    // a box with a smaller frame drawn at (dx, dy) on it
    static void composite(int index, int image, int x, int y, int w, int h, int dx, int dy, int sub) {
        // Starts like a plain frame, then appends 3, dx, dy, 4 and the sub-frame index; the button
        // frames 400 to 414 all use 399 as the sub-frame.
        frames[index] = new int[] {x, y, w, h, image << 8, 0, 0, 3, dx, dy, 4, sub};
    }

    // looks: {image, width, height}; each gives frames idle, step, action, shadow at 10 + 4 * look
    static final int[][] LOOKS = {
        {2, 12, 20}, {4, 12, 20}, {5, 16, 16}, {7, 32, 32}, {8, 16, 16}, {9, 8, 8}, {10, 12, 16}, {11, 20, 10},
        {12, 10, 14}, {13, 12, 18}, {14, 20, 6}, {15, 12, 12}, {16, 12, 20}, {17, 24, 16}, {18, 6, 24},
        {19, 4, 4}, {20, 10, 10}, {25, 32, 12}, {25, 12, 14}, {4, 14, 14}};
    /**
     * Indexes into LOOKS: PLAYER (0) uses image 2 at 12x20, so its frames are 10 to 13.
     */
    static final int PLAYER = 0, ENEMY = 1, CRATE = 2, HAZARD = 3, TRAP = 4, PICKUP = 5, LEVER = 6, PLATFORM = 7,
        HUNTER = 8, ATTACKER = 9, PAD = 10, ALTAR = 11, DUELIST = 12, PIT = 13, POST = 14, SHOT = 15, EFFECT = 16,
        COVER = 17, TURRET = 18, WALKER = 19;

    static void writeFrames(DataOutputStream d) throws IOException {
        // Frames 0 and 1 are full 16x16 boxes from images 0 and 1, anchored at their top-left
        // corner; the level's tile grid uses them as its cell frames.
        frame(0, 0, 0, 0, 16, 16);
        frame(1, 1, 0, 0, 16, 16);
        for (int k = 0; k < LOOKS.length; k++) {
            int[] look = LOOKS[k];
            // With 20 looks the per-look frames fill indices 10 to 89.
            int base = 10 + 4 * k;
            // The idle box is centred on x, and its bottom sits 2 px below the anchor; the
            // player's 12x20 box starts at (-6, -18).
            frame(base, look[0], -look[1] / 2, -look[2] + 2, look[1], look[2]);
            // The step frame is 2 px shorter with its top 2 px lower, so its bottom edge stays in
            // the same place as the idle frame's.
            frame(base + 1, look[0], -look[1] / 2, -look[2] + 4, look[1], look[2] - 2);
            // The action frame is 4 px wider and shifted 2 px further left, so it stays centred:
            // the player gets x = -8 and width 16.
            frame(base + 2, look[0], -look[1] / 2 - 2, -look[2] + 2, look[1] + 4, look[2]);
            // The shadow is a 4 px strip of image 3, centred vertically on the anchor and as wide
            // as the look.
            frame(base + 3, 3, -look[1] / 2, -2, look[1], 4);
        }
        // Frames 300 and 301 are the right and left halves for the door animation; 310 and 311 are
        // the spark animation's frames.
        frame(300, 6, 0, -14, 8, 16);
        frame(301, 6, -8, -14, 8, 16);
        frame(310, 20, -3, -3, 6, 6);
        frame(311, 22, -2, -2, 4, 4);
        // buttons: up, down, left, right, fire; styles plain, lit, pressed; a dark mark shows the direction
        frame(399, 3, -2, -2, 4, 4);
        // Offsets of the dark mark for up, down, left, right and fire; fire's mark sits in the
        // centre.
        int[][] marks = {{0, -4}, {0, 4}, {-4, 0}, {4, 0}, {0, 0}};
        for (int b = 0; b < 5; b++) {
            for (int s = 0; s < 3; s++) {
                // Index 400 + 3 * button + style, with styles drawn from images 21 to 23; the
                // pressed left button (2, 2) is frame 408 on image 23.
                composite(400 + b * 3 + s, 21 + s, -6, -6, 12, 12, marks[b][0], marks[b][1], 399);
            }
        }
        frame(440, 20, -5, -5, 10, 10);
        // These frames sit at fixed indices; 445 is the end frame named by the swing's rope
        // property.
        frame(443, 24, -28, -28, 56, 56);
        frame(444, 16, -28, -28, 56, 56);
        frame(445, 22, -4, -4, 8, 8);
        frame(452, 19, -3, -3, 6, 6);
        // All frames' draw data are gathered into one list, written after the frame headers.
        List<Integer> data = new ArrayList<>();
        d.writeShort(FRAME_COUNT);
        for (int i = 0; i < FRAME_COUNT; i++) {
            int[] f = frames[i] == null ? new int[4] : frames[i];
            for (int j = 0; j < 4; j++) {
                d.writeShort(f[j]);
            }
            for (int j = 4; j < f.length; j++) {
                data.add(f[j]);
            }
            // After each frame's four coordinates comes the running size of the shared list, the
            // end offset of that frame's draw data: frames 0 and 1 write 3 and 6, and the empty
            // frames 2 to 9 each repeat 6.
            d.writeShort(data.size());
        }
        // Each value is written as a short, so coordinates and draw values must fit 16 bits; the
        // largest image value here is 25 << 8 = 6400.
        for (int v : data) {
            d.writeShort(v);
        }
    }

    // ======== ANIMATIONS ========
    // each look has animations idle, walk, action, shadow at 4 * look; then the door and the sparks
    static final int ANIM_DOOR = 4 * LOOKS.length, ANIM_SPARKS = ANIM_DOOR + 1;

    static void writeAnimations(DataOutputStream d) throws IOException {
        // Animations are added in the order idle, walk, action, shadow for each look, which is why
        // idle() to shadow() can compute an index as 4 * look + n.
        List<int[]> anims = new ArrayList<>();
        for (int k = 0; k < LOOKS.length; k++) {
            int base = 10 + 4 * k;
            anims.add(new int[] {base});
            // The walk animation alternates the idle frame with the step frame.
            anims.add(new int[] {base, base + 1});
            anims.add(new int[] {base + 2});
            anims.add(new int[] {base + 3});
        }
        anims.add(new int[] {300, 301});
        anims.add(new int[] {310, 311});
        d.writeShort(anims.size());
        for (int[] a : anims) {
            // Each animation is a leading 1, its frame count, then the frame indices.
            d.writeShort(1);
            d.writeShort(a.length);
            for (int f : a) {
                d.writeShort(f);
            }
        }
    }

    static int idle(int look) {
        // action(PICKUP) is 4 * 5 + 2 = 22, and that animation shows frame 10 + 4 * 5 + 2 = 32.
        return 4 * look;
    }

    static int walk(int look) {
        return 4 * look + 1;
    }

    static int action(int look) {
        return 4 * look + 2;
    }

    static int shadow(int look) {
        return 4 * look + 3;
    }

    // ======== STATES ========
    // state: {loop mode (0 loop, 1 hold, 2 play once), flags while in it}
    static void writeStates(DataOutputStream d) throws IOException {
        // States listed here get mode 2; every other state of the 34 gets 0, so mode 1 is never
        // written.
        int[] once = {5, 7, 8, 9, 12, 13, 17, 19, 24, 30};
        d.writeShort(34);
        for (int s = 0; s < 34; s++) {
            int mode = 0;
            for (int o : once) {
                if (o == s) {
                    mode = 2;
                }
            }
            // Each state is three ints: its number, its mode and flags of 0.
            d.writeInt(s);
            d.writeInt(mode);
            d.writeInt(0);
        }
    }

    // ======== ENTITY TYPES ========
    static final int TILE = 65536, PX = 4096;

    static class Type {
        /**
         * Holds one entity type record: an 18-byte header, then properties in call order; done()
         * inserts the property count between the two.
         */
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        /**
         * Every property method increments it, including a prop call with no values.
         */
        int propCount;

        Type(int typeId, int template, int hp, int flags) throws IOException {
            // Header bytes: type id (4), template (4), hit points (2), flags (4) and a zero int
            // (4), 18 in all, which is the split point done() relies on.
            d.writeInt(typeId);
            d.writeInt(template);
            d.writeShort(hp);
            d.writeInt(flags);
            d.writeInt(0);
        }

        Type prop(int id, int... ints) throws IOException {
            // Only the id and the values are written, with no length, so the reader must know how
            // many values each property id carries.
            d.writeInt(id);
            for (int v : ints) {
                d.writeInt(v);
            }
            propCount++;
            return this;
        }

        // entries: {state, animation, shadow or -1, length}
        Type anims(int layer, int[]... entries) throws IOException {
            // Property id 0; each entry is written as state, animation, length, then a short 0 or
            // 1 saying whether a shadow animation follows. e(5, action(PICKUP), -1, 300) writes 5,
            // 22, 300, 0.
            d.writeInt(0);
            d.writeInt(layer);
            d.writeShort(entries.length);
            for (int[] e : entries) {
                d.writeInt(e[0]);
                d.writeInt(e[1]);
                d.writeInt(e[3]);
                d.writeShort(e[2] < 0 ? 0 : 1);
                if (e[2] >= 0) {
                    d.writeInt(e[2]);
                }
            }
            propCount++;
            return this;
        }

        Type moves(int collisionMask, int ignoreMask, boolean slides) throws IOException {
            // Property id 2: collision mask, ignore mask and whether the mover slides.
            d.writeInt(2);
            d.writeInt(collisionMask);
            d.writeInt(ignoreMask);
            d.writeBoolean(slides);
            propCount++;
            return this;
        }

        Type path(int speed, boolean active, int blockMask) throws IOException {
            // Property id 8: speed, whether the path starts active, and the mask of flags that
            // block it.
            d.writeInt(8);
            d.writeInt(speed);
            d.writeBoolean(active);
            d.writeInt(blockMask);
            propCount++;
            return this;
        }

        // one attack: shot type, damage, height, speed, sound, cooldown, state, spread scale; muzzle at the centre
        Type attack(int shot, int damage, int speed, int cooldown) throws IOException {
            // Property id 6 with a count of 1, then eleven ints with the shot type, damage, speed
            // and cooldown at positions 1, 2, 4 and 6, then another count of 1 and two zero ints
            // for the muzzle.
            d.writeInt(6);
            d.writeShort(1);
            int[] a = {0, shot, damage, 8 * PX, speed, -1, cooldown, 0, 17, 65536, 0};
            for (int v : a) {
                d.writeInt(v);
            }
            d.writeShort(1);
            d.writeInt(0);
            d.writeInt(0);
            propCount++;
            return this;
        }

        Type rope(int length, int height, int colour, int endFrame) throws IOException {
            // Property id 5; the end frame is written as a short, so it must fit 16 bits.
            d.writeInt(5);
            d.writeInt(length);
            d.writeInt(height);
            d.writeInt(colour);
            d.writeShort(endFrame);
            propCount++;
            return this;
        }

        Type hunt(int actionState, boolean endsOnUse, int targetLevel, int effect) throws IOException {
            // Property id 16; targetLevel is written as a single byte, so -1 becomes 0xFF.
            d.writeInt(16);
            d.writeInt(actionState);
            d.writeBoolean(endsOnUse);
            d.writeByte(targetLevel);
            d.writeInt(effect);
            propCount++;
            return this;
        }

        byte[] done() throws IOException {
            d.flush();
            byte[] body = bytes.toByteArray();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            // The count is only known once all properties are added, so it is spliced in after the
            // 18 header bytes.
            o.write(body, 0, 18);
            o.writeShort(propCount);
            o.write(body, 18, body.length - 18);
            o.flush();
            return b.toByteArray();
        }
    }

    static int[] e(int state, int anim, int shadow, int length) {
        // One anims entry; pass -1 as shadow for none.
        return new int[] {state, anim, shadow, length};
    }

    // flags
    // USED objects take no part until ACTIVE is set on them
    // SOLID objects block movers, a BODY blocks a patrol
    static final int GUARD = 1, SOLID = 4, BODY = 64, AUTO = 16, USED = 256, ACTIVE = 1024, TARGET = 1024, COVERS = 2048, HAZARDS = 0x40000;

    // sprite definitions
    static final int SPR_SPARKS = 0, SPR_EMITTER = 1, SPR_BOUNCE = 2, SPR_MARKER = 3;

    // entity type indices
    static final int T_PLAYER = 0, T_CRATE = 1, T_SHOT = 2, T_HAZARD = 3, T_TRAP = 4, T_DOOR = 5, T_PICK12 = 6,
        T_PICK1 = 7, T_PICK16 = 8, T_PICK21 = 9, T_LEVER = 10, T_RIDE = 11, T_HOP = 12, T_HUNT = 13, T_ATTACK = 14,
        T_JUMP = 15, T_RITUAL = 16, T_DUEL = 17, T_ENTER = 18, T_SWING = 19, T_COVER = 20, T_FLASH = 21, T_ENEMY = 22,
        T_TURRET = 23, T_WALKER = 24, T_DUMMY = 25, T_PULLER = 26;

    /**
     * Each record here is named by index in the template field of a type header; types T_PICK12 to
     * T_PICK21 use 0, while T_RIDE and T_HOP use 1.
     */
    static byte[][] templates() throws IOException {
        // 0: a pick-up, touched once
        return new byte[][] {
            new Type(12, -1, 1, 0).anims(1, e(1, idle(PICKUP), shadow(PICKUP), 0), e(5, action(PICKUP), -1, 300))
                .prop(1, 0, 4 * PX, 0).done(),
            // 1: a platform that carries the player along its path
            new Type(9, -1, 1, GUARD).anims(0, e(1, idle(PLATFORM), -1, 0)).prop(1, 0, 8 * PX, 0).prop(15, 14).done()};
    }

    static byte[][] types() throws IOException {
        // Every one of the 27 slots must be filled, because writeRecords writes each entry.
        byte[][] t = new byte[27][];
        // .prop(3) writes only the id 3 and no values; FishingScene takes as player the object
        // with control mode 2 whose type has behaviour 3.
        t[T_PLAYER] = new Type(50, -1, 40, BODY | HAZARDS).anims(1, e(1, idle(PLAYER), shadow(PLAYER), 0),
                e(2, idle(PLAYER), shadow(PLAYER), 0), e(3, walk(PLAYER), shadow(PLAYER), 300), e(5, action(PLAYER), -1, 800),
                e(7, action(PLAYER), shadow(PLAYER), 300), e(8, action(PLAYER), shadow(PLAYER), 300),
                e(12, action(PLAYER), shadow(PLAYER), 600), e(13, action(PLAYER), shadow(PLAYER), 600),
                e(14, idle(PLAYER), shadow(PLAYER), 0), e(17, action(PLAYER), shadow(PLAYER), 400),
                e(24, action(PLAYER), shadow(PLAYER), 500), e(30, action(PLAYER), shadow(PLAYER), 500),
                e(33, idle(PLAYER), -1, 0))
            .prop(1, 0, 5 * PX, 0).moves(SOLID, 0, true).prop(3).attack(T_SHOT, 10, 8 * TILE, 300).prop(7, 0, 0)
            .path(3 * TILE, false, 0).done();
        t[T_CRATE] = new Type(30, -1, 10, SOLID | GUARD).anims(1, e(1, idle(CRATE), shadow(CRATE), 0)).prop(1, 1, 8 * PX, 0).done();
        t[T_SHOT] = new Type(31, -1, 1, 0).anims(1, e(1, idle(SHOT), shadow(SHOT), 0)).done();
        t[T_HAZARD] = new Type(40, -1, 1, GUARD).anims(0, e(1, idle(HAZARD), -1, 1500), e(10, action(HAZARD), -1, 1000))
            .prop(1, 1, 16 * PX, 0).prop(13, 5, 8, SPR_SPARKS).done();
        t[T_TRAP] = new Type(41, -1, 1, GUARD | USED).anims(0, e(1, idle(TRAP), -1, 0), e(9, action(TRAP), -1, 600))
            .prop(1, 1, 8 * PX, 0).prop(22, 8).done();
        // anims(1) with no entries still writes a property and counts it; the prop with id 9
        // points the door at ANIM_DOOR.
        t[T_DOOR] = new Type(42, -1, 1, SOLID | GUARD).anims(1).prop(1, 2, 8 * PX, 8 * PX).prop(9, 8 * PX, 0, ANIM_DOOR, 1).done();
        // Type ids 12, 1, 16 and 21 are the ids FishingScene's updateLogic treats as pick-ups
        // touched by the player; these records have only a header and take the rest from template
        // 0.
        t[T_PICK12] = new Type(12, 0, 1, 0).done();
        t[T_PICK1] = new Type(1, 0, 1, 0).done();
        t[T_PICK16] = new Type(16, 0, 1, 0).done();
        t[T_PICK21] = new Type(21, 0, 1, 0).done();
        // The lever's prop with id 11 names T_FLASH by its index in this table.
        t[T_LEVER] = new Type(44, -1, 1, SOLID | GUARD).anims(1, e(1, idle(LEVER), shadow(LEVER), 0)).prop(1, 1, 6 * PX, 0)
            .prop(11, 2, T_FLASH).done();
        t[T_RIDE] = new Type(9, 1, 1, GUARD).done();
        t[T_HOP] = new Type(10, 1, 1, GUARD).done();
        t[T_HUNT] = new Type(45, -1, 10, USED).anims(1, e(1, idle(HUNTER), shadow(HUNTER), 0), e(3, walk(HUNTER), shadow(HUNTER), 300),
                e(5, action(HUNTER), -1, 400))
            .prop(1, 0, 5 * PX, 0).path(2 * TILE, false, 0).hunt(17, true, -1, SPR_EMITTER).done();
        t[T_ATTACK] = new Type(46, -1, 8, USED).anims(1, e(1, idle(ATTACKER), shadow(ATTACKER), 0), e(5, action(ATTACKER), -1, 400))
            .prop(1, 0, 6 * PX, 0).prop(18, 17).done();
        t[T_JUMP] = new Type(47, -1, 1, GUARD).anims(0, e(1, idle(PAD), -1, 0)).prop(1, 0, 12 * PX, 0).prop(22, 0).done();
        t[T_RITUAL] = new Type(48, -1, 1, GUARD).anims(0, e(1, idle(ALTAR), -1, 0)).prop(1, 0, 6 * PX, 0).prop(15, 1)
            .prop(19, 4).done();
        t[T_DUEL] = new Type(43, -1, 30, GUARD).anims(1, e(1, idle(DUELIST), shadow(DUELIST), 0), e(3, walk(DUELIST), shadow(DUELIST), 300),
                e(9, action(DUELIST), shadow(DUELIST), 400), e(19, action(DUELIST), shadow(DUELIST), 600))
            .prop(1, 0, 6 * PX, 0).path(3 * TILE, false, 0).prop(23, SPR_MARKER).done();
        t[T_ENTER] = new Type(75, -1, 1, GUARD).anims(0, e(1, idle(PIT), -1, 0)).done();
        t[T_SWING] = new Type(76, -1, 1, GUARD).anims(1, e(1, idle(POST), shadow(POST), 0)).prop(1, 0, 8 * PX, 0)
            .rope(24 * PX, 32 * PX, 0xC0A060, 445).path(2 * TILE, false, 0).done();
        t[T_COVER] = new Type(49, -1, 1, SOLID | GUARD | TARGET | COVERS).anims(1, e(1, idle(COVER), shadow(COVER), 0))
            .prop(1, 2, 8 * PX, 8 * PX).done();
        t[T_FLASH] = new Type(51, -1, 1, GUARD).anims(3, e(1, idle(EFFECT), -1, 600)).done();
        t[T_ENEMY] = new Type(52, -1, 20, SOLID | HAZARDS).anims(1, e(1, idle(ENEMY), shadow(ENEMY), 0), e(3, walk(ENEMY), shadow(ENEMY), 300),
                e(5, action(ENEMY), -1, 600), e(8, action(ENEMY), shadow(ENEMY), 300), e(17, action(ENEMY), shadow(ENEMY), 300))
            .prop(1, 0, 5 * PX, 0).moves(SOLID, 0, true).attack(T_SHOT, 4, 8 * TILE, 800).path(2 * TILE, false, 0)
            .prop(10, 0, 3 * TILE).done();
        t[T_TURRET] = new Type(53, -1, 20, SOLID).anims(1, e(1, idle(TURRET), shadow(TURRET), 0), e(5, action(TURRET), -1, 600),
                e(17, action(TURRET), shadow(TURRET), 200))
            .prop(1, 0, 6 * PX, 0).attack(T_SHOT, 3, 8 * TILE, 0).prop(21, 1500, 6554).done();
        t[T_WALKER] = new Type(2, -1, 10, SOLID).anims(1, e(1, idle(WALKER), shadow(WALKER), 0), e(2, action(WALKER), shadow(WALKER), 0),
                e(3, walk(WALKER), shadow(WALKER), 300), e(4, walk(WALKER), shadow(WALKER), 200), e(5, action(WALKER), -1, 600))
            .prop(1, 0, 6 * PX, 0).path(3 * TILE / 2, true, BODY).done();
        t[T_DUMMY] = new Type(54, -1, 30, SOLID).anims(1, e(1, idle(CRATE), shadow(CRATE), 0), e(5, action(CRATE), -1, 600),
                e(7, action(CRATE), shadow(CRATE), 300), e(8, action(CRATE), shadow(CRATE), 300))
            .prop(1, 0, 6 * PX, 0).prop(20, 20 * 65536, 6554).done();
        t[T_PULLER] = new Type(55, -1, 10, SOLID | GUARD).anims(1, e(1, idle(TURRET), shadow(TURRET), 0), e(17, action(TURRET), shadow(TURRET), 200))
            .prop(1, 0, 6 * PX, 0).attack(T_SHOT, 6, 8 * TILE, 0).done();
        return t;
    }

    static void writeRecords(DataOutputStream d, byte[][] records) throws IOException {
        // Records follow the count with no length prefix each, so the reader must parse one fully
        // to find the next.
        d.writeShort(records.length);
        for (byte[] r : records) {
            d.write(r);
        }
    }

    // ======== SPRITES ========
    static void writeSprites(DataOutputStream d) throws IOException {
        // Four definitions in the order of the SPR_ constants; each starts with its own index.
        d.writeShort(4);
        // tiles: the sparks animation
        d.writeInt(0);
        d.writeInt(3);
        d.writeInt(0);
        d.writeShort(600);
        d.writeInt(ANIM_SPARKS);
        // emitter: sparks on both sides every 150 ms
        d.writeInt(1);
        d.writeInt(3);
        d.writeInt(0);
        d.writeShort(800);
        d.writeShort(2);
        // side takes -1 then 1, giving horizontal offsets of -24576 and 24576 (6 px) on either
        // side.
        for (int side = -1; side <= 1; side += 2) {
            d.writeInt(SPR_SPARKS);
            d.writeShort(150);
            d.writeInt(side * 6 * PX);
            d.writeInt(0);
            d.writeInt(4 * PX);
        }
        // transform: the sparks bounce up and settle
        d.writeInt(2);
        d.writeInt(3);
        d.writeInt(0);
        d.writeShort(1500);
        d.writeInt(SPR_SPARKS);
        d.writeShort(1);
        d.writeInt(3);
        d.writeInt(0);
        d.writeInt(3);
        d.writeInt(0);
        d.writeShort(3);
        int[] values = {823552, 41000, 16 * PX, 4 * PX, -65536, 0};
        for (int v : values) {
            d.writeInt(v);
        }
        // marker: a red square
        d.writeInt(3);
        d.writeInt(4);
        d.writeInt(0);
        d.writeShort(1500);
        d.writeInt(0xFF4040);
        d.writeByte(6);
    }

    // ======== STRINGS AND TUNING ========
    static final String[] STRINGS = {"StarWars", "Sound on", "Sound off", "Exit", "OK", "HP %1", "", "", "", "", "", "", "",
        "", "", "", "", "",
        "You found a datacard. Walk to the levers on the left wall and press FIRE to use them.\nUnbelievablylongwordsarebrokenwheretheydonotfit."};

    // 0: factor on the player's hit points, 1: idle timer (ms), 5: attack cursor speed
    static final int[] TUNING = {65536, 8000, 0, 0, 0, 65536};

    // ======== LEVEL ========
    static final int W = 28, H = 24;
    /**
     * Row-major, cell (x, y) at y * W + x; only wall() sets cells.
     */
    static boolean[] solid = new boolean[W * H];

    static void wall(int x0, int y0, int x1, int y1) {
        // Both corners are inclusive: wall(12, 1, 12, 5) marks five cells.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                solid[y * W + x] = true;
            }
        }
    }

    /**
     * Serialized objects in file order; a list index is the id FishingScene gives that object, so
     * triggers refer to objects by these indices.
     */
    static List<byte[]> objects = new ArrayList<>();

    static int tileCentre(int tile) {
        // Pixel centre of a 16-px tile: tile 5 gives 88.
        return tile * 16 + 8;
    }

    // an object at the centre of tile (x, y); path nodes {type, tileX, tileY}, points {tileX, tileY}, box in pixels
    static int object(int type, int x, int y, int controlMode, int[][] path, int[][] points, int[] box) throws IOException {
        objects.add(bytes(d -> {
            // Layout: type int, centre x and y in pixels, control mode, then a byte whose bits 1,
            // 2 and 4 say whether a path, points and a box follow, in that order.
            d.writeInt(type);
            d.writeShort(tileCentre(x));
            d.writeShort(tileCentre(y));
            d.writeByte(controlMode);
            d.writeByte((path != null ? 1 : 0) | (points != null ? 2 : 0) | (box != null ? 4 : 0));
            if (path != null) {
                d.writeByte(path.length);
                for (int[] n : path) {
                    d.writeByte(n[0]);
                    d.writeShort(tileCentre(n[1]));
                    d.writeShort(tileCentre(n[2]));
                    // Each path node is its type byte, the node's centre in pixels and a zero int.
                    d.writeInt(0);
                }
            }
            if (points != null) {
                d.writeByte(points.length);
                for (int[] p : points) {
                    d.writeShort(tileCentre(p[0]));
                    d.writeShort(tileCentre(p[1]));
                }
            }
            if (box != null) {
                for (int v : box) {
                    // Box values are pixels scaled by PX: -20 becomes -81920.
                    d.writeInt(v * PX);
                }
            }
        }));
        // The returned index is the object's id, used in the trigger rows below.
        return objects.size() - 1;
    }

    static int object(int type, int x, int y) throws IOException {
        return object(type, x, y, 0, null, null, null);
    }

    static byte[] level() throws IOException {
        // The four outer walls close the map; the inner walls leave cell (12, 6) open, where the
        // door stands, and cell (6, 12) open.
        wall(0, 0, W - 1, 0);
        wall(0, H - 1, W - 1, H - 1);
        wall(0, 0, 0, H - 1);
        wall(W - 1, 0, W - 1, H - 1);
        wall(12, 1, 12, 5);
        wall(12, 7, 12, 11);
        wall(1, 12, 5, 12);
        wall(7, 12, 26, 12);
        // player: its path leads out of the pit
        int player = object(T_PLAYER, 5, 5, 2, new int[][] {{1, 22, 20}, {1, 22, 20}}, null, null);
        int hunt = object(T_HUNT, 8, 2, 0, new int[][] {{1, 1, 2}}, null, null);
        int attack = object(T_ATTACK, 8, 8);
        int leverA = object(T_LEVER, 1, 2);
        int leverB = object(T_LEVER, 1, 4);
        int leverC = object(T_LEVER, 1, 6);
        object(T_CRATE, 7, 3);
        object(T_HAZARD, 8, 11);
        object(T_TRAP, 10, 9, 0, null, null, new int[] {-20, -20, 20, 20});
        object(T_PICK12, 9, 2);
        object(T_PICK1, 10, 2);
        object(T_PICK16, 9, 3);
        object(T_PICK21, 10, 3);
        object(T_RITUAL, 3, 10, 0, null, new int[][] {{2, 9}}, null);
        int dummy = object(T_DUMMY, 4, 7);
        int puller = object(T_PULLER, 10, 4);
        int door = object(T_DOOR, 12, 6);
        // east room: cover, an enemy that uses it, a turret and a patrol
        object(T_COVER, 18, 7, 0, null, new int[][] {{17, 6}, {19, 6}, {18, 8}}, null);
        object(T_ENEMY, 21, 3, 0, new int[][] {{1, 19, 3}}, null, null);
        int turret = object(T_TURRET, 25, 10);
        object(T_WALKER, 15, 1, 0, new int[][] {{1, 22, 1}, {4, 22, 2}, {1, 15, 2}, {2, 15, 1}}, null, null);
        // south: ride, hop, jump, duel, pit and swing
        object(T_RIDE, 3, 14, 0, new int[][] {{1, 9, 14}}, null, null);
        object(T_HOP, 3, 17, 0, new int[][] {{1, 9, 17}, {1, 9, 20}}, null, null);
        // Empty arrays still set their presence bits: the path writes a count of 0 and the box
        // four zeros.
        object(T_JUMP, 12, 15, 0, new int[][] {}, null, new int[] {0, 0, 0, 0});
        int duel = object(T_DUEL, 15, 20, 0, new int[][] {{6, 13, 20}}, null, new int[] {-28, -28, 28, 28});
        object(T_ENTER, 18, 15, 0, null, null, new int[] {-10, -10, 10, 10});
        object(T_SWING, 20, 18, 0, new int[][] {{1, 25, 18}}, null, null);

        // Each row is a message and a source id (-1 for any), then groups of five: delay, target,
        // message, value, extra. The first row means that when message 17 comes with leverA's id,
        // the hunter is sent message 5 with ACTIVE | AUTO and leverA gets message 21 with
        // SPR_MARKER, both with no delay.
        int[][] triggers = {
            {17, leverA, 0, hunt, 5, ACTIVE | AUTO, 0, 0, leverA, 21, SPR_MARKER, 0},
            {17, leverB, 0, attack, 5, ACTIVE | AUTO, 0, 0, leverB, 21, SPR_SPARKS, 0},
            {17, leverC, 0, door, 1, 0, 1, 0, puller, 3, dummy, 1, 0, leverC, 21, SPR_BOUNCE, 0},
            {200, door, 0, turret, 24, 3, 1500, 10000, door, 1, 1, 0},
            {12, -1, 0, duel, 21, SPR_EMITTER, 0}};

        return bytes(d -> {
            d.writeShort(W);
            d.writeShort(H);
            // Each cell is a frame short (1 on walls, 0 elsewhere, matching frames 1 and 0)
            // followed by its solid flag.
            for (int i = 0; i < W * H; i++) {
                d.writeShort(solid[i] ? 1 : 0);
                d.writeBoolean(solid[i]);
            }
            d.writeShort(COLOURS.length);
            // Every image index is listed, so the level needs all the placeholder images.
            for (int i = 0; i < COLOURS.length; i++) {
                d.writeByte(i);
            }
            d.writeShort(objects.size());
            for (byte[] o : objects) {
                d.write(o);
            }
            d.writeShort(triggers.length);
            for (int[] t : triggers) {
                // Rows differ in length, so each is prefixed by its count of ints.
                d.writeShort(t.length);
                for (int v : t) {
                    d.writeInt(v);
                }
            }
        });
    }

    static void writeData() throws IOException {
        // Blocks appear in the order frames, animations, states, templates, types, sprites,
        // strings, tuning, level 0, which is the block index each is read by; level() runs here
        // and fills the solid grid and object list before they are written.
        byte[][] blocks = {
            bytes(GenerateData::writeFrames), bytes(GenerateData::writeAnimations), bytes(GenerateData::writeStates),
            bytes(d -> writeRecords(d, templates())), bytes(d -> writeRecords(d, types())), bytes(GenerateData::writeSprites),
            bytes(d -> writeStrings(d, STRINGS)), bytes(d -> {
                d.writeShort(TUNING.length);
                for (int v : TUNING) {
                    d.writeInt(v);
                }
            }), level()};
        write("game.dat", bytes(d -> {
            // The file is a block count followed by each block as an int length and its bytes.
            d.writeShort(blocks.length);
            for (byte[] b : blocks) {
                d.writeInt(b.length);
                d.write(b);
            }
        }));
    }
}
