package com.weldatec.a;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for asking the platform to perform file related operations. The
 * implementation is loaded by name on JSR 75 platforms.
 */
public abstract class PlatformBridge {
    /**
     * Holds the single bridge once getInstance succeeds; it stays null after a failed lookup, so
     * every later call tries the lookup again and throws again.
     */
    private static PlatformBridge instance = null;

    /**
     * Shows the platform's menu for choosing files.
     */
    public abstract void showMenu(MIDlet midlet, Display display, List files, boolean unusedFlag, Form attachForm, Command removeAttachmentCommand, boolean touchscreenEnabled, boolean confirmDelete);
    /**
     * Open a resource on the platform's file system
     * @param resource url of resource to open
     * @return InputStream of data for this resource, or null if it cannot be
     * opened
     */
    public abstract InputStream openResource(String resource);
    /**
     * Browses for a place to save content data, suggesting a file name taken from the given title.
     */
    public abstract void saveContent(MIDlet midlet, byte[] contentData, String title, Display display, Displayable nextScreen, boolean touchscreenEnabled, boolean confirmDelete);

    /**
     * Returns/constructs the singleton instance. If no JSR 75 package exists,
     * a ClassNotFoundException is thrown.
     */
    public static PlatformBridge getInstance() throws ClassNotFoundException {
        // Lazily construct our PlatformBridge instance on the first call.
        if (PlatformBridge.instance == null) {
            // The first lookup only checks that the JSR 75 file API is present. The bridge class
            // is loaded by name so that platforms without that API never have to resolve it.
            try {
                // See if JSR 75 exists.
                Class cls = Class.forName("javax.microedition.io.file.FileSystemRegistry");
                // OK, exists, so we'll use that in our implementation.
                cls = Class.forName("com.weldatec.a.FileBrowser");
                // newInstance needs a public no-argument constructor on the loaded class.
                PlatformBridge.instance = (PlatformBridge)cls.newInstance();
            }
            catch (Throwable t) {
                // JSR 75 was not found.
                PlatformBridge.instance = null;
                // Every failure is reported as ClassNotFoundException, whether the class is
                // missing, cannot be instantiated or is not a PlatformBridge, so callers can
                // handle one exception type.
                throw new ClassNotFoundException("No JSR75");
            }
        }
        // Return the constructed instance.
        return PlatformBridge.instance;
    }
}
