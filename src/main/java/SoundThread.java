import javax.microedition.media.Player;

/**
 * Starts and stops GameCanvas.players on a thread of its own, so that the main loop never waits
 * on the host's media calls. The last request wins: a sound index to start, or STOP.
 */
public class SoundThread implements Runnable {
    private static final int NONE = -2;
    private static final int STOP = -1;
    private static final Object lock = new Object();
    /**
     * NONE means no request is waiting. play overwrites request, so when several arrive before the
     * thread wakes, only the last is acted on.
     */
    private static int request = NONE;
    private Player playing;

    public static void play(int index) {
        synchronized (lock) {
            request = index;
            lock.notify();
        }
    }

    public void stop() {
        play(STOP);
    }

    public void run() {
        while (true) {
            int next;
            synchronized (lock) {
                // The check runs under the lock and loops, so a play made before wait is not
                // missed and a wakeup with no request waits again.
                while (request == NONE) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                next = request;
                // The request is cleared before the lock is released, so each request is handled
                // once.
                request = NONE;
            }
            try {
                // The previous player is stopped before anything starts, including for STOP, so at
                // most one plays at a time.
                if (playing != null) {
                    playing.stop();
                }
            } catch (Exception ex) {}
            playing = null;
            Player[] players = GameCanvas.players;
            // An index out of range or a null player is handled like STOP.
            if (next >= 0 && players != null && next < players.length && players[next] != null) {
                try {
                    playing = players[next];
                    playing.prefetch();
                    playing.start();
                } catch (Exception ex) {
                    playing = null;
                }
            }
        }
    }
}
