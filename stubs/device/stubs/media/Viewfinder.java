/*
 * Stand-in for the phone camera's VideoControl (JSR 135 MMAPI): the camera "sees" a drawn outdoor
 * scene whose sun moves with the player's media time. initDisplayMode(USE_GUI_PRIMITIVE) gives an
 * lcdui ImageItem showing that scene, refreshed twice a second while the player is started;
 * getSnapshot encodes the current scene with javax.imageio in the encoding asked for (png, jpeg or
 * jpg, bmp, gif; optional width and height, default 320x240; null: the first entry of the
 * video.snapshot.encodings property, else png) and throws MediaException for one it cannot make.
 */
package stubs.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.microemu.app.util.MIDletSystemProperties;

public final class Viewfinder implements VideoControl {

    private static final int VIEW_WIDTH = 160;
    private static final int VIEW_HEIGHT = 120;
    private static final int SNAP_WIDTH = 320;
    private static final int SNAP_HEIGHT = 240;

    private final Player player;
    private ImageItem item;
    private boolean visible = true;
    /** Guards refresher only; the player holds its own lock when it calls live. */
    private final Object refreshLock = new Object();
    private Thread refresher;

    Viewfinder(Player player) {
        this.player = player;
    }

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (item != null) {
            throw new IllegalStateException("display mode already set");
        }
        if ((mode != USE_GUI_PRIMITIVE)
            || ((arg != null) && !"javax.microedition.lcdui.Item".equals(arg)))
        {
            throw new IllegalArgumentException("unsupported display mode " + mode + " " + arg);
        }
        item = new ImageItem(null, null, Item.LAYOUT_CENTER, "camera viewfinder");
        show();
        return item;
    }

    public synchronized void setVisible(boolean visible) {
        if (item == null) {
            throw new IllegalStateException("initDisplayMode not called");
        }
        this.visible = visible;
        show();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        int state = player.getState();
        if ((state == Player.UNREALIZED) || (state == Player.CLOSED)) {
            throw new IllegalStateException("camera player not realized");
        }
        if (imageType == null) {
            imageType = defaultImageType();
        }
        String format = "png";
        int width = SNAP_WIDTH;
        int height = SNAP_HEIGHT;
        String[] params = split(imageType, '&');
        for (int i = 0; i < params.length; i++) {
            int equals = params[i].indexOf('=');
            if (equals < 0) {
                throw new MediaException("Bad image type " + imageType);
            }
            String key = params[i].substring(0, equals).trim().toLowerCase();
            String value = params[i].substring(equals + 1).trim();
            try {
                if (key.equals("encoding")) {
                    format = value.toLowerCase();
                }
                else if (key.equals("width")) {
                    width = Integer.parseInt(value);
                }
                else if (key.equals("height")) {
                    height = Integer.parseInt(value);
                }
            }
            catch (NumberFormatException e) {
                throw new MediaException("Bad image type " + imageType);
            }
        }
        if ((width <= 0) || (height <= 0) || (width > 4096) || (height > 4096)) {
            throw new MediaException("Bad snapshot size " + width + "x" + height);
        }
        if (format.startsWith("image/")) {
            format = format.substring("image/".length());
        }
        if (format.equals("jpg")) {
            format = "jpeg";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(scene(width, height), format, out)) {
                throw new MediaException("Cannot encode a snapshot as " + format);
            }
        }
        catch (IOException e) {
            throw new MediaException(
                "Cannot encode a snapshot as " + format + ": " + e.getMessage());
        }
        return out.toByteArray();
    }

    /** Starts or stops refreshing the viewfinder picture (called under the player's lock). */
    void live(boolean on) {
        synchronized (refreshLock) {
            if (on && (refresher == null)) {
                refresher = new Thread(new Runnable() {
                    public void run() {
                        refresh();
                    }
                }, "camera viewfinder");
                refresher.setDaemon(true);
                refresher.start();
            }
            else if (!on && (refresher != null)) {
                refresher = null;
                refreshLock.notifyAll();
            }
        }
    }

    private void refresh() {
        Thread me = Thread.currentThread();
        while (true) {
            synchronized (refreshLock) {
                if (refresher != me) {
                    return;
                }
            }
            synchronized (this) {
                show();
            }
            synchronized (refreshLock) {
                if (refresher != me) {
                    return;
                }
                try {
                    refreshLock.wait(500);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Called holding this control's lock (which is taken before the player's, never after). */
    private void show() {
        if (item != null) {
            item.setImage(visible ? toLcdui(scene(VIEW_WIDTH, VIEW_HEIGHT)) : null);
        }
    }

    /** First entry of video.snapshot.encodings (space separated), else png. */
    private static String defaultImageType() {
        String encodings = MIDletSystemProperties.getProperty("video.snapshot.encodings");
        if (encodings != null) {
            String[] entries = split(encodings.trim(), ' ');
            if ((entries.length > 0) && (entries[0].length() > 0)) {
                return entries[0];
            }
        }
        return "encoding=png";
    }

    private static String[] split(String text, char separator) {
        java.util.Vector parts = new java.util.Vector();
        int from = 0;
        while (from <= text.length()) {
            int to = text.indexOf(separator, from);
            if (to < 0) {
                to = text.length();
            }
            String part = text.substring(from, to).trim();
            if (part.length() > 0) {
                parts.addElement(part);
            }
            from = to + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** What the camera sees now: sky, hills, a house, and a sun crossing the sky every 20 s. */
    private BufferedImage scene(int width, int height) {
        long time;
        try {
            time = player.getMediaTime();
        }
        catch (IllegalStateException e) {
            time = 0;   // closed meanwhile
        }
        double phase = ((time / 1000L) % 20000L) / 20000.0;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = height * 2 / 3;
        g.setPaint(new GradientPaint(
            0, 0, new Color(40, 90, 200), 0, horizon, new Color(170, 210, 250)));
        g.fillRect(0, 0, width, horizon);
        int sun = height / 8;
        int sunX = (int) (phase * (width + 2 * sun)) - sun;
        int sunY = horizon / 2 - (int) (Math.sin(phase * Math.PI) * horizon / 3);
        g.setColor(new Color(255, 220, 60));
        g.fillOval(sunX - sun / 2, sunY - sun / 2, sun, sun);
        g.setColor(new Color(60, 150, 60));
        g.fillRect(0, horizon, width, height - horizon);
        g.setColor(new Color(40, 120, 40));
        g.fillOval(-width / 4, horizon - height / 8, width, height / 4);
        int houseX = width * 3 / 5;
        int houseW = width / 5;
        int houseH = height / 5;
        g.setColor(new Color(200, 80, 60));
        g.fillRect(houseX, horizon - houseH / 2, houseW, houseH);
        g.setColor(new Color(110, 50, 40));
        g.fillPolygon(
            new int[] { houseX - houseW / 8, houseX + houseW / 2, houseX + houseW * 9 / 8 },
            new int[] { horizon - houseH / 2, horizon - houseH, horizon - houseH / 2 }, 3);
        g.setColor(Color.WHITE);
        int m = Math.max(2, width / 20);
        int l = Math.max(4, width / 8);
        g.drawLine(m, m, m + l, m);
        g.drawLine(m, m, m, m + l);
        g.drawLine(width - m, m, width - m - l, m);
        g.drawLine(width - m, m, width - m, m + l);
        g.drawLine(m, height - m, m + l, height - m);
        g.drawLine(m, height - m, m, height - m - l);
        g.drawLine(width - m, height - m, width - m - l, height - m);
        g.drawLine(width - m, height - m, width - m, height - m - l);
        g.dispose();
        return image;
    }

    private static Image toLcdui(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(0, 0, width, height, argb, 0, width);
        return Image.createRGBImage(argb, width, height, false);
    }
}
