/*
 * Checks the game's helpers against the generated level data, one rule per test. The rules cover
 * world-to-screen projection, the fixed-point maths and overlap tests in GameEngine, circle
 * probes, line of sight and the event queue. They also cover the data readers, BMP decoding and
 * clipped drawing, sprite layer placement, the hunt and cursor states, text wrapping, the timer
 * pool and soft key labels. Most tests use the game from Game.held(). The image and sprite layer
 * tests build their inputs in memory with the bmp and marker helpers.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own classes with the generated data loaded. */
public class RulesTest {
    FishingScene game;

    @Before
    public void level() throws Exception {
        game = Game.held();
    }

    @Test
    public void projectionIsLinearSixteenPixelsATileAndZLiftsTheImage() {
        // At sixteen pixels a tile, 3 * 65536 gives 48 on x. On y the same 48 loses 8 pixels to
        // half a tile of z (65536 / 2), which leaves 40.
        assertEquals(48, FishingScene.screenX(new int[] {3 * 65536, 0, 0}));
        assertEquals(40, FishingScene.screenY(new int[] {0, 3 * 65536, 65536 / 2}));
        // The reverse maps take pixels back to world units on one axis: 16 pixels is 65536 and 32
        // is 2 * 65536, with 99 as the other coordinate.
        assertEquals(65536, FishingScene.mapToWorldX(16, 99));
        assertEquals(2 * 65536, FishingScene.mapToWorldY(99, 32));
    }

