/*
 * Drives level 0 through the game's key handlers and the Game helpers, then checks positions,
 * states, hit points, flags, events and sprites. Before each test, level() stores the game from
 * Game.held() and its player in fields. Most tests advance time with Game.frames. The lever test
 * replaces both fields with Game.running() and moves by holding keys and waiting on conditions
 * instead.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Walking, events, damage and effects in level 0, on keys the test presses. */
public class LevelTest {
    FishingScene game;
    MapObject player;

    @Before
    public void level() throws Exception {
        game = Game.held();
        player = game.player;
    }

    @Test
    public void directionKeysWalkAtTheTypesSpeedAndTheCameraFollows() {
        // Positions are fixed point at 65536 to a tile. RulesTest shows 3 * 65536 projecting to 48
        // pixels at sixteen pixels a tile.
        int x = player.pos[0];
        game.keyPressed(-4);
        Game.frames(50, 20);
        assertEquals(3, player.currentState());
        assertEquals(0, player.angle);
        // Three tiles to the right, within an eighth of a tile either way.
        assertEquals(x + 3 * 65536, player.pos[0], 65536 / 8);
        // The camera origin moved right with the player.
        assertTrue(game.originX > 0);
        game.keyReleased(-4);
        Game.frames(2, 20);
        assertEquals(1, player.currentState());
        game.keyPressed(-2);
        Game.frames(10, 20);
        game.keyReleased(-2);
        // Pressing -2 turns the player to this angle, the one that RulesTest's setFromAngle turns
        // into the unit vector along +y.
        assertEquals(102944, player.angle);
    }

    @Test
    public void wallsAndSolidObjectsStopThePlayer() {
        Game.put(player, 10, 5);
        game.keyPressed(-4);
        Game.frames(100, 20);
        // Walking right from tile (10, 5), the player stops in tile 11, and its centre plus radius
        // does not cross x = 12 tiles.
        assertEquals(11, Game.tileX(player));
        assertTrue(player.pos[0] + player.data.radius <= 12 * 65536);
        // From (5, 3), with the key still held, the player stops in column 6 and stays on row 3.
        // Its circle does not pass x = 7 tiles.
        Game.put(player, 5, 3);
        Game.frames(100, 20);
        assertEquals(3, Game.tileY(player));
        assertTrue(player.pos[0] + player.data.radius <= 7 * 65536);
        assertEquals(6, Game.tileX(player));
    }

    @Test
    public void thePlayerSlidesAlongAnObjectItMeetsAtASlant() {
        MapObject dummy = Game.find(54);
        Game.put(dummy, 6, 5);
        Game.put(player, 4, 5, 0, -9);
        game.keyPressed(-4);
        Game.frames(100, 20);
        // The player ends past the dummy on x and above its top edge on y, so it went round the
        // dummy rather than halting against it.
        assertTrue(player.pos[0] > dummy.pos[0]);
        assertTrue(player.pos[1] < dummy.pos[1] - dummy.data.radius);
    }

    @Test
    public void theThirdLeverKnocksTheDummyOntoTheFloorAndOpensTheDoorLongEnoughToWalkIntoTheEastRoom() throws Exception {
        game = Game.running();
        player = game.player;
        MapObject door = Game.find(42);
        MapObject dummy = Game.find(54);
        Game.hold(-3, 1400);
        Game.hold(-2, 500);
        Game.hold(-5, 150);
        // controlMode is still 0 right after the key sequence. It must reach 2 within the
        // waitUntil limit.
        assertEquals(0, player.controlMode);
        Game.waitUntil(8000, () -> 2 == player.controlMode);
        assertEquals(1000, door.counter);
        assertTrue(door.hasFlag(2));
        assertEquals(24, dummy.hp);
        assertTrue(dummy.pos[0] > 8 * 65536);
        assertFalse(game.isSolidAt(dummy.pos[0], dummy.pos[1]));
        Game.hold(-4, 3600);
        Game.hold(-2, 200);
        Game.hold(-4, 1500);
        // The walk ends east of column 13, and object 53 has burst three times on the way.
        assertTrue(Game.tileX(player) > 13);
        assertEquals(3, Game.find(53).burstCount);
        Game.pause();
        // and the trigger table closes it later
        boolean closes = false;
        // Each event is an int array. One whose slot 1 holds the door's id and whose slots 2 and 3
        // both hold 1 counts as closing the door.
        for (int i = 0; i < game.events.size(); i++) {
            int[] event = (int[]) game.events.elementAt(i);
            closes |= door.id == event[1] && 1 == event[2] && 1 == event[3];
        }
        assertTrue(closes);
    }

