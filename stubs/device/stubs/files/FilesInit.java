/*
 * Stand-in for the phone's memory card: registers MicroEmulator's JSR 75 FileConnection with its
 * roots in a folder of this machine, the system property picorss.fsroot (default stubs/files),
 * whose sub-folders are the roots (c/ ...). Passed to MicroEmulator as --impl stubs.files.FilesInit.
 */
package stubs.files;

import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplementationInitialization;

public class FilesInit implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", new java.io.File(System.getProperty("picorss.fsroot", "stubs/files")).getAbsolutePath());
        new FileSystem().registerImplementation(config);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
