/*
 * Stand-in for the phone's messaging stack: registers the sms:// and mms:// connections with
 * MicroEmulator, so javax.microedition.io.Connector.open hands out a MessagingConnection for them.
 * Start MicroEmulator with "--impl stubs.messaging.MessagingInit".
 */
package stubs.messaging;

import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class MessagingInit extends ConnectorAdapter implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.registerGCF("mms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new MessagingConnection(name);
    }
}
