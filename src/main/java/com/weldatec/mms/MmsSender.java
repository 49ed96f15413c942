package com.weldatec.mms;

import com.weldatec.a.PlatformBridge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

/**
 * Manages an MMS message send. In case of success or failure, the corresponding
 * display is shown.
 */
class MmsSender extends SenderBase {
    // The display instance this object uses, set with send.
    private Display display;
    // Object that knows how to open resources, set with send.
    public PlatformBridge resourceOpener;
    // The vector of recipients this object delivers to, set with send.
    public Vector recipients;
    // If true, the message is always sent as an MMS. Set with send.
    public boolean forceMms;
    // The text of this MMS, set with send.
    public String text;
    // The priority for this MMS (0 high, 1 normal, otherwise low), set with
    // send.
    public int priority;
    // If true, then a read reply is requested for this MMS, set with
    // send.
    public boolean readReceipt;
    // If true, then this MMS will not show sender's address, set with
    // send.
    public boolean hideSender;
    // The list of attachments for this MMS, set with send.
    public List attachments;
    // Screen to be shown if the MMS was sent successfully.
    private Displayable successScreen;
    // Screen to be shown if the MMS was not sent successfully.
    private Displayable failureScreen;
    // The image data for this MMS, set with send.
    public byte[] imageData;
    // The image type for this MMS, set with send.
    public String imageType;
    // The encoding style for this MMS, set with send.
    public String encoding;

    /**
     * Adds a part to the specified MMS message.
     */
    private static String addPartToMessage(byte[] contentDataBytes,
            InputStream contentDataStream, String contentType,
            String contentId, String contentLocation, String encoding,
            MultipartMessage mmsMessage) {        
        // Builds one part. A non-null byte array takes priority over the stream passed in.
        MessagePart part;
        String error = null;
        part = null;
        // The bytes are wrapped in a stream because MessagePart is built here from a stream.
        if (contentDataBytes != null)
            contentDataStream = new ByteArrayInputStream(contentDataBytes);
        try {
            part = new MessagePart(contentDataStream, contentType, contentId,
                    contentLocation, encoding);
        }
        catch (IllegalArgumentException e) {
            // IllegalArgumentException is taken to mean a bad encoding name, which the user can
            // change in the SMS encoding setting.
            error = "SMS encoding parameter is not valid. Please update your SMS encoding setting";
        }
        catch (SizeExceededException e) {
            error = "This message is too big to send";
        }
        catch (Exception e) {
            error = "Exception: " + e.getMessage();
            
        }
        // The part is only added if it was built without error.
        if (error == null) {
            try {
                // The message can reject a part whose size, added to the parts already there, is
                // too large.
                mmsMessage.addMessagePart(part);
            }        
            catch (SizeExceededException e) {
                error = "This message is too big to send";
            }
            catch (Exception e) {
                error = "Exception: " + e.getMessage();
            }            
        }
        // The stream is always closed, including one the caller supplied, so callers must not
        // reuse it afterwards.
        if (contentDataStream != null) {
            try { contentDataStream.close(); } catch (Exception e) { }
        }
        return error;
    }

    /**
     * Configures an MMS message to send.
     */
    public final void send(Display display, PlatformBridge resourceOpener,
            Vector recipients, boolean forceMms, String text, int priority,
            boolean readReceipt, boolean hideSender, String encoding, List attachments,
            byte[] imageData, String imageType, Displayable successScreen, Displayable failureScreen) {
        // All fields are set before the thread starts, because MmsSendTask reads them from the new
        // thread.
        this.display = display;
        this.resourceOpener = resourceOpener;
        this.recipients = recipients;
        this.forceMms = forceMms;
        this.text = text;
        this.priority = priority;
        this.readReceipt = readReceipt;
        this.hideSender = hideSender;
        this.attachments = attachments;
        this.successScreen = successScreen;
        this.failureScreen = failureScreen;
        this.encoding = encoding;
        this.imageData = imageData;        
        this.imageType = imageType;
        // Run the send task on its own thread
        new Thread(new MmsSendTask(this)).start();
    }

