/*
 * Full-screen viewer for an image decoded from raw bytes. It scrolls in 3-pixel steps with the
 * arrow game actions or the 2, 4, 6 and 8 keys, and held keys keep scrolling. It keeps the
 * original bytes, a name and the screen to return to, so other code can fetch them back.
 */
package com.weldatec.PicoRSS;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas {

    private String name;
    private Displayable parentScreen;
    private Image image;
    private byte[] imageData;
    private int offsetX;
    private int offsetY;
    private boolean loaded;

    public ImageCanvas(
        Displayable parentScreen,
        byte[] data,
        String name
    ) {
        this.parentScreen = parentScreen;
        this.name = name;
        this.imageData = data;
        image = null;
        offsetY = 0;
        offsetX = 0;
        // loaded starts true and turns false only when decoding throws, e.g. for bytes in a format
        // the platform cannot decode.
        loaded = true;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            loaded = false;
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final Displayable getParentScreen() { return parentScreen; }

    public final void paint(
        Graphics g
    ) {
        if (image != null) {
            // The black fill covers whatever area the scrolled image no longer reaches.
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }

    } 

    public final void keyPressed(
        int keycode
    ) {
        // scroll by game action or by the 2/4/6/8 number keys
        int action = getGameAction(keycode);
        if ((action == Canvas.UP) || (keycode == Canvas.KEY_NUM2)) {
            // Offsets are zero or negative and change in steps of 3. Up and left stop exactly when
            // the top or left edge is back at 0.
            if (offsetY < 0) {    
                offsetY += 3;
            }
        }
        else if ((action == Canvas.LEFT) || (keycode == Canvas.KEY_NUM4)) {
            if (offsetX < 0) {
                offsetX += 3;
            }
        }
        else if ((action == Canvas.RIGHT) || (keycode == Canvas.KEY_NUM6)) {
            // Right moves only while the image still overflows. A 250-wide image on a 240-wide
            // canvas reaches 0, -3, -6, -9 and -12; at -12, 238 is not more than 240, so it stops.
            if ((image.getWidth() + offsetX) > getWidth()) {
                offsetX -= 3;
            }
        }
        else if ((action == Canvas.DOWN) || (keycode == Canvas.KEY_NUM8)) {
            if ((image.getHeight() + offsetY) > getHeight()) {
                offsetY -= 3;
            }
        }
        repaint();
        // serviceRepaints makes the paint finish before returning, so each repeated key step is
        // drawn.
        serviceRepaints();
    }

    public final void keyRepeated(
        int keycode
    ) {
        // A held key scrolls exactly as repeated presses would.
        keyPressed(keycode);
    }

    public final byte[] getImageData() { return imageData; }

    public final String getName() { return name; }

}
