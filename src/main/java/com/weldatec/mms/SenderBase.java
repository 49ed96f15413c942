package com.weldatec.mms;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.weldatec.a.PlatformBridge;

/**
 * Base class for sending MMS messages. The implementation is loaded by name on WMA 2.0 platforms.
 */
public abstract class SenderBase {
    /**
     * Set only by a successful getInstance; stays null while loading fails.
     */
    private static SenderBase instance = null;

    /**
     * Sends a message with text, image and attachments, as MMS where needed.
     */
    public abstract void send(Display display, PlatformBridge resourceOpener, Vector recipients,
            boolean forceMms, String text, int priority, boolean readReceipt, boolean hideSender,
            String encoding, List attachments, byte[] imageData, String imageType,
            Displayable successScreen, Displayable failureScreen);

    /**
     * Sends text only.
     */
    public abstract void sendText(Display display, Vector recipients, String text, String encoding,
            Displayable successScreen, Displayable failureScreen);

    /**
     * Returns/constructs the singleton instance. If no WMA 2.0 package exists, a
     * ClassNotFoundException is thrown.
     */
    public static SenderBase getInstance() throws ClassNotFoundException {
        if (SenderBase.instance == null) {
            try {
                // MultipartMessage exists only from WMA 2.0 on, so its presence marks MMS support.
                Class.forName("javax.wireless.messaging.MultipartMessage");
                // Loaded by name so this class still links without WMA 2.0; MmsSender needs an
                // accessible no-argument constructor.
                SenderBase.instance = (SenderBase)Class.forName("com.weldatec.mms.MmsSender").newInstance();
            }
            catch (Throwable t) {
                throw new ClassNotFoundException("No WMA 2.0");
            }
        }
        return SenderBase.instance;
    }
}
