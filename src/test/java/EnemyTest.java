/*
 * Checks enemies, shots, the door and the trap in level 0 by stepping the game by hand rather than
 * letting its loop run. Before each test Game.held restarts the level with the loop paused, keys
 * cleared and stats zeroed. Objects are moved with Game.put and time is advanced with Game.frames
 * at 20 ms a frame. Shots are found in game.slots by a lastHitBy value equal to their owner's id.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Enemies, shots, doors, traps and hazards in level 0. */
public class EnemyTest {
    FishingScene game;
    MapObject player;

    /**
     * The player is read again after every restart, because selectItem can replace the player
     * object, as the second trap test shows.
     */
    @Before
    public void level() throws Exception {
        game = Game.held();
        player = game.player;
    }

    /**
     * Steps single 20 ms frames, at most 200 of them (4 s of game time), and returns the first
     * matching slot, or null if none appears. An old shot of the same owner still in a slot is
     * returned at once, which is why the turret test waits for the slots to empty before calling
     * this again.
     */
    MapObject nextShotOf(MapObject owner) {
        for (int i = 0; i < 200; i++) {
            Game.frames(1, 20);
            MapObject shot = shotOf(owner);
            if (null != shot) {
                return shot;
            }
        }
        return null;
    }

    /**
     * Scans game.slots in order and skips empty entries; the lowest index whose lastHitBy equals
     * owner.id wins.
     */
    MapObject shotOf(MapObject owner) {
        for (int i = 0; i < game.slots.length; i++) {
            if (null != game.slots[i] && owner.id == game.slots[i].lastHitBy) {
                return game.slots[i];
            }
        }
        return null;
    }

    @Test
    public void theCoverEnemyWalksRunsToAFreeCoverPointAndShootsWhenItSeesThePlayer() {
        MapObject enemy = Game.find(52);
        MapObject cover = Game.find(49);
        // The player goes to tile (15, 4), and 60 frames (1.2 s) give the enemy time to reach
        // column 19 and claim a point.
        Game.put(player, 15, 4);
        Game.frames(60, 20);
        assertEquals(19, Game.tileX(enemy));
        assertNotNull(enemy.claimedPoint);
        assertEquals(1, enemy.claimedPoint[3] & 1);
        // The claimed point must be the very array held in cover.points, compared with ==; an
        // equal copy would not count.
        boolean isCoverPoint = false;
        for (int i = 0; i < cover.points.length; i++) {
            isCoverPoint |= cover.points[i] == enemy.claimedPoint;
        }
        assertTrue(isCoverPoint);
        int shots = 0;
        // Stops as soon as stats[3] leaves zero, within 300 frames; the next assert then needs
        // exactly one, so two shots counted in the same frame would fail.
        for (int i = 0; i < 300 && 0 == shots; i++) {
            Game.frames(1, 20);
            shots = game.stats[3];
        }
        assertEquals(1, shots);
        assertTrue(game.hasLineOfSight(enemy));
        assertNotNull(shotOf(enemy));
    }

    @Test
    public void theEnemyDoesNotShootThroughAWall() {
        MapObject enemy = Game.find(52);
        Game.put(player, 11, 3);
        Game.put(enemy, 14, 3);
        // With no path the enemy stays at tile 14, the wall stays between it and the player for
        // all 200 frames, and stats[3] must stay 0.
        enemy.path = null;
        Game.frames(200, 20);
        assertFalse(game.hasLineOfSight(enemy));
        assertEquals(0, game.stats[3]);
    }

    @Test
    public void aShotHitsTheFirstObjectInItsWayButNotItsOwnerAndWallsStopIt() {
        MapObject crate = Game.find(30);
        MapObject dummy = Game.find(54);
        Game.put(dummy, 6, 3);
        Game.put(player, 4, 3);
        // Coordinates are 16.16 fixed point, 65536 to a tile, so the third value, 32768, is half a
        // tile.
        int[] from = {player.pos[0], player.pos[1], 32768};
        game.fireShot(2, from, 0, 8 * 65536, 8 * 65536, player.id, -1, 0, 7, 0, 0);
        Game.frames(30, 20);
        // The dummy at tile 6 is hit first, drops to 23 and is pushed (still moving or already
        // past its tile centre), while the crate keeps 10 and the owner keeps 40.
        assertEquals(23, dummy.hp);
        assertEquals(10, crate.hp);
        assertTrue(dummy.velocity[0] != 0 || dummy.pos[0] > 6 * 65536 + 32768);
        assertEquals(40, player.hp);
        // This shot starts on a tile corner, must be gone from objects after 30 frames and must
        // have stopped short of x = 12 tiles.
        MapObject shot = game.fireShot(2, new int[] {10 * 65536, 4 * 65536, 0}, 0, 8 * 65536, 8 * 65536, player.id, -1, 0, 7, 0, 0);
        Game.frames(30, 20);
        assertFalse(game.objects.contains(shot));
        assertTrue(shot.pos[0] < 12 * 65536);
    }

    @Test
    public void shotsCanKillThePlayer() {
        MapObject puller = Game.find(55);
        Game.put(player, 8, 4);
        // Seven rounds of event 3 from the puller naming the player, each followed by 20 frames
        // (0.4 s), must leave flag 8 set on the player.
        for (int i = 0; i < 7; i++) {
            game.postEvent(puller.id, 3, player.id, 0);
            Game.frames(20, 20);
        }
        assertTrue(player.hasFlag(8));
    }

