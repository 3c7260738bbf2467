/*
 * Plays sounds through MMAPI players, one slot per id for 16 ids, as the playback side of
 * TimerPool, whose names and remaining arrays it reads. onRegister loads the resource "/" +
 * names[id] + extension, trying MIDI, then MP3, then AMR. onStart rewinds and starts with a loop
 * count of remaining[id]+1, onResume restarts without rewinding, and onStop stops only a running
 * player; a player that is not prefetched first stops all 16 slots, then prefetches.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends TimerPool {
    private Player[] players = new Player[16];

    private boolean loadPlayer(int id, String type, String mime) {
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(names[id]).append(type).toString());
            this.players[id] = Manager.createPlayer(is, mime);
            this.players[id].realize();
            // Volume and prefetch failures are ignored, so a realized player still counts as
            // loaded.
            try {
                VolumeControl vc = (VolumeControl)this.players[id].getControl("VolumeControl");
                vc.setLevel(75);
                this.players[id].prefetch();
            } catch (Exception ignore) {
            }
            return true;
        } catch (Exception ignore) {
            // A failed load closes any player left in the slot and returns false, letting
            // onRegister try the next format.
            if (null != this.players[id]) {
                this.players[id].close();
            }
        }
        return false;
    }

    public final void onRegister(int id) {
        if (loadPlayer(id, ".mid", "audio/midi")) {
            return;
        } else if (! loadPlayer(id, ".mp3", "audio/mp3")) {
            loadPlayer(id, ".amr", "audio/amr");
        }
    }

    public final void onStart(int id) {
        try {
            if (this.players[id].getState() == Player.STARTED) {
                return;
            } else if (this.players[id].getState() != Player.PREFETCHED) {
                for (int i = 0; i < 16; i++) {
                    onStop(i);
                }
                this.players[id].prefetch();
            }
            try {
                this.players[id].setMediaTime(0);
                this.players[id].setLoopCount(this.remaining[id] + 1);
            } catch (Exception mte) {
            }
            this.players[id].start();
        } catch (Exception ignore) {
        }
    }

    public final int onResume(int id, int elapsed) {
        try {
            if (this.players[id].getState() == Player.STARTED) {
                return 0;
            } else if (this.players[id].getState() != Player.PREFETCHED) {
                for (int i = 0; i < 16; i++) {
                    onStop(i);
                }
                this.players[id].prefetch();
            }
            try {
                // The current media time, in microseconds under MMAPI, replaces the caller's
                // value; if it cannot be read the given elapsed is returned, and 0 when the player
                // was already running.
                elapsed = (int)this.players[id].getMediaTime();
            } catch (Exception mte) {
            }
            this.players[id].start();
        } catch (Exception ignore) {
        }
        return elapsed;
    }

    public final void onStop(int id) {
        if (this.players[id] == null) {
            return;
        } else if (this.players[id].getState() == Player.UNREALIZED) {
            return;
        } else if (this.players[id].getState() == Player.REALIZED) {
            return;
        }
        try {
            if (this.players[id].getState() == Player.STARTED) {
                this.players[id].stop();
            }
        } catch (Exception ignore) {
        }
    }
}
