/*
 * Plays data-driven sprite effects. Each layer is one of four kinds picked by its type byte: tile
 * animation (0), sprite spawner (1), a transform driving another layer (2) or a coloured marker
 * (3). A caller binds a RenderContext with start, calls advance until it returns false, and draws
 * with drawOnChannel; all per-run state lives in the context. The static scratch vectors are
 * shared by every layer, so their contents last only until the next call that fills them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteLayer
{
    public SpriteLayer() {}

    public final void load(DataInputStream data) throws IOException
    {
        // Each header value is stored as a full int, but only its low 8 bits are kept. A type
        // outside 0..3 reads no payload.
        type = (byte) data.readInt();
        channel = (byte) data.readInt();
        mode = (byte) data.readInt();
        length = data.readUnsignedShort();
        switch (type) {
            case 0:
                loadTiles(data);
                break;
            case 1:
                loadAnimations(data);
                break;
            case 2:
                loadTransforms(data);
                break;
            case 3:
                loadMarker(data);
                break;
        }
    }

    public final void start(RenderContext ctx, int[] space, Object source)
    {
        ctx.source = source;
        // With space given, mode 0 stores the subVector3 result of space and the source position,
        // which applyTransform in mode 0 combines with the source position again. Mode 1 takes
        // space itself, and mode 2 keeps the source position.
        GameEngine.copyVector(ctx.origin, ctx.getSourceArray());
        if (null != space) {
            switch (mode) {
                case 0:
                    GameEngine.subVector3(ctx.origin, space, ctx.getSourceArray());
                    break;
                case 1:
                    GameEngine.copyVector(ctx.origin, space);
                    break;
                case 2:
                    break;
            }
        }
        // Writes the starting transformed position into ctx.scratch; transform layers then draw
        // fresh random parameters for this run.
        applyTransform(ctx, ctx.scratch);
        switch (type) {
            case 2:
                applyTransforms(ctx, space, source);
                break;
        }
    }

    public final boolean advance(RenderContext ctx, int delta)
    {
        // With length 100, position 90 and delta 16, only 10 is used, the position becomes 100 and
        // false is returned. Transform layers return their own result because advanceChildren sets
        // the position itself.
        delta = Math.min(length - ctx.position, delta);
        switch (type) {
            case 1:
                advanceAnimations(ctx, delta);
                break;
            case 2:
                return advanceChildren(ctx, delta);
        }
        ctx.position += delta;
        if (ctx.position < length) {
            return true;
        } else {
            return false;
        }
    }

    public final void drawOnChannel(RenderContext ctx, Canvas2 canvas, byte channel)
    {
        if (channel != this.channel) {
            return;
        }

        switch (type) {
            case 0:
                drawTiles(ctx, canvas);
                break;
            case 1:
                // Spawner layers draw nothing; their sprites go to FishingScene.allocateSprite
                // during advance.
                break;
            case 2:
                drawChild(ctx, canvas);
                break;
            case 3:
                drawMarker(ctx, canvas);
                break;
        }
    }

    public final void applyTransform(RenderContext ctx, int[] dst)
    {
        int[] base = scratchC;
        // Mode 0 builds the base in scratchC from origin and the source's current position, so the
        // result follows a moving source; modes 1 and 2 use origin alone. The offsets are added
        // last.
        switch (mode) {
            case 0:
                GameEngine.addVector3(base, ctx.origin, ctx.getSourceArray());
                break;
            case 1:
            case 2:
                base = ctx.origin;
                break;
        }
        GameEngine.addVector3(dst, base, ctx.offsets);
    }

    // ======== BEGIN TILES ========
    public final void loadTiles(DataInputStream data) throws IOException
    {
        tiles = GameEngine.getAnimation(data.readInt());
    }

    public final void drawTiles(RenderContext ctx, Canvas2 canvas)
    {
        if (null != tiles && 0 != tiles.length) {
            applyTransform(ctx, scratchA);
            if (scratchA[2] < 0) {
                return;
            }

            // The frame is in proportion to position over length: 4 frames, length 200 and
            // position 150 give 150 * 4 / 200 = 3. A negative position shows frame 0.
            short[] frames = tiles[0];
            FishingScene.drawSprite(canvas,
                    frames[Math.max(0, ctx.position) * frames.length / length],
                    FishingScene.screenX(scratchA),
                    FishingScene.screenY(scratchA));
        }
    }
    // ======== END TILES ========

    // ======== BEGIN ANIMATIONS ========
    public final void loadAnimations(DataInputStream data) throws IOException
    {
        // A record is read as sprite id, interval, then offset, but the offset is stored in slots
        // 0..2 so the record itself is the vector for addVector3.
        anims = new int[data.readShort()][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[5];
            int[] c = anims[i];
            c[3] = data.readInt();
            c[4] = data.readUnsignedShort();
            c[0] = data.readInt();
            c[1] = data.readInt();
            c[2] = data.readInt();
        }
    }

    public final boolean advanceAnimations(RenderContext ctx, int delta)
    {
        applyTransform(ctx, scratchA);
        for (int i = 0; i < anims.length; i++) {
            int[] counters = ctx.counters;
            int[] anim = anims[i];
            GameEngine.addVector3(scratchB, scratchA, anim);
            // ctx.counters has 8 slots, and after reset each is 0, so the first positive delta
            // spawns at once. With interval 30, counter 10 and delta 50 the counter goes to -40,
            // then -10, then 20, spawning two sprites.
            counters[i] -= delta;
            while (counters[i] < 0) {
                FishingScene.allocateSprite(anim[3], scratchB, ctx.source);
                counters[i] += anim[4];
            }
        }
        return true;
    }
    // ======== END ANIMATIONS ========

    // ======== BEGIN CHILDREN ========
    public final void loadTransforms(DataInputStream data) throws IOException
    {
        // The target comes from FishingScene.spriteDefs, so that definition must be loaded first.
        target = FishingScene.spriteDefs[data.readInt()];
        frames = new int[data.readShort()][];
        // Each entry holds four ints, a computeValue kind, a time offset and the setValue codes
        // for the x and y results, followed by its (base, noise) pairs.
        transform = new int[4 * frames.length];
        for (int i = 0; i < frames.length; i++) {
            transform[i * 4 + 0] = data.readInt();
            transform[i * 4 + 1] = data.readInt();
            transform[i * 4 + 2] = data.readInt();
            transform[i * 4 + 3] = data.readInt();
            frames[i] = new int[2 * data.readShort()];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = data.readInt();
            }
        }
    }

    public final void applyTransforms(RenderContext ctx, int[] space, Object source)
    {
        for (int f = 0; f < frames.length; f++) {
            int[] info = frames[f];
            // Rows come from ctx.counterRows, which holds 8 rows of 4 values.
            int[] state = ctx.counterRows[f];
            for (int i = 0; i < info.length; i += 2) {
                int noise = info[i + 1];
                state[i / 2] = info[i + 0] + GameEngine.randomInt(2 * noise) - noise;
            }
            switch (transform[f * 4 + 0]) {
                case 2:
                    // At position 0 kind 2 gives parabola(state[2]) - parabola(state[2]) = 0, so
                    // the curve starts at no offset.
                    state[3] = -GameEngine.parabola(state[2], state[0], state[1]);
                    break;
            }
        }
    }

    public final boolean advanceChildren(RenderContext ctx, int delta)
    {
        // Each entry is evaluated at the new position plus its time offset before the target
        // advances, and the target sees the position wrapped to its own length so it loops.
        // Afterwards the position is set to next, whatever the target did with it.
        int next = ctx.position + delta;
        for (int i = 0; i < frames.length; i++) {
            int base = i * 4;
            computeValue(ctx, next + transform[base + 1], transform[base + 0],
                    transform[base + 2], transform[base + 3], ctx.counterRows[i]);
        }
        ctx.position = ctx.position % target.length;
        target.advance(ctx, delta);
        ctx.position = next;
        if (ctx.position < length) {
            return true;
        } else {
            return false;
        }
    }

    public final void drawChild(RenderContext ctx, Canvas2 canvas)
    {
        int position = ctx.position;
        byte mode = target.mode;
        ctx.position = ctx.position % target.length;
        // The target is a shared definition, so its position and mode are swapped in only for this
        // draw and then restored.
        target.mode = this.mode;
        target.drawOnChannel(ctx, canvas, target.channel);
        target.mode = mode;
        ctx.position = position;
    }

    public final void computeValue(RenderContext ctx, int position, int type, int x, int y, int[] dst)
    {
        int dx = 0, dy = 0;
        switch (type) {
            case 0:
                // Example: rate 2000, start 5 and position 500 give 2000 * 500 / 1000 + 5 = 1005.
                dx = dst[0] * position / 1000 + dst[1];
                break;
            case 1:
                // Kind 1 is the only kind that sets dy; for the others the y code receives 0. An
                // unknown kind writes 0 to both codes.
                GameEngine.computeOffset(dst[0], dst[1] * position / 1000);
                dx = GameEngine.offsetX;
                dy = GameEngine.offsetY;
                break;
            case 2:
                dx = dst[2] + 65536 * position / 1000;
                dx = GameEngine.parabola(dx, dst[0], dst[1]) + dst[3];
                break;
            case 3:
                // dst[1] * abs(sin(dst[0] * position / 1000)) * exp(dst[2] * position / 1000)
                dx = GameEngine.fixedMul(dst[1], Math.abs(GameEngine.sinFixed(dst[0] * position / 1000)));
                dx = GameEngine.fixedMul(dx, GameEngine.expApprox(dst[2] * position / 1000));
                break;
        }
        ctx.setValue(x, dx);
        ctx.setValue(y, dy);
    }
    // ======== END CHILDREN ========

    // ======== BEGIN MARKERS ========
    public final void loadMarker(DataInputStream data) throws IOException
    {
        colour = data.readInt();
        size = data.readUnsignedByte();
    }

    public final void drawMarker(RenderContext ctx, Canvas2 canvas)
    {
        applyTransform(ctx, scratchA);
        if (scratchA[2] < 0) {
            return;
        }

        canvas.color = colour;
        // Because size / 2 rounds down, a size of 5 starts 2 pixels left of and above the centre.
        canvas.fillRect(FishingScene.screenX(scratchA) - size / 2,
                FishingScene.screenY(scratchA) - size / 2, size, size);
    }
    // ======== END MARKERS ========

    public byte type;
    public byte channel;
    public byte mode;
    public int length;
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];

    // Tile animations
    public short[][] tiles;

    // Animated sprites
    public int[][] anims;

    // Transformation
    public SpriteLayer target;
    public int[] transform;
    public int[][] frames;

    // Markers
    public int colour;
    public int size;
}
