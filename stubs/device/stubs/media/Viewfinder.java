/*
 * Stand-in for the phone camera's VideoControl (JSR 135 MMAPI): the camera "sees" a generated
 * colour gradient. initDisplayMode(USE_GUI_PRIMITIVE) gives an lcdui ImageItem showing it;
 * getSnapshot encodes it with javax.imageio in the encoding asked ("encoding=jpg", jpeg, png, bmp,
 * gif; null: png) and throws MediaException for one it cannot make.
 */
package stubs.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

final class Viewfinder implements VideoControl {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;

    private ImageItem item;

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("Only USE_GUI_PRIMITIVE");
        }
        // A second call makes a new item, while MMAPI throws IllegalStateException.
        item = new ImageItem(null, null, Item.LAYOUT_CENTER, "camera viewfinder");
        return item;
    }

    public void setVisible(boolean visible) {
        // Before initDisplayMode this gives a NullPointerException, while MMAPI throws
        // IllegalStateException.
        item.setImage(visible ? Image.createRGBImage(picture(), WIDTH, HEIGHT, false) : null);
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (imageType == null) {
            imageType = "encoding=png";
        }
        if (!imageType.startsWith("encoding=")) {
            throw new MediaException("Bad image type " + imageType);
        }
        String encoding = imageType.substring("encoding=".length()).split("&")[0];
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, picture(), 0, WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("Cannot encode a snapshot as " + encoding);
            }
        }
        catch (IOException e) {
            throw new MediaException("Cannot encode a snapshot as " + encoding + ": " + e);
        }
        return out.toByteArray();
    }

    /** Red across, green down, over a blue ground. */
    private static int[] picture() {
        int[] argb = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                argb[y * WIDTH + x] = 0xff000080 | ((x * 255 / WIDTH) << 16) | ((y * 255 / HEIGHT) << 8);
            }
        }
        return argb;
    }
}