    @Test
    public void damageHurtsBlinksAndKillsThenTheObjectIsRemoved() {
        MapObject dummy = Game.find(54);
        dummy.changeHp(-5, true);
        // A 5-point hit leaves 25, so the dummy starts at 30.
        assertEquals(25, dummy.hp);
        assertEquals(8, dummy.currentState());
        Game.frames(20, 20);
        // This 30-point hit takes the dummy below zero: flag 8 is set, the state is 5 and
        // behaviour 1 is dropped. It is still listed 35 frames later, while blinking at period
        // 100, and gone 30 frames after that.
        dummy.changeHp(-30, true);
        assertTrue(dummy.hasFlag(8));
        assertEquals(5, dummy.currentState());
        assertFalse(dummy.hasBehavior(1));
        Game.frames(35, 20);
        assertEquals(100, dummy.blinkPeriod);
        assertTrue(game.objects.contains(dummy));
        Game.frames(30, 20);
        assertFalse(game.objects.contains(dummy));
    }

    @Test
    public void thePlayersDeathRestartsTheLevel() {
        Game.put(player, 8, 8);
        player.changeHp(-100, true);
        assertTrue(player.hasFlag(8));
        Game.frames(100, 20);
        // After the fatal hit, game.player is a new object with 40 hp in column 5, although the
        // player died at (8, 8).
        assertNotSame(player, game.player);
        assertEquals(40, game.player.hp);
        assertEquals(5, Game.tileX(game.player));
    }

    @Test
    public void spritesPlayTheirDefinitionsAndAreFreedWhenDone() {
        // 20 * 65536 / 16 is 20 pixels at sixteen pixels a tile, so the point sits 20 pixels up
        // the y axis from the player.
        int[] at = {player.pos[0], player.pos[1] - 20 * 65536 / 16, 0};
        int marker = FishingScene.allocateSprite(3, at, null);
        Game.frames(1, 20);
        // Projected coordinates minus the camera origin index the 176-pixel-wide layer.
        int x = FishingScene.screenX(at) - game.originX;
        int y = FishingScene.screenY(at) - game.originY;
        assertEquals(0xFF4040, game.currentLayer.pixels[y * 176 + x]);
        Game.frames(80, 20);
        // Once the sprite has finished, getSprite returns null for its handle.
        assertNull(FishingScene.getSprite(marker));
        // the emitter starts sparks, the transform bounces its child up
        int emitter = FishingScene.allocateSprite(1, at, null);
        int bounce = FishingScene.allocateSprite(2, at, null);
        Game.frames(10, 20);
        assertTrue(Game.playing(0) >= 2);
        // The bounced child's third offset, the z that lifts the image, is above zero.
        assertTrue(FishingScene.getSprite(bounce).offsets[2] > 0);
        assertNotNull(FishingScene.getSprite(emitter));
    }

    @Test
    public void anActiveHazardKeepsItsEffectOnItselfAndHurtsOncePerActivation() {
        MapObject hazard = Game.find(40);
        Game.put(player, 8, 11);
        int hp = player.hp;
        Game.frames(80, 20);
        // After 80 frames the hazard's effectHandle resolves to a sprite whose source is the
        // hazard, and the player has lost exactly 5 hp. Twenty frames later, the same sprite is
        // still behind the handle and no second 5 hp is taken.
        assertEquals(10, hazard.currentState());
        RenderContext effect = FishingScene.getSprite(hazard.effectHandle);
        assertSame(hazard, effect.source);
        assertEquals(hp - 5, player.hp);
        Game.frames(20, 20);
        assertSame(effect, FishingScene.getSprite(hazard.effectHandle));
        assertEquals(hp - 5, player.hp);
    }
}
