/*
 * MIDlet entry point: the first startApp starts a thread that builds, initialises and runs a
 * FishingScene, and any exception there ends the MIDlet; later startApp calls resume that game,
 * pauseApp pauses it, and destroyApp calls GameEngine.shutdown.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StarWars extends MIDlet implements Runnable {
    public static FishingScene game;
    private static boolean started;

    public final void startApp() throws MIDletStateChangeException {
        if (started) {
            if (null != game) {
                game.resumeGame();
            }
            return;
        }
        started = true;
        (new Thread(this)).start();
    }

    public final void pauseApp() {
        if (null != game) {
            game.pauseGame();
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameEngine.shutdown();
        return;
    }

    public final void run() {
        try {
            game = new FishingScene(this);  
            game.initGame();
            game.selectItem(23, new int[]{ 0 });
            game.startLoop();
            return;
        } catch (Exception ex) {
            notifyDestroyed();
            return;
        }
    }
}
