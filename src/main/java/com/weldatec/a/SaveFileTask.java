package com.weldatec.a;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Runs FileBrowser.saveFile on a worker thread, then tells whether the file was written and
 * returns to the caller, or to the folder list when it was not.
 */
final class SaveFileTask implements Runnable {

    private final FileBrowser owner;

    SaveFileTask(FileBrowser owner) { this.owner = owner; }

    public final void run() {
        Alert alert;
        Displayable next;
        if (FileBrowser.saveFile(owner)) {
            alert = new Alert("Info", "File saved", null, AlertType.INFO);
            next = owner.returnScreen;
        }
        else {
            alert = new Alert("Error", "PicoRSS cannot save this file", null, AlertType.ERROR);
            next = owner.browseList;
        }
        // FOREVER keeps the result on screen until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        // The alert shows first, and next becomes current only once the alert is dismissed.
        owner.display.setCurrent(alert, next);
    }
}
