/*
 * Runs up to 16 named timers held in fixed slots. update polls them, restarts a timer after its
 * interval while repeats remain, and stops it after the last one. Starting a timer first pauses
 * all running ones, and stopping one resumes them through onResume, which returns how far each has
 * run. loadScript registers slots and id redirections from a text resource, and start and stop
 * look ids up through order.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class TimerPool
{
    public TimerPool()
    {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public abstract void onRegister(int id);
    public abstract void onStart(int id);
    public abstract void onStop(int id);

    public abstract int onResume(int id, int elapsed);

    public static TimerPool instance;

    /**
     * Rebases each running slot so that now minus its start equals what onResume returns for the
     * saved elapsed time.
     */
    public final void resume()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) {
            if (startTimes[i] > 0) {
                startTimes[i] = now - onResume(i, elapsed[i]);
            }
        }
    }

    public final void pause()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) {
            if (startTimes[i] > 0) {
                elapsed[i] = (int) (now - startTimes[i]);
            }
        }
    }

    public final void update()
    {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) {
            if (remaining[i] > 0) {
                // Start with repeat 3 sets remaining to 2, and each expiry restarts with one
                // fewer, giving 1 and then 0. The next expiry stops the timer, so it runs 3
                // intervals in all.
                if (now > startTimes[i] + intervals[i]) {
                    start(i, remaining[i], repeatDelays[i]);
                }
            } else if (startTimes[i] > 0) {
                if (now > startTimes[i] + intervals[i]) {
                    stop(i);
                }
            }
        }
    }

    public final void register(int id, String name, int period, int interval)
    {
        names[id] = name;
        periods[id] = period;
        intervals[id] = interval;
        // Registering clears the slot and resets its redirection, so a "->" line for this id only
        // holds if it comes after the registration.
        startTimes[id] = 0;
        remaining[id] = 0;
        order[id] = id;
        onRegister(id);
    }

    public final void start(int id, int repeat, int ms)
    {
        // The redirection is applied first. A disabled pool, a repeat below 1 or an unregistered
        // slot leaves everything unchanged.
        id = order[id];
        if (false == enabled) {
            return;
        }
        if (repeat < 1) {
            return;
        }
        if (null == names[id]) {
            return;
        }
        pause();
        startTimes[id] = System.currentTimeMillis();
        remaining[id] = repeat - 1;
        elapsed[id] = 0;
        repeatDelays[id] = ms;
        onStart(id);
    }

    public final boolean isActive(int id)
    {
        if (startTimes[id] != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void stop(int id)
    {
        id = order[id];
        startTimes[id] = 0;
        remaining[id] = 0;
        elapsed[id] = 0;
        onStop(id);
        resume();
    }

    public final void stopAll()
    {
        // Unlike stop, this walks raw slots with no redirection and calls no resume.
        for (int i = 0; i < 16; i++) {
            if (startTimes[i] != 0) {
                startTimes[i] = remaining[i] = elapsed[i] = 0;
                onStop(i);
            }
        }
    }

    public final void loadScript(String resource)
    {
        try {
            InputStream res = TimerPool.instance.getClass().getResourceAsStream(resource);
            // Reading ends at the first exception, usually the IOException from readInt at the end
            // of the stream; entries read before it stay applied.
            while (true) {
                // Expected stream format:
                //   id "name" period_ms interval_ms
                // or integer indirection:
                //   id "->" int_id
                int id;
                id = readInt(res);
                String name = readString(res);
                if (name.equals("->")) {
                    int target = readInt(res);
                    order[id] = target;
                } else {
                    int period = readInt(res);
                    int interval = readInt(res);
                    register(id, name, period, interval);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public static final String readString(InputStream stream) throws IOException
    {
        StringBuffer str = new StringBuffer(32);
        // Skip to the opening quotes.
        while (stream.read() != '"');
        while (true) {
            int a = stream.read();
            if (a == '"') {
                break;
            } else {
                if (str.capacity() == str.length()) {
                    str.ensureCapacity(str.length() * 2);
                }
                // Each byte becomes one char; the closing quote is consumed and not kept.
                str.append((char)a);
            }
        }
        return str.toString();
    }

    public static final int readInt(InputStream stream) throws IOException
    {
        StringBuffer str = new StringBuffer(32);
        // Characters other than digits and '-' are skipped until the first one of those is found;
        // the next other character ends the number and is consumed. So " 12 " gives 12, but the
        // last number in a stream needs a character after it, and "-" alone makes Integer.valueOf
        // throw.
        while (true) {
            int a = stream.read();
            if (a == -1) {
                throw new IOException();
            } else if (a == '-' || (a >= '0' && a <= '9')) {
                if (str.capacity() == str.length()) {
                    str.ensureCapacity(str.length() * 2);
                }
                str.append((char)a);
            } else if (str.length() > 0) {
                break;
            }
        }
        return Integer.valueOf(str.toString()).intValue();
    }

    public int[] order = new int[16];
    public String[] names = new String[16];
    public int[] periods = new int[16];
    public int[] intervals = new int[16];
    public long[] startTimes = new long[16];
    public int[] remaining = new int[16];
    public int[] repeatDelays = new int[16];
    public int[] elapsed = new int[16];

    // While enabled is false, start does not start any timer.
    public boolean enabled = true;
}
