/*
 * Runs two tests in name order against the running MIDlet. The first starts the game and checks
 * the loaded level, the timer names, the image loading and that frames keep advancing, then
 * samples the player's pixel. The second checks that pausing stops frames, starting again resumes
 * them, and destroying marks the game finished with no further frames.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet as MicroEmulator runs it: start, then pause, resume and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startLoadsLevelAndDrawsEveryFrame() throws Exception {
        FishingScene game = Game.start();
        assertSame(game, StarWars.game);
        assertEquals(3, game.phase);
        assertNotNull(game.player);
        assertEquals(176, game.currentLayer.width);
        assertEquals(208, game.currentLayer.height);
        assertEquals("music", TimerPool.instance.names[1]);
        assertTrue(GameEngine.imagesLoaded);
        int frames = GameEngine.frameCount;
        Thread.sleep(300);
        assertTrue(GameEngine.frameCount > frames);
        // the player stands in the middle of its tile and is drawn in its colour, read between frames
        Game.pause();
        int x = FishingScene.screenX(game.player.pos) - game.originX;
        int y = FishingScene.screenY(game.player.pos) - game.originY - 6;
        // The index y * 176 + x relies on the layer width of 176 asserted above.
        assertEquals(0x3060FF, game.currentLayer.pixels[y * 176 + x]);
        game.resumeGame();
    }

    @Test
    public void b_pauseResumeAndExit() throws Exception {
        FishingScene game = Game.start();
        StarWars midlet = (StarWars) GameEngine.midlet;
        midlet.pauseApp();
        // This sleep lets any frame already under way finish, so the count taken next should stay
        // unchanged across the following sleep.
        Thread.sleep(400);
        int frames = GameEngine.frameCount;
        Thread.sleep(400);
        assertEquals(frames, GameEngine.frameCount);
        midlet.startApp();
        Thread.sleep(400);
        assertTrue(GameEngine.frameCount > frames);
        midlet.destroyApp(true);
        // After destroy, waiting first keeps a last in-flight frame from failing the
        // unchanged-count check.
        Thread.sleep(400);
        frames = GameEngine.frameCount;
        Thread.sleep(300);
        assertTrue(game.finished);
        assertEquals(frames, GameEngine.frameCount);
    }
}
