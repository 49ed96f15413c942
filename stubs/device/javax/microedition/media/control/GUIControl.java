/*
 * Stand-in for the phone's javax.microedition.media.control.GUIControl (JSR 135 MMAPI), which
 * MicroEmulator 2.0.4 lacks: the part of a control that puts its picture on the screen. Only the
 * members PicoRSS uses (through VideoControl).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    /** Display mode in which initDisplayMode returns an lcdui Item to append to a Form. */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Chooses how the picture is shown; for USE_GUI_PRIMITIVE (arg null or
     * "javax.microedition.lcdui.Item") it returns the Item that shows it.
     */
    Object initDisplayMode(int mode, Object arg);
}
