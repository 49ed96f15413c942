/*
 * Stand-in for the phone's javax.microedition.media.control.VideoControl (JSR 135 MMAPI), which
 * MicroEmulator 2.0.4 lacks: shows a player's video and takes snapshots. Only the members the
 * app's camera module (com.weldatec.image.ImageLoader) uses, those of GUIControl included here.
 * The camera's side is stubs.media.Viewfinder.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode in which initDisplayMode returns an lcdui Item to append to a Form. */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    /** The picture encoded as imageType asks ("encoding=png"); null: the default encoding. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
