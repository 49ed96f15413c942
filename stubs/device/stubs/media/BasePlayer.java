/*
 * Stand-in for the phone's media engine (JSR 135 MMAPI Player), the part its two players share:
 * the player states, a media clock that runs while started and, when the duration is known, stops
 * at it with END_OF_MEDIA, and STOPPED and CLOSED for stop() and close(). Listeners are called on
 * the thread that caused the event. Subclasses: HttpPlayer, CapturePlayer.
 */
package stubs.media;

import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

public abstract class BasePlayer implements Player {

    private int state = UNREALIZED;
    /** Microseconds, or TIME_UNKNOWN; set by realizing. */
    protected long duration = TIME_UNKNOWN;
    protected String contentType;
    /** Media time in microseconds; while started, the time at startedAt. */
    private long mediaTime;
    private long startedAt;
    /** Bumped whenever the clock stops, so that its watcher gives up. */
    private int run;
    private final Vector listeners = new Vector();

    /** Gets the media ready; called once, holding the player's lock. */
    protected void doRealize() throws MediaException {
    }

    /** Called, holding the player's lock, after the clock starts or stops. */
    protected void clockChanged() {
    }

    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            doRealize();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        // A closed player returns here silently, while MMAPI throws IllegalStateException for
        // start() after close().
        if (state != PREFETCHED) {
            return;
        }
        if ((duration != TIME_UNKNOWN) && (mediaTime >= duration)) {
            mediaTime = 0;   // at the end: from the beginning again
        }
        // No STARTED event is posted, while MMAPI players deliver one on a successful start.
        state = STARTED;
        startedAt = System.currentTimeMillis();
        clockChanged();
        if (duration != TIME_UNKNOWN) {
            final int myRun = ++run;
            Thread watcher = new Thread(new Runnable() {
                public void run() {
                    watchEnd(myRun);
                }
            }, "media clock");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public void stop() {
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            halt();
        }
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    /** Nothing is held beyond what close() frees. */
    public void deallocate() {
    }

    public void close() {
        boolean wasStarted;
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            wasStarted = (state == STARTED);
            if (wasStarted) {
                halt();
            }
            state = CLOSED;
        }
        MIDletBridge.removeMediaPlayer(this);
        if (wasStarted) {
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
        post(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Not seekable");
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        return ((duration != TIME_UNKNOWN) && (now > duration)) ? duration : now;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /** Plays once, whatever the count. */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /** Stops the clock where it is. */
    private void halt() {
        mediaTime = getMediaTime();
        state = PREFETCHED;
        run++;
        notifyAll();
        clockChanged();
    }

    private void watchEnd(int myRun) {
        synchronized (this) {
            while (true) {
                if (run != myRun) {
                    return;   // stopped or closed first
                }
                long left = duration - getMediaTime();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left / 1000L + 1);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
            halt();
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    private void post(String event, Object data) {
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((PlayerListener) targets[i]).playerUpdate(this, event, data);
        }
    }
}
