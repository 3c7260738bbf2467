import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Soft keys, the message box, loading, fades and sound in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest {

    /**
     * Polls every 5 ms until frameCount rises by n, so it returns only while the game loop keeps
     * counting frames.
     */
    static void waitFrames(int n) throws InterruptedException {
        int until = GameEngine.frameCount + n;
        while (GameEngine.frameCount < until) {
            Thread.sleep(5);
        }
    }

    static boolean rowHas(Canvas2 canvas, int y, int colour) {
        for (int x = 0; x < canvas.width; x++) {
            if (colour == canvas.pixels[y * canvas.width + x]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_theLeftSoftKeySwitchesSoundOnAndOffAndSaysWhich() throws Exception {
        FishingScene game = Game.held();
        assertEquals("Sound off", game.softKeyLabels[0]);
        assertEquals("Exit", game.softKeyLabels[1]);
        Game.frames(1, 20);
        game.drawSoftKeys(game.currentLayer);
        // 208 is the screen height, so this row lies five pixels into the soft key bar at the
        // bottom.
        int y = 208 - game.menuHeight + 5;
        assertTrue(rowHas(game.currentLayer, y, 0xFFFF00));
        game.resumeGame();
        game.keyPressed(-6);
        game.keyReleased(-6);
        // Each press and release of -6 toggles sound, the label follows, and timer 1 is active
        // only while sound is on.
        assertEquals("Sound on", game.softKeyLabels[0]);
        assertTrue(GameEngine.isSoundOn());
        assertTrue(TimerPool.instance.isActive(1));
        game.keyPressed(-6);
        game.keyReleased(-6);
        assertEquals("Sound off", game.softKeyLabels[0]);
        assertFalse(TimerPool.instance.isActive(1));
    }

    @Test
    public void b_pausingStopsTheSoundAndTheTimersRepeatIt() throws Exception {
        FishingScene game = Game.start();
        game.keyPressed(-6);
        game.keyReleased(-6);
        TimerPool pool = TimerPool.instance;
        // Moving the start back past one interval lets the running loop take one repeat within two
        // frames, so 29 becomes 28.
        assertEquals(29, pool.remaining[1]);
        pool.startTimes[1] -= pool.intervals[1] + 1;
        waitFrames(2);
        assertEquals(28, pool.remaining[1]);
        // Pausing stops timer 1. The resume and the second -6 switch sound back off.
        game.pauseGame();
        Thread.sleep(300);
        assertFalse(pool.isActive(1));
        game.resumeGame();
        game.keyPressed(-6);
        game.keyReleased(-6);
    }

    @Test
    public void c_aMessageBoxShowsWrappedTextBlocksTheGameAndFireClosesIt() throws Exception {
        FishingScene game = Game.held();
        game.showScreen(0, new Object[] {new Integer(18), new Integer(0)});
        // While the box is open the labels read none and OK, walking leaves x unchanged, and pixel
        // (10, 104) shows 0x203060. Pressing -5 closes the box, restores the labels and clears
        // blockCount.
        assertTrue(game.isMessageBoxOpen());
        assertTrue(game.isFadeActive());
        assertTrue(game.isInteractionBlocked());
        assertNull(game.softKeyLabels[0]);
        assertEquals("OK", game.softKeyLabels[1]);
        assertTrue(game.messageLines.size() > 3);
        // The last two lines rejoin into the long word, so it was broken where it did not fit.
        assertEquals("Unbelievablylongwordsarebrokenwheretheydonotfit.", "" + game.messageLines.elementAt(game.messageLines.size() - 2) + game.messageLines.lastElement());
        int x = game.player.pos[0];
        game.keyPressed(-4);
        Game.frames(5, 20);
        game.keyReleased(-4);
        assertEquals(x, game.player.pos[0]);
        assertEquals(0x203060, game.currentLayer.pixels[104 * 176 + 10]);
        Game.press(-5);
        assertFalse(game.isMessageBoxOpen());
        assertEquals("Sound off", game.softKeyLabels[0]);
        assertEquals("Exit", game.softKeyLabels[1]);
        assertEquals(0, game.blockCount);
        assertFalse(0x203060 == game.currentLayer.pixels[104 * 176 + 10]);
        game.resumeGame();
    }

    @Test
    public void d_loadingShowsABarThatFills() throws Exception {
        FishingScene game = Game.held();
        // With imagesLoaded cleared, selectItem(23, ...) draws the loading bar. Row 103 is white
        // 22 pixels in from each side.
        GameEngine.imagesLoaded = false;
        game.selectItem(23, new int[] {0});
        assertEquals(0xFFFFFF, game.currentLayer.pixels[103 * 176 + 22]);
        assertEquals(0xFFFFFF, game.currentLayer.pixels[103 * 176 + 176 - 23]);
        game.resumeGame();
    }

    /** What the phone's screen shows. */
    static int[] screen() {
        MutableImage image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    /**
     * Counts pixels whose low byte, blue, is below the same pixel in than; no other channel is
     * compared.
     */
    static int darker(int[] screen, int[] than) {
        int dark = 0;
        for (int i = 0; i < screen.length; i++) {
            dark += (screen[i] & 0xFF) < (than[i] & 0xFF) ? 1 : 0;
        }
        return dark;
    }

    @Test
    public void e_aFadeDarkensThePhonesScreenAndComesBack() throws Exception {
        FishingScene game = Game.start();
        waitFrames(2);
        Canvas2 layer = game.currentLayer;
        int[] before = screen();
        // A quarter second after pendingTransition is set to 2, over 10000 of the 36608 pixels are
        // darker. A second later the transition is cleared, the same layer is current and fewer
        // than 1000 pixels stay darker.
        game.pendingTransition = 2;
        Thread.sleep(250);
        assertTrue(game.isFadeActive());
        assertTrue(darker(screen(), before) > 10000);
        Thread.sleep(1000);
        assertSame(layer, game.currentLayer);
        assertEquals(0, game.pendingTransition);
        assertTrue(darker(screen(), before) < 1000);
    }

    @Test
    public void f_theRightSoftKeyExits() throws Exception {
        FishingScene game = Game.start();
        // The right soft key, -7, sets finished within the wait.
        game.keyPressed(-7);
        Thread.sleep(300);
        assertTrue(game.finished);
    }
}
