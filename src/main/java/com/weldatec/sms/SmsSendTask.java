package com.weldatec.sms;

import com.weldatec.PicoRSS.PicoRSS;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Task for sending an SMS.
 */
final class SmsSendTask implements Runnable {
    /**
     * The task reads the recipients, text and screens from this sender once the thread starts.
     */
    private final SmsSender sender;
    SmsSendTask(SmsSender sender) {
        this.sender = sender; 
    }

    /**
     * Thread run method.
     */
    public final void run() {
        // Holds an error message
        String error = null;
        // Number of recipients in the recipient list
        int nRecipients = this.sender.recipients.size();
        // Iterate over recipient list until we get to the end or an error occurs
        for (int i = 0; error == null && i < nRecipients; i++) {
            // Reset for each recipient so that the close below only touches the connection opened
            // in this pass.
            MessageConnection messageConnection = null;
            // The URL we'll use for this particular recipient
            String url, recipient;
            // The recipient number
            recipient = (String)this.sender.recipients.elementAt(i);
            // Build the URL to connect to
            url = "sms://" + recipient;
            // Attempt to open a connection to the SMS stack using this recipient
            try {
                // Opens one connection per recipient, so there is one SMS for each recipient. An
                // empty vector sends nothing and still reports success.
                messageConnection = (MessageConnection)Connector.open(url);
            }
            catch (SecurityException e) {             
                // The catch order matters: ConnectionNotFoundException is an IOException, so it
                // has to be caught before IOException.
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
                // Catches anything else, so a failure always turns into an error text and the
                // thread never dies without showing a result.
                error = "Exception: " + e.getMessage();
            }
            // OK, connection opened! Time to build the message
            if (error == null) {
                TextMessage toSend = null;
                // Construct a new TextMessage for this recipient 
                try {
                    // The cast relies on TEXT_MESSAGE producing a TextMessage.
                    toSend = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                }
                catch (IllegalArgumentException e) {
                    error = "Exception: " + e.getMessage();
                }                
                // OK, TextMessage created! Time to send it
                if (error == null)  {                    
                    // Add the text for this message
                    toSend.setPayloadText(this.sender.text);
                    // Attempt to send the message off
                    try {
                        // The first failure ends the loop, so recipients after it are not tried.
                        // The ones already sent stay sent and are counted.
                        messageConnection.send(toSend);
                    }
                    catch (InterruptedIOException e) {               
                        // InterruptedIOException is a subclass of IOException, so it must be
                        // caught first to keep the timeout text.
                        error = "Message has timed out";
                    }
                    catch (IOException e) {                        
                        error = "IOException: Message could not be delivered due to a network failure";
                    }
                    catch (IllegalArgumentException e) {                        
                        error = "Message is either incomplete, contains invalid characters or is too big to send";
                    }
                    catch (SecurityException e) {                        
                        error = "SecurityException: PicoRSSdoes not have access to SMS facilities on this phone";
                    }
                    catch (Exception e) {                        
                        error = "Exception: " + e.getMessage();
                    }
                }
            }
            // Finally, close the MessageConnection we opened earlier
            try {
                // This runs even after a send failure, so every opened connection is closed. Close
                // errors are ignored and leave the error unchanged.
                if (messageConnection != null) {                    
                    messageConnection.close();
                }
            }
            catch (Exception e) { }
            // If no error occurred, update the message count in PicoRSS
            if (error == null) {
                // The counters go up by one for each recipient actually sent. They are static
                // fields that this thread updates without synchronisation.
                PicoRSS.smsSentCount++;
                PicoRSS.smsSentTotal++;
            }
        }
        // Show either success or failure screen depending on whether we sent the message successfully or not
        SmsSender.showResult(this.sender, error);
    }
}
