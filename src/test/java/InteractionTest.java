/*
 * Uses every object in level 0 that the player can use, by placing or walking the player and
 * pressing key codes -1 to -5. Most tests step frames by hand on the held level. The hunt tests
 * instead resume the MIDlet's loop with Game.running and hold keys for real milliseconds. Many
 * steps wait for player.link, which holds the object in use, to clear.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Every object the player can use in level 0, walked to and used with the keys it asks for. */
public class InteractionTest {
    FishingScene game;
    MapObject player;

    @Before
    public void level() throws Exception {
        game = Game.held();
        player = game.player;
    }

    /** Walks with a direction key until the player stops. */
    void walk(int key, int ms) {
        // The key is held for ms / 20 frames (1000 ms gives 50); the extra frame after the release
        // lets the release be read.
        game.keyPressed(key);
        Game.frames(ms / 20, 20);
        game.keyReleased(key);
        Game.frames(1, 20);
    }

    int framesUntil(int maxFrames, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Checks done before each frame and returns how many frames were stepped, 0 if it already
        // held. fail throws, so the final return only satisfies the compiler.
        for (int i = 0; i < maxFrames; i++) {
            if (done.call()) {
                return i;
            }
            Game.frames(1, 20);
        }
        fail("never happened");
        return -1;
    }

    @Test
    public void aDispenserCountsAUseQueuesItsMessageAndPlaysItsEffect() {
        MapObject lever = Game.find(44, 0);
        MapObject hunt = Game.find(45);
        // The player starts at (3, 2) and walks 50 frames with -3 to reach the lever before using
        // it with -5.
        Game.put(player, 3, 2);
        walk(-3, 1000);
        int objects = game.objects.size();
        Game.press(-5);
        Game.frames(2, 20);
        assertEquals(1, lever.aux);
        // The use adds exactly one object at the end of objects, of type 51, and it is removed
        // within 40 frames.
        assertEquals(objects + 1, game.objects.size());
        MapObject flash = (MapObject) game.objects.lastElement();
        assertEquals(51, flash.data.typeId);
        assertTrue(lever.time > 0);
        // scene message 17 went through the trigger table: the hunt is awake
        assertTrue(hunt.hasFlag(1024));
        Game.frames(40, 20);
        assertFalse(game.objects.contains(flash));
    }

    @Test
    public void theRideCarriesThePlayerAlongItsPathAndTheHopLeavesTheGround() throws Exception {
        final MapObject ride = Game.find(9);
        // A clone is taken because comparing later against the live array would pass even if its
        // contents had moved.
        int[] start = (int[]) ride.path[0].clone();
        // The offset is in pixels of 4096 units, so -12 places the player 12 pixels above the tile
        // centre.
        Game.put(player, 3, 14, 0, -12);
        Game.press(-5);
        Game.frames(5, 20);
        assertSame(player, ride.link);
        assertEquals(14, player.currentState());
        framesUntil(200, () -> null == player.link);
        assertEquals(9, Game.tileX(player));
        assertEquals(1, player.currentState());
        // the ride's own path is not moved by where the player got on
        assertArrayEquals(start, ride.path[0]);

        MapObject hop = Game.find(10);
        Game.put(player, 3, 17);
        // The first press starts the use and the second, 10 frames later, lifts pos[2] above 0;
        // the ride ends at tile (9, 20) back on the ground.
        Game.press(-5);
        Game.frames(10, 20);
        Game.press(-5);
        Game.frames(10, 20);
        assertTrue(player.pos[2] > 0);
        framesUntil(400, () -> null == player.link);
        assertEquals(0, player.pos[2]);
        assertEquals(9, Game.tileX(player));
        assertEquals(20, Game.tileY(player));
    }

    void wakeHunt(MapObject lever) {
        // Posts scene message 17 directly, with the lever as argument, instead of walking to the
        // lever.
        game.postEvent(-1, 17, lever.id, 1);
        Game.frames(2, 20);
    }

    /**
     * Turns the key indices 0 to 4 stored in a hunt pattern into key codes.
     */
    static final int[] KEYS = {-1, -2, -3, -4, -5};

