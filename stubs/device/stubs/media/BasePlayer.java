/*
 * Stand-in for the phone's media engine (JSR 135 MMAPI Player), the part its players share: the
 * UNREALIZED/REALIZED/PREFETCHED/STARTED/CLOSED states, a media clock that runs while started and
 * ends at the duration (END_OF_MEDIA, with loop count), and PlayerListener events delivered in
 * order on an event thread of the player's own. Subclasses: HttpPlayer, CapturePlayer.
 */
package stubs.media;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

public abstract class BasePlayer implements Player {

    private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

    private int state = UNREALIZED;
    private int loopCount = 1;
    private int loopsLeft;
    /** Media time in microseconds; while started, the time at startedAt. */
    private long mediaTime;
    private long startedAt;
    /** Bumped whenever the running clock is stopped or moved, so an old watcher gives up. */
    private int run;
    /** Microseconds, or TIME_UNKNOWN; set by doRealize. */
    protected long duration = TIME_UNKNOWN;

    private final Vector listeners = new Vector();
    private final Vector queue = new Vector();
    private Thread eventThread;

    /** Gets the media ready; sets duration when it is known. */
    protected abstract void doRealize() throws MediaException;

    /** The control with this short name ("VolumeControl"), or null. */
    protected abstract Control control(String name);

    protected abstract Control[] controls();

    /** Called, holding the player's lock, when the clock starts running at from microseconds. */
    protected void started(long from) {
    }

    /** Called, holding the player's lock, when the clock stops. */
    protected void stopped() {
    }

    /** Called once when the player is closed. */
    protected void closed() {
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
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
        if (state == STARTED) {
            return;
        }
        if ((duration != TIME_UNKNOWN) && (mediaTime >= duration)) {
            mediaTime = 0;
        }
        loopsLeft = loopCount;
        state = STARTED;
        runClock();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            halt();
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            halt();
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                halt();
                post(PlayerListener.STOPPED, new Long(mediaTime));
            }
            state = CLOSED;
            closed();
        }
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        if (now < 0) {
            now = 0;
        }
        if ((duration != TIME_UNKNOWN) && (now > duration)) {
            now = duration;
        }
        if (state == STARTED) {
            stopped();
            mediaTime = now;
            runClock();
        }
        else {
            mediaTime = now;
        }
        return now;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        if ((duration != TIME_UNKNOWN) && (now > duration)) {
            now = duration;
        }
        return now;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("Player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        synchronized (this) {
            checkNotClosed();
        }
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        synchronized (this) {
            checkNotClosed();
        }
        listeners.removeElement(listener);
    }

    public synchronized Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        if (type.startsWith(CONTROL_PACKAGE)) {
            type = type.substring(CONTROL_PACKAGE.length());
        }
        return control(type);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return controls();
    }

    protected final void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    protected final void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is not realized");
        }
    }

    /** Stops the clock where it is; the caller posts the event. */
    private void halt() {
        mediaTime = getMediaTime();
        state = PREFETCHED;
        run++;
        notifyAll();
        stopped();
    }

    /**
     * Starts the clock at mediaTime (after the started hook, so a slow sound start does not eat
     * media time) and, when the duration is known, a watcher for its end.
     */
    private void runClock() {
        final int myRun = ++run;
        notifyAll();
        started(mediaTime);
        startedAt = System.currentTimeMillis();
        if (duration != TIME_UNKNOWN) {
            Thread watcher = new Thread(new Runnable() {
                public void run() {
                    watchEnd(myRun);
                }
            }, "media clock");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private synchronized void watchEnd(int myRun) {
        while ((run == myRun) && (state == STARTED)) {
            long left = duration - getMediaTime();
            if (left > 0) {
                try {
                    wait(left / 1000L + 1);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
            else {
                stopped();
                if ((loopsLeft == -1) || (--loopsLeft > 0)) {
                    // loop: back to the beginning, still started
                    post(PlayerListener.END_OF_MEDIA, new Long(duration));
                    mediaTime = 0;
                    started(0);
                    startedAt = System.currentTimeMillis();
                }
                else {
                    mediaTime = duration;
                    state = PREFETCHED;
                    run++;
                    post(PlayerListener.END_OF_MEDIA, new Long(duration));
                }
            }
        }
    }

    /** Queues an event for the listeners; they get events one at a time, in order. */
    protected final void post(String event, Object data) {
        synchronized (queue) {
            queue.addElement(new Object[] { event, data });
            if (eventThread == null) {
                eventThread = new Thread(new Runnable() {
                    public void run() {
                        deliver();
                    }
                }, "media events");
                eventThread.setDaemon(true);
                eventThread.start();
            }
            queue.notifyAll();
        }
    }

    private void deliver() {
        while (true) {
            Object[] event;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait(2000);
                    }
                    catch (InterruptedException e) {
                        // fall through and look again
                    }
                }
                if (queue.isEmpty()) {
                    eventThread = null;
                    return;
                }
                event = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            PlayerListener[] targets;
            synchronized (listeners) {
                targets = new PlayerListener[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].playerUpdate(this, (String) event[0], event[1]);
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
