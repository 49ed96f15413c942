package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that is never shown; it tells the screen size and input abilities sent to the server.
 */
final class PicoRSSCanvas extends Canvas {

  /**
   * Draws nothing, since the canvas is never shown; only its size and input abilities are read.
   */
  protected void paint(Graphics g) {
  }
}
