/*
 * Stand-in for the phone's camera player (JSR 135 MMAPI, what Manager.createPlayer gives for
 * capture://image and capture://video): a live source with no duration whose VideoControl
 * (stubs.media.Viewfinder) shows a generated viewfinder picture and takes snapshots of it.
 */
package stubs.media;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public final class CapturePlayer extends BasePlayer {

    private final String device;
    private final Viewfinder viewfinder = new Viewfinder(this);

    public CapturePlayer(String locator) throws MediaException {
        String name = locator.substring("capture://".length());
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        device = name.toLowerCase();
        if (!device.equals("image") && !device.equals("video")) {
            throw new MediaException("No capture device " + name);
        }
    }

    protected void doRealize() {
        // the camera is always there; its duration stays TIME_UNKNOWN
    }

    public synchronized String getContentType() {
        checkRealized();
        return device.equals("video") ? "video/x-raw" : "image/x-raw";
    }

    protected Control control(String name) {
        return "VideoControl".equals(name) ? viewfinder : null;
    }

    protected Control[] controls() {
        return new Control[] { viewfinder };
    }

    protected void started(long from) {
        viewfinder.live(true);
    }

    protected void stopped() {
        viewfinder.live(false);
    }

    protected void closed() {
        viewfinder.live(false);
    }
}
