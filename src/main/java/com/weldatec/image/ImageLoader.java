package com.weldatec.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera module: shows a player's video on a form and takes snapshots from it. Loaded only
 * where video capture is present.
 */
public class ImageLoader {
    private static ImageLoader instance = null;

    private VideoControl videoControl = null;

    /**
     * Returns/constructs the singleton instance. Without video capture, a ClassNotFoundException
     * is thrown.
     */
    public static ImageLoader getInstance() throws ClassNotFoundException {
        if (ImageLoader.instance == null) {
            // A missing API can surface as an Error rather than an exception, hence the catch of
            // Throwable.
            try {
                Class.forName("javax.microedition.media.control.VideoControl");
            }
            catch (Throwable t) {
                throw new ClassNotFoundException("No VideoControl");
            }
            // Only the exact string "true" counts; an absent property (null) or any other value
            // means no capture.
            if (!"true".equals(System.getProperty("supports.video.capture"))) {
                throw new ClassNotFoundException("No video capture");
            }
            // Kept only once both checks pass, so a failed call runs the checks again next time.
            ImageLoader.instance = new ImageLoader();
        }
        return ImageLoader.instance;
    }

    /**
     * Shows the player's video on the form; false when the player has no VideoControl.
     */
    public boolean attachPlayer(Player player, Form form) {
        // Replaces any earlier control, so later snapshots come from this player.
        videoControl = (VideoControl)player.getControl("VideoControl");
        if (videoControl == null) {
            return false;
        }
        // With USE_GUI_PRIMITIVE and no class name, an LCDUI Item is returned, hence the cast
        // before appending.
        form.append((Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
        videoControl.setVisible(true);
        return true;
    }

    /**
     * Takes a picture in the given encoding (null: the device's default).
     */
    public byte[] getSnapshot(String encoding) throws MediaException {
        // Needs a successful attachPlayer first. Example: "jpeg" is passed on as "encoding=jpeg".
        return videoControl.getSnapshot(encoding == null ? null : "encoding=" + encoding);
    }

    /**
     * Commands of the viewfinder that the form does not handle itself.
     */
    public void handleCommand(Command c) {
    }
}