    @Test
    public void renamedFixedPointHelpersKeepTheirMeaning() {
        for (int i = 0; i < 100; i++) {
            // randomInt(n) stays within 0 to n - 1, and gives 0 for n = 0.
            int r = GameEngine.randomInt(3);
            assertTrue(r >= 0 && r < 3);
        }
        assertEquals(0, GameEngine.randomInt(0));
        // The same angle that setFromAngle turns into +y scales to 2 in eight steps. An angle of
        // 400000 scales to 0.
        assertEquals(2, GameEngine.scaleAngle(102944, 8, false));
        assertEquals(0, GameEngine.scaleAngle(400000, 8, false));
        int[] v = new int[3];
        // setFromAngle writes a vector of the given length at the angle, here along +y, within 64
        // units of rounding.
        GameEngine.setFromAngle(v, 102944, 65536);
        assertEquals(0, v[0], 64);
        assertEquals(65536, v[1], 64);
        GameEngine.perpendicularVector(v, new int[] {65536, 0, 0});
        assertArrayEquals(new int[] {0, 65536, 0}, v);
        // (2 * 65536)^2 is 2^34, and the result is 4 * 65536 = 2^18, so the product is scaled back
        // by 65536 once.
        assertEquals(4 * 65536, GameEngine.squaredLength2(new int[] {2 * 65536, 0, 0}));
        int[] box = {0, 0, 0, 0};
        // The all-zero box does not count as a point at the origin: slot 1 ends at 2, not 0. The
        // second union takes the minimum of slots 0 and 1 and the maximum of slots 2 and 3, so {1,
        // 2, 3, 4} and {-1, 3, 2, 9} give {-1, 2, 3, 9}.
        GameEngine.unionBounds(box, new int[] {1, 2, 3, 4});
        GameEngine.unionBounds(box, new int[] {-1, 3, 2, 9});
        assertArrayEquals(new int[] {-1, 2, 3, 9}, box);
        // Circles are {x, y, r}. Centres 15 apart with radii 10 + 6 = 16 overlap, while centres 17
        // apart do not.
        assertTrue(GameEngine.intersectsCircle(new int[] {0, 0, 10}, new int[] {15, 0, 6}));
        assertFalse(GameEngine.intersectsCircle(new int[] {0, 0, 10}, new int[] {17, 0, 6}));
        // A radius-3 circle at x = 12 reaches back to 9, inside the rect ending at 10. At x = 14
        // it reaches only 11.
        assertTrue(GameEngine.rectOverlapsCircle(new int[] {0, 0, 10, 10}, new int[] {12, 5, 3}));
        assertFalse(GameEngine.rectOverlapsCircle(new int[] {0, 0, 10, 10}, new int[] {14, 5, 3}));
        assertTrue(GameEngine.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {9, 9, 20, 20}));
        // Rects that only touch at x = 10 do not count as overlapping.
        assertFalse(GameEngine.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {10, 0, 20, 10}));
    }

    @Test
    public void probesFindWallsThenLiveObjectsOfTheMaskButNotSelfOrOpenOnes() {
        MapObject crate = Game.find(30);
        MapObject player = game.player;
        int x = crate.pos[0], y = crate.pos[1];
        // A point just inside column 12 on row 3 hits a wall, and probeCircle returns the game
        // itself for it. With the first flag false, walls are not tested and nothing is found.
        assertSame(game, game.probeCircle(12 * 65536 + 100, 3 * 65536, 4096, true, true, player, -1, 4));
        assertNull(game.probeCircle(12 * 65536 + 100, 3 * 65536, 4096, false, true, player, -1, 4));
        // At the crate's centre the crate is found. It is not found when it is the object passed
        // to skip, nor under mask 64 or 0. After flag 2 is set on it, it is skipped too.
        assertSame(crate, game.probeCircle(x, y, 4096, true, true, player, -1, 4));
        assertNull(game.probeCircle(x, y, 4096, true, true, crate, -1, 4));
        assertNull(game.probeCircle(x, y, 4096, true, true, player, -1, 64));
        assertNull(game.probeCircle(x, y, 4096, true, true, player, -1, 0));
        crate.flags |= 2;
        assertNull(game.probeCircle(x, y, 4096, true, true, player, -1, 4));
    }

    @Test
    public void lineOfSightIsCutByWallsAndCoverButNotByOtherObjects() {
        MapObject enemy = Game.find(52);
        MapObject cover = Game.find(49);
        MapObject player = game.player;
        Game.put(enemy, 18, 4);
        Game.put(player, 18, 10);
        // With the enemy at (18, 4), sight is blocked from (18, 10), clear from (14, 4) and
        // blocked again from (10, 4). Object 49 placed at (16, 4), between (14, 4) and the enemy,
        // cuts it.
        assertFalse(game.hasLineOfSight(enemy));
        Game.put(player, 14, 4);
        assertTrue(game.hasLineOfSight(enemy));
        Game.put(player, 10, 4);
        assertFalse(game.hasLineOfSight(enemy));
        Game.put(cover, 16, 4);
        Game.put(player, 14, 4);
        assertFalse(game.hasLineOfSight(enemy));
    }

    @Test
    public void eventsDueTogetherKeepTheirOrderAndSceneMessagesDropObjects() {
        MapObject crate = Game.find(30);
        // A type 9 event sets the crate's angle to its fourth argument. The first step fires the
        // event due at 20, giving 2. The second step fires both events due at 40 in the order they
        // were queued, so 3 overwrites 1.
        game.queueEvent(40, crate.id, 9, 1, 0);
        game.queueEvent(20, crate.id, 9, 2, 0);
        game.queueEvent(40, crate.id, 9, 3, 0);
        Game.frames(1, 20);
        assertEquals(2, crate.angle);
        Game.frames(1, 20);
        assertEquals(3, crate.angle);
        // An event with id -1 and type 0 removes the object whose id is in its fourth argument.
        game.queueEvent(0, -1, 0, crate.id, 0);
        Game.frames(1, 20);
        assertFalse(game.objects.contains(crate));
    }

    @Test
    public void theReadersTakeTheGeneratedDataWhole() {
        // frameStarts holds at least one more entry than the 453 counted here.
        assertTrue(GameEngine.frameStarts.length - 1 >= 453);
        assertEquals(26, GameEngine.imageNames.length);
        for (int i = 0; i < GameEngine.images.length; i++) {
            assertNotNull(GameEngine.images[i]);
        }
        assertEquals(2, EntityData.loopModes[5]);
        assertTrue(GameEngine.getFontHeight(0) > 5);
        assertTrue(GameEngine.getStringWidth(2, "W") > GameEngine.getStringWidth(0, "i"));
        assertEquals(4, FishingScene.spriteDefs.length);
        for (int i = 0; i < 4; i++) {
            // Each of the four definitions carries its own index as its type, and definition 2,
            // the bounce, targets definition 0.
            assertEquals(i, FishingScene.spriteDefs[i].type);
        }
        assertSame(FishingScene.spriteDefs[0], FishingScene.spriteDefs[2].target);
        EntityData pickUp = Game.find(21).data;
        // Object 21 shares template 0's animations but keeps type id 21.
        assertEquals(game.getTemplate(0).animations, pickUp.animations);
        assertEquals(21, pickUp.typeId);
        assertEquals(3, Game.find(49).points.length);
        assertEquals(5, Game.find(2).path.length);
    }

    /** An 8-bit BMP of one row with the given palette and pixel indices. */
    static BmpImage bmp(int[] palette, int... pixels) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Rows are padded to a multiple of four bytes: 3 pixels give (3 + 3) & ~3 = 4, and 2
        // pixels also give 4.
        int stride = (pixels.length + 3) & ~3;
        // Values are paired with their byte widths. They are the BM signature, file size, reserved
        // word, pixel offset, a 40-byte info header, width, height 1, one plane, 8 bits per pixel,
        // no compression, three zero fields and the palette's colour count.
        int[] header = {0x4D42, 2, 54 + palette.length * 4 + stride, 4, 0, 4, 54 + palette.length * 4, 4, 40, 4,
            pixels.length, 4, 1, 4, 1, 2, 8, 2, 0, 4, 0, 4, 0, 4, 0, 4, palette.length, 4, 0, 4};
        for (int i = 0; i < header.length; i += 2) {
            for (int k = 0; k < header[i + 1]; k++) {
                // ByteArrayOutputStream.write keeps only the low eight bits, so each shift emits
                // the next little-endian byte.
                b.write(header[i] >> (8 * k));
            }
        }
        for (int c : palette) {
            // BMP palette entries are stored as blue, green, red, then a zero byte.
            b.write(new byte[] {(byte) c, (byte) (c >> 8), (byte) (c >> 16), 0});
        }
        for (int i = 0; i < stride; i++) {
            b.write(i < pixels.length ? pixels[i] : 0);
        }
        return BmpImage.decode(new java.io.ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void imagesDrawEveryPaletteIndexSkipOnlyMagentaAndStayInTheClip() throws Exception {
        int[] palette = new int[256];
        palette[130] = 0xFF0000;
        palette[200] = 0xFF00FF;
        BmpImage upper = bmp(palette, 0, 130, 200);
        BmpImage plain = bmp(new int[] {0x000000, 0xFFFFFF}, 0, 1);
        Canvas2 canvas = new Canvas2(8, 2);
        java.util.Arrays.fill(canvas.pixels, 0x00FF00);
        // Over green, the first image draws index 0 as black and 130 as red, while magenta at
        // index 200 leaves green. The second image on row 1 draws black and white.
        canvas.drawImage(upper, 0, 0, 3, 1, 0, 0, false, false, null);
        canvas.drawImage(plain, 0, 0, 2, 1, 0, 1, false, false, null);
        assertArrayEquals(new int[] {0, 0xFF0000, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00,
            0, 0xFFFFFF, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00}, canvas.pixels);
        int[] before = (int[]) canvas.pixels.clone();
        canvas.setClipRect(0, 0, 4, 2);
        // At x = 6 the image lies wholly outside a clip that ends at x = 4, so no pixel changes.
        canvas.drawImage(upper, 0, 0, 3, 1, 6, 0, false, false, null);
        assertArrayEquals(before, canvas.pixels);
    }

    static SpriteLayer marker(int mode) throws Exception {
        // Writes one sprite layer definition in the order load reads it. Only the mode argument
        // varies between callers.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        d.writeInt(3);
        d.writeInt(0);
        d.writeInt(mode);
        d.writeShort(100);
        d.writeInt(0xFF0000);
        d.writeByte(2);
        SpriteLayer layer = new SpriteLayer();
        layer.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())));
        return layer;
    }

    @Test
    public void aSpriteFollowsItsOwnerWithItsOffsetOrStaysWhereItsModePutIt() throws Exception {
        int[] owner = {65536, 65536, 0}, out = new int[3];
        SpriteLayer follower = marker(0), stayer = marker(2);
        RenderContext follows = new RenderContext(), stays = new RenderContext();
        follows.reset();
        stays.reset();
        // The follower starts at (5, 1) with its owner at (1, 1), so it keeps an offset of (4, 0).
        // It reads the owner array again later: after owner x becomes 2, it lands at (6, 1).
        follower.start(follows, new int[] {5 * 65536, 65536, 0}, owner);
        // In mode 2 the layer sits at the third argument, (2, 3), instead of following.
        stayer.start(stays, new int[] {9 * 65536, 0, 0}, new int[] {2 * 65536, 3 * 65536, 0});
        owner[0] = 2 * 65536;
        follower.applyTransform(follows, out);
        assertArrayEquals(new int[] {6 * 65536, 65536, 0}, out);
        stayer.applyTransform(stays, out);
        assertArrayEquals(new int[] {2 * 65536, 3 * 65536, 0}, out);
    }

    @Test
    public void theHuntPatternIsWonOnTheRightKeysAndLostOnAWrongKeyOrTimeout() {
        // Slots 5 and 6 index, in turn, the keys -1 to -5 that must be pressed. huntResult is 0
        // while the hunt is going, 1 when it is won and 2 when it is lost.
        int[] state = FishingScene.newTargetState(500, 1, 1, 0);
        assertEquals(2, state[4]);
        int[] keys = {-1, -2, -3, -4, -5};
        game.frameKeys[0] = keys[state[5]];
        FishingScene.advanceHuntState(20, state);
        assertEquals(0, FishingScene.huntResult(state));
        game.frameKeys[0] = keys[state[6]];
        FishingScene.advanceHuntState(20, state);
        assertEquals(1, FishingScene.huntResult(state));
        state = FishingScene.newHuntState(500, 2, 0);
        // The key after the expected one in the list loses at once.
        game.frameKeys[0] = keys[(state[5] + 1) % 5];
        FishingScene.advanceHuntState(20, state);
        assertEquals(2, FishingScene.huntResult(state));
        state = FishingScene.newHuntState(500, 2, 0);
        game.frameKeys[0] = 0;
        // With no key, 480 of the 500 keeps the hunt going, but 40 more passes the limit and
        // loses.
        FishingScene.advanceHuntState(480, state);
        assertEquals(0, FishingScene.huntResult(state));
        FishingScene.advanceHuntState(40, state);
        assertEquals(2, FishingScene.huntResult(state));
    }

    @Test
    public void theAttackCursorHitsOnTheLitKeyInItsWindowAndMissesOtherwise() {
        // At the start the lit key -4 gives a hit (2) and -3 a miss (1). After moving to 400, -4
        // only misses and no key gives 0. By 700 slot 1 holds -1. At 1000 the result is a miss
        // even with no key pressed.
        int[] cursor = game.newCursorState(300, 2, 10000);
        game.frameKeys[0] = -4;
        assertEquals(2, game.cursorResult(cursor));
        game.frameKeys[0] = -3;
        assertEquals(1, game.cursorResult(cursor));
        game.moveCursor(400, cursor);
        game.frameKeys[0] = -4;
        assertEquals(1, game.cursorResult(cursor));
        game.frameKeys[0] = 0;
        assertEquals(0, game.cursorResult(cursor));
        game.moveCursor(700, cursor);
        assertEquals(-1, cursor[1]);
        game.moveCursor(1000, cursor);
        assertEquals(1, game.cursorResult(cursor));
    }

    @Test
    public void textWrapsAtSpacesAtNewlinesAndInsideAWordTooLong() {
        // A width of "one two" plus one pixel fits those two words only, so three and four take
        // lines of their own.
        Vector lines = GameEngine.wrapText("one two three four", 0, GameEngine.getStringWidth(0, "one two") + 1);
        assertEquals(3, lines.size());
        assertEquals("one two", lines.elementAt(0));
        assertEquals("three", lines.elementAt(1));
        lines = GameEngine.wrapText("a\nb c", 0, 100);
        assertEquals(2, lines.size());
        assertEquals("b c", lines.elementAt(1));
        // A word wider than the limit is split over at least three lines, and no character is
        // lost.
        lines = GameEngine.wrapText("abcdefghij", 0, GameEngine.getStringWidth(0, "abcd"));
        assertEquals("abcdefghij", "" + lines.elementAt(0) + lines.elementAt(1) + lines.elementAt(2));
        assertTrue(lines.size() >= 3);
    }

    @Test
    public void theTimerPoolStartsRepeatsAndStopsAndIgnoresStartsWhileDisabled() {
        // TimerPool.instance is shared, so the enabled setting made here carries over to later
        // tests.
        TimerPool pool = TimerPool.instance;
        pool.enabled = true;
        pool.start(1, 2, 50);
        assertTrue(pool.isActive(1));
        // Starting with a count of 2 leaves 1 remaining. Moving startTimes back by one interval
        // plus one lets each update count a repeat: 1 goes to 0 while the timer stays active, then
        // the next update stops it.
        assertEquals(1, pool.remaining[1]);
        pool.startTimes[1] -= pool.intervals[1] + 1;
        pool.update();
        assertEquals(0, pool.remaining[1]);
        assertTrue(pool.isActive(1));
        pool.startTimes[1] -= pool.intervals[1] + 1;
        pool.update();
        assertFalse(pool.isActive(1));
        pool.start(1, 5, 50);
        pool.stop(1);
        assertFalse(pool.isActive(1));
        pool.enabled = false;
        pool.start(1, 5, 50);
        assertFalse(pool.isActive(1));
    }

    @Test
    public void softKeysPushAndPopWithTheScreens() {
        // Each push sets both labels from indices, with -1 meaning none; here 3 reads Exit and 4
        // reads OK. Each pop restores the previous pair, and popping the last pair leaves none.
        game.pushScreen(-1, 4);
        game.pushScreen(3, -1);
        assertEquals("Exit", game.softKeyLabels[0]);
        assertNull(game.softKeyLabels[1]);
        game.popScreen();
        assertNull(game.softKeyLabels[0]);
        assertEquals("OK", game.softKeyLabels[1]);
        game.popScreen();
        assertEquals("Sound off", game.softKeyLabels[0]);
        assertEquals("Exit", game.softKeyLabels[1]);
        game.popScreen();
        assertNull(game.softKeyLabels[0]);
    }
}
