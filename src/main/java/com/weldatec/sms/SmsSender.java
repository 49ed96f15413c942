package com.weldatec.sms;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Manages an SMS message send. In case of success or failure, the corresponding
 * display is shown.
 */
class SmsSender extends SenderBase {
    // The display instance this object uses, set with send.
    private Display display;
    // Screen to be shown if the message was sent successfully.
    private Displayable successScreen;
    // Screen to be shown if the message was not sent successfully.
    private Displayable failureScreen;
    // The vector of recipients this object delivers to, set with send.
    public Vector recipients;
    // The text of this message, set with send
    public String text;

    /**
     * Sends an SMS.
     */
    public final void send(Display display, Vector recipients, String text,
            Displayable successScreen, Displayable failureScreen) {
        // All fields must be set before the thread starts, because SmsSendTask and showResult read
        // them from the other thread.
        this.display = display;
        // The vector is kept by reference, so changing it before the task reads it changes who
        // gets the message.
        this.recipients = recipients;
        this.text = text;
        this.successScreen = successScreen;
        this.failureScreen = failureScreen;
        // Run the send task on its own thread
        new Thread(new SmsSendTask(this)).start();
    }
    
    // Shows success or failure screen depending on error result.
    // Called by SmsSendTask.
    static void showResult(SmsSender sender, String error) {        
        // The alert never times out, so the user must dismiss it before the target screen appears.
        Alert alert;
        Displayable screen;
        // A null error means every recipient was sent to; any text, even an empty one, counts as a
        // failure.
        if (error == null) {
            alert = new Alert("Info", "PicoRSS has successfully sent this message", null, AlertType.INFO);
            screen = sender.successScreen;
        }
        else {
            alert = new Alert("Error", "PicoRSS failed to send this message: " + error, null, AlertType.ERROR);
            screen = sender.failureScreen;
        }
        alert.setTimeout(Alert.FOREVER);        
        // This runs on the sending thread, not the UI thread; setCurrent shows the alert first and
        // then moves to the chosen screen.
        sender.display.setCurrent(alert, screen);
    }    

}