    /**
     * Format and send the message, using a second thread.
     */
    public final void sendText(Display display, Vector recipients, String text,
            String encoding, Displayable successScreen, Displayable failureScreen) {
        // Priority 1, no flags, no attachments and no image are exactly the settings that make
        // MmsSendTask send plain SMS. A null resourceOpener is fine because it is only used for
        // attachments.
        send(display, null, recipients, false, text, 1,
                false, false, encoding, null, null, null, successScreen,
                failureScreen);
    }

    // Returns true if the specified recipient is in the To list of the MMS message
    static boolean hasRecipient(MmsSender sender, MultipartMessage mmsMessage,
            String recipient) {        
        String addresses[], mmsUrl;
        // An empty recipient, or a message with no "to" addresses, counts as not present.
        if (recipient != null && recipient.length() != 0
                && (addresses = mmsMessage.getAddresses("to")) != null && addresses.length > 0) {
            mmsUrl = "mms://" + recipient;
            for (int i = 0, n = addresses.length; i < n; ++i) {
                if (recipient.equals(addresses[i]) || mmsUrl.equals(addresses[i]))
                    return true;
            }
        }
        return false;
    }    
    
    // Returns the content type corresponding to the specified url
    static String contentTypeFor(MmsSender sender, String url) {
        // Unknown, empty or null URLs fall back to the generic binary type.
        String s, ct = "application/octet-stream";
        if (url != null && url.length() != 0) {
            // Matching ignores case through toLowerCase, so "A.GIF" gives image/gif. Because
            // endsWith compares whole suffixes, ".xls" does not match "x.xlsx".
            if ((s = url.toLowerCase()).endsWith(".gif"))
                ct = "image/gif";
            else if (s.endsWith(".xls"))
                ct = "application/msexcel";
            else if (s.endsWith(".xlsx"))
                ct = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            else if (s.endsWith(".jpg") || s.endsWith(".jpeg"))
                ct = "image/jpeg";
            else if (s.endsWith(".txt"))
                ct = "text/plain";
            else if (s.endsWith(".htm") || s.endsWith(".html"))
                ct = "text/html";
            else if (s.endsWith(".png"))
                ct = "image/png";
            else if (s.endsWith(".tif") || s.endsWith(".tiff"))
                ct = "image/tiff";
            else if (s.endsWith(".bmp"))
                ct = "image/bmp";
            else if (s.endsWith(".wpd"))
                ct = "application/wordperfect";
            else if (s.endsWith(".doc"))
                ct = "application/msword";
            else if (s.endsWith(".docx"))
                ct = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            else if (s.endsWith(".pdf"))
                ct = "application/pdf";
            else if (s.endsWith(".zip"))
                ct = "application/zip";
            else if (s.endsWith(".csv"))
                ct = "text/csv";
            else if (s.endsWith(".wml"))
                ct = "text/vnd.wap.wml";
            else if (s.endsWith(".xhtml"))
                ct = "application/xhtml";
            else if (s.endsWith(".xml"))
                ct = "application/xml";
        }
        return ct;
    }
    
    
    // Shows success or failure screen depending on error result.
    // Called by MmsSendTask.
    static void showResult(MmsSender sender, String error) {        
        // Same behaviour as the SMS result: the alert stays until the user dismisses it, then the
        // chosen screen is shown.
        Alert alert;
        Displayable screen;
        if (error == null) {
            alert = new Alert("Info", "PicoRSS has successfully sent this message", null, AlertType.INFO);
            screen = sender.successScreen;
        }
        else {
            alert = new Alert("Error", "PicoRSS failed to send this message: " + error, null, AlertType.ERROR);
            screen = sender.failureScreen;
        }
        alert.setTimeout(Alert.FOREVER);        
        sender.display.setCurrent(alert, screen);
    }    

    // Adds a part to the mmsMessage
    static String addPart(MmsSender sender, byte[] contentDataBytes, InputStream contentDataStream, String contentType, String contentId, String contentLocation, String encoding, MultipartMessage mmsMessage) {
        // Lets MmsSendTask reach the private helper within this package.
        return addPartToMessage(contentDataBytes, contentDataStream,
                contentType, contentId, contentLocation, encoding, mmsMessage);
    }

}
