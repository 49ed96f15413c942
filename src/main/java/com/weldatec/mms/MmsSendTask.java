package com.weldatec.mms;

import com.weldatec.PicoRSS.PicoRSS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Task for sending an MMS.
 */
final class MmsSendTask implements Runnable {
    /**
     * The task reads and also changes this sender: it sets an empty encoding to null.
     */
    private final MmsSender sender;
    MmsSendTask(MmsSender sender) {
        this.sender = sender; 
    }

    /**
     * Thread run method.
     */
    public final void run() {
        // Holds an error message
        String error = null;
        // A plain text message with no attachments and default MMS options is sent via the SMS API
        boolean viaSms = (this.sender.attachments == null && this.sender.imageData == null && !this.sender.forceMms
                && this.sender.priority == 1 && !this.sender.readReceipt && !this.sender.hideSender);
                
        // SMS is used only when nothing needs MMS, meaning no attachments or image, no forced MMS
        // and default options. Any other setting sends a single MMS to all recipients.
        if (!viaSms) {
            // Otherwise the message is sent as an MMS
            MessageConnection messageConnection = null;
            // The URL we use to connect to the MMS stack with
            String url;
            // The recipient we connect to the MMS stack with
            String firstRecipient = (String)this.sender.recipients.elementAt(0);
            // Build the URL
            url = "mms://" + firstRecipient;
            // Attempt to connect to the MMS stack
            try {
                // The connection uses the first recipient, so the recipients vector must not be
                // empty on this path, or elementAt(0) throws.
                messageConnection = (MessageConnection)Connector.open(url);
            }
            catch (SecurityException e) {        
                
                error = "SecurityException: PicoRSS does not have access to MMS facilities on this phone";
            }
            catch (ConnectionNotFoundException e) {
                // ConnectionNotFoundException is an IOException, so it must be caught before
                // IOException.
                error = "ConnectionNotFoundException: MMS facilities could not be found on this phone";
            }
            catch (IllegalArgumentException e) {                            
                error = "IllegalArgumentException: Connection parameter is not considered valid on this phone";

            }
            catch (IOException e) {         
                error = "IOException: Input/Output error";
            }
            catch (Exception e) {
                error = "Exception: " + e.getMessage();
            }
            // OK, connection opened! Time to build the message
            if (error == null) {            
                MultipartMessage mmsMessage = null;
                // Construct a new MultipartMessage for this recipient 
                try {
                    mmsMessage = (MultipartMessage)messageConnection.newMessage(MessageConnection.MULTIPART_MESSAGE);
                }
                catch (IllegalArgumentException e) {
                    error = "Exception: " + e.getMessage();
                }
                // A null message becomes an error, unless one is already set, so nothing below
                // ever has to handle a null mmsMessage.
                if (mmsMessage == null && error == null)
                    error = "Failed to allocate MMS Message";
                else if (error == null) {
                    // Add the recipient to the MultipartMessage, keeping in mind
                    // the URL we used to connect 
                    if (!MmsSender.hasRecipient(this.sender, mmsMessage, (String)this.sender.recipients.elementAt(0))) {
                        try {
                            mmsMessage.setAddress(url);
                        }
                        catch (IllegalArgumentException e) {
                            try {
                                mmsMessage.setAddress((String)this.sender.recipients.elementAt(0));
                            }                             
                            catch (IllegalArgumentException e2) {
                                error = "Recipient address is not valid";
                            }                            
                        }
                    }                
                    // Add the rest of the recipients to the MultipartMessage
                    if (error == null) {
                        // Each further recipient gets the same two tries, URL then bare address. A
                        // later success does not clear an earlier error, but a failure does not
                        // stop the loop either.
                        if (this.sender.recipients.size() > 1) {
                            // Start at index 1
                            for (int i = 1, size = this.sender.recipients.size(); i < size; i++) {                    
                                try {
                                    mmsMessage.addAddress("to", "mms://" + (String)this.sender.recipients.elementAt(i));
                                }
                                catch (IllegalArgumentException e) {
                                    try {
                                        mmsMessage.addAddress("to", (String)this.sender.recipients.elementAt(i));
                                    }                             
                                    catch (IllegalArgumentException e2) {
                                        error = "Recipient address is not valid";
                                    }
                                }
                            }
                        }
                        // Headers are optional: a platform that rejects one still sends the
                        // message without it.
                        if (error == null) {                        
                            // Set priority headers, per user's preferences
                            if (this.sender.priority != 1) {
                                try {                            
                                    mmsMessage.setHeader("X-Mms-Priority", (this.sender.priority == 0) ? "high" : "low");
                                }
                                catch (Exception x) { }
                            }
                            if (this.sender.readReceipt) {
                                try {                            
                                    mmsMessage.setHeader("X-Mms-Read-Reply", "Yes");            
                                }
                                catch (Exception x) { }
                            }
                            if (this.sender.hideSender) {
                                // Set the sender visibility per the user's preferences
                                try {
                                    mmsMessage.setHeader("X-Mms-Sender-Visibility", "No");
                                }
                                catch (Exception x) { }                    
                            }
                        }
                        // Content ids are numbered in order from "0", so the first part added is
                        // always the one setStartContentId names below.
                        if (error == null) {
                            // Content id of the next part
                            int idx = 0;
                            // An empty encoding is turned into null so that MessagePart is not
                            // given an empty encoding name.
                            if (this.sender.encoding == null || this.sender.encoding.length() == 0)
                                this.sender.encoding = null;
                            // This is the main message text
                            if (this.sender.text != null && this.sender.text.length() != 0) {                    
                                // The text is encoded in the charset named with it; a name this
                                // phone does not know keeps the default charset.
                                byte[] textBytes = this.sender.text.getBytes();
                                if (this.sender.encoding != null) {
                                    try {
                                        textBytes = this.sender.text.getBytes(this.sender.encoding);
                                    }
                                    catch (UnsupportedEncodingException e) { }
                                }
                                error = MmsSender.addPart(this.sender, textBytes, null, "text/plain", String.valueOf(idx++), null, this.sender.encoding, mmsMessage);
                            }
                            // This is an optional image part
                            if (error == null && this.sender.imageData != null && this.sender.imageType != null && this.sender.imageType.length() != 0) {
                                error = MmsSender.addPart(this.sender, this.sender.imageData, null, "image/" + this.sender.imageType, String.valueOf(idx++), null, null, mmsMessage);
                            }
                            // This handles the optional attachment list, if any exists
                            if (error == null && this.sender.attachments != null) {
                                for (int i = 0, size = this.sender.attachments.size(); error == null && i < size; i++) {
                                    String s = null;                                  
                                    InputStream contentDataStream = null;
                                    // Empty entries and resources that cannot be opened are
                                    // skipped and use up no content id. The entry itself becomes
                                    // the part's content location.
                                    if ((s = this.sender.attachments.getString(i)) != null && s.length() != 0 && (contentDataStream = this.sender.resourceOpener.openResource(s)) != null)
                                        error = MmsSender.addPart(this.sender, null, contentDataStream, MmsSender.contentTypeFor(this.sender, s), String.valueOf(idx++), s, null, mmsMessage);
                                }
                            }
                            // Here we format the WAP content that gets inserted at the end of
                            // the MMS
                            if (error == null) {
                                // This is always the last part. Its id is the current idx without
                                // an increment, because no part follows it.
                                error = MmsSender.addPart(this.sender, "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml><card id=\"wap\" title=\"Brightline\"><p><br/>Powered by PicoRSS -- <a href=\"http://www.brightline.example/wap\">www.brightline.example</a> -- free mobile apps for your cellphone</p></card></wml>".getBytes(), null, "text/wml", String.valueOf(idx), null, "UTF-8", mmsMessage);
                            }
                            if (error == null) {
                                // We figure out the subject of the MMS here. If we have text, 
                                // we make a substring of length 20 (if needed) and use that 
                                if (this.sender.text != null && this.sender.text.length() != 0) {
                                    String subj = new String(this.sender.text);
                                    // A 21-character text becomes its first 19 characters plus
                                    // "...", which is 22 characters in total.
                                    if (subj.length() > 20) {
                                        subj = subj.substring(0, 19);
                                        subj += "...";
                                    }
                                    mmsMessage.setSubject(subj);
                                }
                                // The last thing we need to do is notify the target that message
                                // "0" is our first message part; if there is a problem we need to report it
                                try {
                                    // "0" is the first part added, so this depends on at least one
                                    // part having been added with id 0. The closing WML part
                                    // guarantees that, since it gets "0" when nothing came before
                                    // it.
                                    mmsMessage.setStartContentId("0");
                                }
                                catch (Exception e2) {
                                    error = "Internal error, missing premiere content chunk";
                                }
                                // OK, MultipartMessage created! Time to send it
                                if (error == null) {                        
                                    try {
                                        messageConnection.send(mmsMessage);
                                    }
                                    catch (InterruptedIOException e) {            
                                        error = "Message has timed out";
                                    }
                                    catch (IOException e) {                        
                                        error = "IOException: Message could not be delivered due to a network failure";

                                    }
                                    catch (IllegalArgumentException e) {                        
                                        error = "Message is either incomplete, contains invalid characters or is too big to send";

                                    }
                                    catch (SecurityException e) {
                                        error = "SecurityException: PicoRSS does not have access to MMS facilities on this phone";

                                    }
                                    catch (Exception e) {
                                        error = "Exception: " + e.getMessage();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Finally, close the MessageConnection we opened earlier
            try {
                // Runs on every MMS outcome, so the opened connection is always released. Close
                // errors are ignored.
                if (messageConnection != null) {                    
                    messageConnection.close();
                }
            }
            catch (Exception e) { }
            // If no error occurred, update the message count in PicoRSS
            if (error == null) {
                // One MMS is counted however many recipients it had.
                PicoRSS.mmsSentCount++;
                PicoRSS.mmsSentTotal++;
            }
        }
        else {
            // Send the text to each recipient via SMS
            // Holds the size of the SMS send list
            int nRecipients = this.sender.recipients.size();
            // The SMS path sends one message per recipient and stops at the first failure.
            // Recipients sent before that are still counted.
            for (int i = 0; error == null && i < nRecipients; i++) {
                MessageConnection messageConnection = null;
                // The url to use for SMS
                String url, recipient;
                // Set the recipient for this message
                recipient = (String)this.sender.recipients.elementAt(i);
                // Build the URL
                url = "sms://" + recipient;
                // Attempt to open the connection
                try {
                    messageConnection = (MessageConnection)Connector.open(url);
                }
                catch (SecurityException e) {        
                    error = "SecurityException: PicoRSS does not have access to SMS facilities on this phone";
                }
                catch (ConnectionNotFoundException e) {
                    error = "ConnectionNotFoundException: SMS facilities could not be found on this phone";
                }
                catch (IllegalArgumentException e) {                            
                    error = "IllegalArgumentException: Connection parameter is not considered valid on this phone";
                }
                catch (IOException e) {         
                    error = "IOException: Input/Output error";
                }
                catch (Exception e) {                
                    error = "Exception: " + e.getMessage();
                }
                if (error == null) {            
                    TextMessage textMessage = null;
                    try {
                        // The cast relies on TEXT_MESSAGE producing a TextMessage.
                        textMessage = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                    }
                    catch (IllegalArgumentException e) {                
                        error = "Exception: " + e.getMessage();
                    }
                    // OK, TextMessage created! Time to send it
                    if (error == null)  {                    
                        textMessage.setPayloadText(this.sender.text);
                        try {
                            messageConnection.send(textMessage);
                        }
                        catch (InterruptedIOException e) {            
                            error = "Message has timed out";
                        }
                        catch (IOException e) {                        
                            error = "Message could not be delivered due to a network failure";

                        }
                        catch (IllegalArgumentException e) {                        
                            error = "Message is either incomplete, contains invalid characters or is too big to send";

                        }
                        catch (SecurityException e) {                        
                            error = "SecurityException: PicoRSS does not have access to SMS facilities on this phone";

                        }
                        catch (Exception e) {                        
                            error = "Exception: " + e.getMessage();
                        }
                    }
                }            
                // Finally, close the MessageConnection we opened earlier
                try {
                    // Closed on every path, whether sending failed or not.
                    if (messageConnection != null) {                    
                        messageConnection.close();
                    }
                }
                catch (Exception e) { }
                // If no error occurred, update the message count in PicoRSS
                if (error == null) {
                    // Counted once for each recipient actually sent.
                    PicoRSS.smsSentCount++;
                    PicoRSS.smsSentTotal++;
                }
            }
        }
        // Show either success or failure screen depending on whether we sent the message successfully or not
        MmsSender.showResult(this.sender, error);
    }
}
