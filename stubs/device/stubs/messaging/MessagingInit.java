/*
 * Stand-in for the phone's messaging stack: registers the sms:// and mms:// connections with
 * MicroEmulator, so javax.microedition.io.Connector.open hands out MessagingConnection for them.
 * Start MicroEmulator with "--impl stubs.messaging.MessagingInit"; tests that do not go through
 * Common can call new MessagingInit().registerImplementation(null).
 */
package stubs.messaging;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class MessagingInit implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ConnectorAdapter connector = new Connector();
        ImplFactory.registerGCF("sms", connector);
        ImplFactory.registerGCF("mms", connector);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static final class Connector extends ConnectorAdapter {
        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            return MessagingConnection.open(name);
        }
    }
}