    @Test
    public void theTurretFiresBurstsAtTheVisibleCoverPointNearestThePlayerOrStraightAhead() {
        MapObject turret = Game.find(53);
        MapObject cover = Game.find(49);
        Game.put(player, 20, 9);
        MapObject shot = nextShotOf(turret);
        assertSame(cover, turret.target);
        assertTrue(0 != turret.visiblePoints);
        assertNotNull(shot);
        // chooseShotTarget is asked again for the aim point. The shot's angle must match the
        // normalized angle from the turret to that point within 8000.
        int[] aim = turret.chooseShotTarget();
        assertEquals(GameEngine.normalizeAngle(GameEngine.vectorAngle(new int[] {aim[0] - turret.pos[0], aim[1] - turret.pos[1]})), shot.angle, 8000);
        // After flag 16 is set and the turret is turned, the loop waits until none of its shots is
        // left, so the shot taken next is new and must fly at 205888 within 8000.
        turret.flags |= 16;
        turret.setAngle(205888);
        while (null != shotOf(turret)) {
            Game.frames(1, 20);
        }
        assertEquals(205888, nextShotOf(turret).angle, 8000);
    }

    @Test
    public void thePatrolWalksItsLoopPausesAtItsStopAndWaitsForWhatBlocksIt() {
        MapObject walker = Game.find(2);
        // Waits at most 300 frames for the stop, which must be at column 22. The walk resumes
        // within 30 frames, and 400 more bring the walker to row 1, in the first half of its path.
        for (int i = 0; i < 300 && !walker.pathStopped; i++) {
            Game.frames(1, 20);
        }
        assertTrue(walker.pathStopped);
        assertEquals(22, Game.tileX(walker));
        Game.frames(30, 20);
        assertFalse(walker.pathStopped);
        Game.frames(400, 20);
        assertEquals(1, Game.tileY(walker));
        assertTrue(walker.pathPos < walker.pathLength / 2);
        // A player one tile further along row 1 must hold the walker within half a tile (32768)
        // for 50 frames.
        Game.put(player, Game.tileX(walker) + 1, 1);
        int x = walker.pos[0];
        Game.frames(50, 20);
        assertEquals(x, walker.pos[0], 65536 / 2);
    }

    @Test
    public void aPullFiresTheObjectsAttackAtTheActorItNames() {
        MapObject dummy = Game.find(54);
        MapObject puller = Game.find(55);
        game.postEvent(puller.id, 3, dummy.id, 1);
        // The state is already 7 before any frame runs, so postEvent acts at once.
        assertEquals(7, dummy.currentState());
        Game.frames(100, 20);
        assertEquals(24, dummy.hp);
        assertTrue(GameEngine.approxDistance(dummy.pos, player.pos) > 6 * 65536);
    }

    @Test
    public void theDoorSlidesOverASecondButWillNotCloseOnAnObject() {
        MapObject door = Game.find(42);
        game.postEvent(door.id, 1, 0, 0);
        // After 1 ms plus 50 × 20 ms the counter is near 500 (give or take 30); 55 more frames
        // take it to its end value of 1000.
        Game.frames(1, 1);
        Game.frames(50, 20);
        assertEquals(500, door.counter, 30);
        Game.frames(55, 20);
        assertEquals(1000, door.counter);
        // A player standing at (12, 6) keeps the counter at 1000 for 60 frames after the close
        // event (arg 1). Once the player moves to (10, 6), 111 frames bring the counter to 0.
        Game.put(player, 12, 6);
        game.postEvent(door.id, 1, 1, 0);
        Game.frames(60, 20);
        assertEquals(1000, door.counter);
        Game.put(player, 10, 6);
        Game.frames(1, 1);
        Game.frames(110, 20);
        assertEquals(0, door.counter);
        // A probe circle of radius 4096 at the centre of tile (12, 6) must return the door; the
        // ternary only turns that check into assertSame.
        assertSame(game, game.probeCircle(12 * 65536 + 32768, 6 * 65536 + 32768, 4096, false, true, player, -1, 4) == door ? game : null);
    }

    @Test
    public void theTrapSpringsAfterItsDelayAndHurtsOnlyWhoIsStillInside() {
        MapObject trap = Game.find(41);
        Game.put(player, 11, 9);
        // Nothing happens for 30 frames (0.6 s); within 10 more the player drops from 40 to 32 and
        // enters state 8. After 50 frames more the trap's aiStep is -1, and it no longer hurts a
        // player at (10, 9).
        Game.frames(30, 20);
        assertEquals(40, player.hp);
        Game.frames(10, 20);
        assertEquals(32, player.hp);
        assertEquals(8, player.currentState());
        Game.frames(50, 20);
        assertEquals(-1, trap.aiStep);
        Game.put(player, 10, 9);
        Game.frames(50, 20);
        assertEquals(32, player.hp);
    }

    @Test
    public void theTrapSpringsAtOnceWhenThePlayerComesCloseButMissesWhoLeft() throws Exception {
        MapObject trap = Game.find(41);
        Game.put(player, 10, 9);
        Game.frames(3, 20);
        // After 3 frames the expected hit points depend on whether aiStep has reached 2 yet;
        // within 5 more frames the hit must have landed.
        assertEquals(2 <= trap.aiStep ? 32 : 40, player.hp);
        Game.frames(5, 20);
        assertEquals(32, player.hp);
        // Restarting the level replaces both objects, so they are looked up again. The player then
        // stands inside for 10 frames, leaves for (8, 5) before the trap springs, and keeps 40.
        game.selectItem(23, new int[] {0});
        player = game.player;
        trap = Game.find(41);
        Game.put(player, 11, 9);
        Game.frames(10, 20);
        Game.put(player, 8, 5);
        Game.frames(60, 20);
        assertEquals(-1, trap.aiStep);
        assertEquals(40, player.hp);
    }
}
