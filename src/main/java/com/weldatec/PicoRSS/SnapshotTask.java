/*
 * Runs on its own thread after Snap. It captures a photo through capturePhoto and shows it as an
 * ImageItem at index 1 of the return form, then brings that form back, or shows an error alert
 * that waits to be dismissed. If index 1 already holds an ImageItem, its image is swapped instead
 * of a second one being inserted. When PicoRSS.inputBox is open, its text is copied into the
 * form's first field, which must be a TextField, and the box reference is cleared.
 */
package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;

final class SnapshotTask implements Runnable {

    private final MediaPlayerForm owner;

    SnapshotTask(MediaPlayerForm owner) { this.owner = owner; }

    public final void run() {
        String error = null;
        try {
            MediaPlayerForm.capturePhoto(owner);
            if (PicoRSS.photoData != null) {
                boolean replaced = false;
                Item item = null;
                // Index 1 is the photo slot after the text field at 0. With fewer than two items
                // there is no earlier photo to replace.
                if (MediaPlayerForm.getReturnForm(owner).size() >= 2) {
                    item = MediaPlayerForm.getReturnForm(owner).get(1);
                    if ((item != null) && (item instanceof ImageItem)) {
                        replaced = true;
                    }
                }
                try {
                    if (replaced) {
                        ((ImageItem) item).setImage(
                            Image.createImage(
                                PicoRSS.photoData,
                                0,
                                PicoRSS.photoData.length));
                    }
                    else {
                        item =
                            new ImageItem(
                                "",
                                Image.createImage(PicoRSS.photoData, 0, PicoRSS.photoData.length),
                                ImageItem.LAYOUT_DEFAULT,
                                "");

                        MediaPlayerForm.getReturnForm(owner).insert(1, item);
                    }
                }
                catch (Exception e) {
                    // Bytes that fail to decode discard the photo, yet the form still comes back
                    // with no error shown.
                    PicoRSS.photoData = null;
                }
            }
        }
        catch (MediaException e) {
            error = "Camera cannot take a snapshot picture";
        }
        catch (java.lang.SecurityException se) {
            error = "PicoRSS does not have adequate permissions to access the camera";
        }
        catch (Exception e) {
            // The generic catch comes last so the specific camera messages take precedence.
            error = "Exception: " + e.getMessage();
        }
        if (error == null) {
            if (PicoRSS.inputBox != null) {
                // copy the text from the edit box back into the form's first field

                ((TextField)MediaPlayerForm.getReturnForm(owner).get(0)).setString(PicoRSS.inputBox.getString());
                PicoRSS.inputBox = null;
            }
            MediaPlayerForm.getDisplay(owner).setCurrent(MediaPlayerForm.getReturnForm(owner));
        }
        else {
            Alert alert = new Alert("Error", error, null, AlertType.ERROR);
            // FOREVER keeps the alert up until it is dismissed. The display then goes to the input
            // box if one is open, otherwise to the form.
            alert.setTimeout(Alert.FOREVER);
            if (PicoRSS.inputBox != null) {
                MediaPlayerForm.getDisplay(owner).setCurrent(alert, PicoRSS.inputBox);
            }
            else {
                MediaPlayerForm.getDisplay(owner).setCurrent(alert, MediaPlayerForm.getReturnForm(owner));
            }
        }
    }

}
