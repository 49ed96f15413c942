package com.weldatec.sms;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for sending SMS messages. The implementation is loaded by name on WMA platforms.
 */
public abstract class SenderBase {
    private static SenderBase instance = null;

    /**
     * Sends text to every recipient, then shows successScreen or failureScreen.
     */
    public abstract void send(Display display, Vector recipients, String text,
            Displayable successScreen, Displayable failureScreen);

    /**
     * Returns/constructs the singleton instance. If no WMA package exists, a
     * ClassNotFoundException is thrown.
     */
    public static SenderBase getInstance() throws ClassNotFoundException {
        // Set only by a successful getInstance; a failure caches nothing and is retried next call.
        if (SenderBase.instance == null) {
            try {
                // Probes the WMA API before SmsSender, which depends on it, is loaded.
                Class.forName("javax.wireless.messaging.MessageConnection");
                // Loaded by name so this class still links on devices without WMA.
                SenderBase.instance = (SenderBase)Class.forName("com.weldatec.sms.SmsSender").newInstance();
            }
            catch (Throwable t) {
                throw new ClassNotFoundException("No WMA");
            }
        }
        return SenderBase.instance;
    }
}
