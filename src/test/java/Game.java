import org.microemu.app.Headless;

/** Starts the StarWars MIDlet once in MicroEmulator without a window and drives its loop. */
public final class Game {
    public static FishingScene game;

    public static FishingScene start() throws Exception {
        if (null == game) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "StarWars"});
                }
            }).start();
            for (int i = 0; i < 200 && (null == FishingScene.activeGame || 3 != FishingScene.activeGame.phase || GameEngine.frameCount < 3); i++) {
                Thread.sleep(50);
            }
            game = FishingScene.activeGame;
        }
        return game;
    }

    /** Stops the MIDlet's own loop and starts level 0 anew, so that the test drives the frames. */
    public static FishingScene held() throws Exception {
        start();
        pause();
        game.selectItem(23, new int[] {0});
        game.clearAllKeys();
        if (game.isMessageBoxOpen()) {
            game.closeMessageBox();
        }
        game.pendingTransition = 0;
        java.util.Arrays.fill(game.stats, 0);
        return game;
    }

    /** Stops the MIDlet's own loop. */
    public static void pause() throws InterruptedException {
        game.pauseGame();
        while (!game.lastPaused) {
            Thread.sleep(20);
        }
    }

    /** Starts level 0 anew and lets the MIDlet's own loop run it. */
    public static FishingScene running() throws Exception {
        held();
        game.resumeGame();
        while (game.lastPaused) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        return game;
    }

    /** Holds a key down for ms while the loop runs. */
    public static void hold(int key, int ms) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits while the loop runs until done holds, at most ms. */
    public static void waitUntil(int ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            org.junit.Assert.assertTrue("never happened", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Runs n frames of dt ms as the loop does. */
    public static void frames(int n, int dt) {
        for (int i = 0; i < n; i++) {
            GameEngine.time += dt;
            game.updateLogic(dt);
            game.updateInput(dt);
            System.arraycopy(game.pressedKeys, 0, game.frameKeys, 0, 4);
            for (int k = 0; k < 4; k++) {
                game.removeKey(game.pressedKeys, game.frameKeys[k]);
            }
        }
    }

    /** Presses and releases a key; the frame after the press reads it. */
    public static void press(int key) {
        game.keyPressed(key);
        frames(1, 20);
        game.keyReleased(key);
        frames(1, 20);
    }

    /** How many sprites of a definition are playing. */
    public static int playing(int def) {
        int count = 0;
        for (int i = 0; i < FishingScene.sprites.length; i++) {
            if (FishingScene.spriteDefs[def] == FishingScene.sprites[i].layer) {
                count++;
            }
        }
        return count;
    }

    public static MapObject find(int typeId, int nth) {
        for (int i = 0; i < game.objects.size(); i++) {
            MapObject o = (MapObject) game.objects.elementAt(i);
            if (typeId == o.data.typeId && 0 == nth--) {
                return o;
            }
        }
        return null;
    }

    public static MapObject find(int typeId) {
        return find(typeId, 0);
    }

    /** Puts an object at the centre of a map tile. */
    public static void put(MapObject o, int x, int y) {
        put(o, x, y, 0, 0);
    }

    /** Puts an object dx, dy pixels off the centre of a map tile. */
    public static void put(MapObject o, int x, int y, int dx, int dy) {
        o.teleport(new int[] {x * 65536 + 32768 + dx * 4096, y * 65536 + 32768 + dy * 4096, 0});
    }

    public static int tileX(MapObject o) {
        return o.pos[0] >> 16;
    }

    public static int tileY(MapObject o) {
        return o.pos[1] >> 16;
    }
}