    /** Walks from the start to the top lever with the keys while the loop runs, and uses it. */
    int[] huntAtTheLever() throws Exception {
        // Holds -1 for 1 s and -3 for 1.5 s in real time so the running loop walks the player to
        // the lever; -5 then uses it.
        game = Game.running();
        player = game.player;
        Game.hold(-1, 1000);
        Game.hold(-3, 1500);
        Game.hold(-5, 150);
        assertSame(Game.find(45), player.link);
        assertNotNull(MapObject.minigameState);
        return MapObject.minigameState;
    }

    @Test
    public void aWonHuntPatternKillsTheTargetWhenItReachesThePlayerAtTheLever() throws Exception {
        int[] pattern = huntAtTheLever();
        MapObject hunt = Game.find(45);
        // The number of keys is read from pattern[4] and their indices from pattern[5] onwards;
        // entering them all must give result 1.
        for (int i = 0; i < pattern[4]; i++) {
            Game.hold(KEYS[pattern[5 + i]], 50);
        }
        assertEquals(1, FishingScene.huntResult(pattern));
        Game.waitUntil(5000, () -> hunt.hasFlag(8));
        assertEquals(17, player.currentState());
        assertEquals(40, player.hp);
    }

    @Test
    public void aLostHuntPatternHurtsThePlayerAtTheLeverAndTheTargetStillGoes() throws Exception {
        int[] pattern = huntAtTheLever();
        MapObject hunt = Game.find(45);
        // (pattern[5] + 1) % 5 always differs from the first index (4 becomes 0), so the hunt
        // result is 2 and the player drops from 40 to 30.
        Game.hold(KEYS[(pattern[5] + 1) % 5], 50);
        assertEquals(2, FishingScene.huntResult(pattern));
        Game.waitUntil(5000, () -> hunt.hasFlag(8));
        assertEquals(30, player.hp);
        Game.waitUntil(1000, () -> null == player.link);
    }

    @Test
    public void theLitKeyHitsInTheAttackAndCountsIt() throws Exception {
        MapObject target = Game.find(46);
        wakeHunt(Game.find(44, 1));
        assertSame(target, player.link);
        assertEquals(17, player.currentState());
        // Key -4 must finish the target and count 1 in stats[2], and the link clears within 5
        // frames.
        Game.press(-4);
        framesUntil(50, () -> target.hasFlag(8));
        assertEquals(1, game.stats[2]);
        framesUntil(5, () -> null == player.link);
    }

    @Test
    public void aWrongKeyMissesTheAttackHurtsThePlayerAndEndsIt() throws Exception {
        MapObject target = Game.find(46);
        wakeHunt(Game.find(44, 1));
        int hp = player.hp;
        // Key -3 ends the attack within 5 frames, removes the target and costs 8 hit points
        // without counting.
        Game.press(-3);
        framesUntil(5, () -> null == player.link);
        assertFalse(game.objects.contains(target));
        assertEquals(hp - 8, player.hp);
        assertEquals(0, game.stats[2]);
    }

    @Test
    public void theJumpPadThrowsThePlayerInAnArcAndIsUsedUp() throws Exception {
        MapObject pad = Game.find(47);
        // The start is 6 pixels right of the tile centre. The landing must be 2.5 tiles (163840)
        // further on, within a quarter tile, and the pad then has flag 256 and ignores a second
        // press.
        Game.put(player, 11, 15, 6, 0);
        int x = player.pos[0];
        Game.press(-5);
        Game.frames(10, 20);
        assertTrue(player.pos[2] > 0);
        framesUntil(100, () -> null == player.link);
        assertEquals(0, player.pos[2]);
        assertEquals(x + 5 * 65536 / 2, player.pos[0], 65536 / 4);
        assertTrue(pad.hasFlag(256));
        Game.press(-5);
        assertNull(player.link);
    }

    @Test
    public void theRitualWalksToItsPointFiresAtItsFocusAndReturns() throws Exception {
        MapObject altar = Game.find(48);
        MapObject dummy = Game.find(54);
        Game.put(player, 3, 10, 12, 0);
        int y = dummy.pos[1];
        // The press sets ritualFocus and the link at once. Each wait runs from where the last one
        // ended: reach tile (2, 9), reach state 24, hurt the dummy, then end back on column 3.
        Game.press(-5);
        assertSame(dummy, game.ritualFocus);
        assertSame(altar, player.link);
        framesUntil(200, () -> 2 == Game.tileX(player) && 9 == Game.tileY(player));
        framesUntil(200, () -> 24 == player.currentState());
        framesUntil(200, () -> dummy.hp < 30);
        framesUntil(300, () -> null == player.link);
        assertEquals(3, Game.tileX(player));
        assertTrue(player.hasBehavior(2));
        assertTrue(dummy.pos[1] < y);
        assertEquals(40, player.hp);
    }

