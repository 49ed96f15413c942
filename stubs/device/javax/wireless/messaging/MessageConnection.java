/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MessageConnection: the WMA 1.1 interface of
 * microemu-jsr-120 plus the MULTIPART_MESSAGE type the app's MMS sender needs. The implementation
 * is stubs.messaging.MessagingConnection.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    int numberOfSegments(Message msg);

    Message receive() throws IOException, InterruptedIOException;

    void send(Message msg) throws IOException, InterruptedIOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
