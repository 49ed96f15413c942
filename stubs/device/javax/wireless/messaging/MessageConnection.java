/*
 * Stand-in for the phone's WMA 2.0 (JSR 205) MessageConnection. microemu-jsr-120 has the WMA 1.1
 * version of this interface, which lacks MULTIPART_MESSAGE; this copy is the same interface with
 * that constant added, so the app's MMS sender compiles. The implementation is
 * stubs.messaging.MessagingConnection.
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
