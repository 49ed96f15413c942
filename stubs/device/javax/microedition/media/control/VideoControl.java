/*
 * Stand-in for the phone's javax.microedition.media.control.VideoControl (JSR 135 MMAPI), which
 * MicroEmulator 2.0.4 lacks: shows a player's video and takes snapshots from it. Only the members
 * PicoRSS's camera module (com.weldatec.image.ImageLoader) calls. The camera side is
 * stubs.media.Viewfinder.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    /** Shows or hides the video; only after initDisplayMode. */
    void setVisible(boolean visible);

    /**
     * Returns the current picture encoded as imageType asks ("encoding=png", "encoding=jpeg",
     * optionally "&width=W&height=H"); null asks for the device's default encoding.
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
