/*
 * Stand-in for the phone's camera player (JSR 135 MMAPI, what Manager.createPlayer gives for
 * capture://image and capture://video): a live source with no duration whose VideoControl is
 * stubs.media.Viewfinder.
 */
package stubs.media;

import javax.microedition.media.Control;

public final class CapturePlayer extends BasePlayer {

    private final Viewfinder viewfinder = new Viewfinder();

    public CapturePlayer(String locator) {
        contentType = locator.endsWith("video") ? "video/x-raw" : "image/x-raw";
    }

    public Control getControl(String type) {
        // MMAPI also takes the full name.
        return "VideoControl".equals(type) ? viewfinder : null;
    }

    public Control[] getControls() {
        return new Control[] { viewfinder };
    }
}