    /**
     * Presses -5 on every frame of step 2 whose cursor is outside the strike window and releases
     * it after the frame. The duel stops after 2000 frames, when the link clears or when flag 8 is
     * set.
     */
    void duel(boolean guard) throws Exception {
        MapObject duelist = Game.find(43);
        Game.put(player, 13, 19);
        Game.press(-5);
        assertSame(duelist, player.link);
        framesUntil(200, () -> 2 == player.step);
        assertEquals(13, Game.tileX(player));
        for (int i = 0; i < 2000 && null != player.link && !player.hasFlag(8); i++) {
            if (guard && 2 == player.step && !player.isCursorInStrikeWindow()) {
                game.keyPressed(-5);
            }
            Game.frames(1, 20);
            game.keyReleased(-5);
        }
    }

    @Test
    public void aGuardedDuelRunsItsPassesDownAndIsWon() throws Exception {
        int hp = player.hp;
        duel(true);
        assertNull(player.link);
        assertEquals(hp, player.hp);
        assertTrue(Game.find(43).hasFlag(256));
        Game.frames(2, 20);
        assertTrue(Game.playing(1) > 0);
    }

    @Test
    public void unguardedStrikesHurtAndTwoThrowThePlayerBack() throws Exception {
        int hp = player.hp;
        MapObject duelist = Game.find(43);
        Game.put(player, 13, 19);
        Game.press(-5);
        framesUntil(200, () -> 2 == player.step);
        // Going from step 2 to step 6 with no key pressed costs 16 hit points, 8 per strike, and
        // leaves the player in state 30.
        framesUntil(400, () -> 6 == player.step);
        assertEquals(hp - 16, player.hp);
        assertEquals(30, player.currentState());
    }

    @Test
    public void enteringThePitCostsHitPointsSinksThePlayerAndFadesToItsPath() throws Exception {
        Game.put(player, 18, 15);
        int hp = player.hp;
        // The 10 hit points are taken by the press itself, before any frame; the player then sinks
        // below z = 0 and ends at (22, 20) with pendingTransition 2.
        Game.press(-5);
        assertEquals(hp - 10, player.hp);
        Game.frames(20, 20);
        assertTrue(player.pos[2] < 0);
        framesUntil(200, () -> null == player.link);
        assertEquals(2, game.pendingTransition);
        assertEquals(22, Game.tileX(player));
        assertEquals(20, Game.tileY(player));
    }

    @Test
    public void theRopeIsGrabbedWithUpAndLetGoWithDownOnTheForwardSwing() throws Exception {
        MapObject rope = Game.find(76);
        Game.put(player, 20, 17);
        // Up grabs the rope within 3 frames, and down on a forward swing, while pos[2] is above 0,
        // drops the player at (25, 18).
        Game.press(-1);
        Game.frames(3, 20);
        assertSame(player, rope.link);
        framesUntil(200, () -> rope.isSwingForward());
        assertTrue(player.pos[2] > 0);
        Game.press(-2);
        framesUntil(10, () -> null == player.link);
        assertEquals(25, Game.tileX(player));
        assertEquals(18, Game.tileY(player));
    }

    @Test
    public void pickUpsCountStartTheTimerAndShowTheirHintOnce() {
        MapObject walker = Game.find(2);
        Game.put(player, 9, 2);
        // The pick-up at (9, 2) counts in stats[0] after one frame, and the one at (10, 2) leaves
        // canActNow true. The walker then reaches state 4 within 10 frames.
        Game.frames(1, 20);
        assertEquals(1, game.stats[0]);
        Game.put(player, 10, 2);
        Game.frames(1, 20);
        assertTrue(game.canActNow());
        Game.frames(10, 20);
        assertEquals(4, walker.currentState());
        Game.put(player, 9, 3);
        Game.frames(200, 20);
        assertTrue(game.canActNow());
        // Only the pick-up at (10, 3) opens a message box, and stats[9] counts it once.
        Game.put(player, 10, 3);
        Game.frames(1, 20);
        assertTrue(game.isMessageBoxOpen());
        assertEquals(1, game.stats[9]);
    }
}
