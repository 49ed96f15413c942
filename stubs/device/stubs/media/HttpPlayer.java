/*
 * Stand-in for the phone's player for http:// and https:// media URLs (JSR 135 MMAPI, what
 * Manager.createPlayer(String) gives for one): realize() fetches the media; its type is the
 * Content-Type header's and its duration comes from the audio header as Java Sound reads it (WAV;
 * AU and AIFF come with it). Content Java Sound cannot read is refused with a MediaException, as on
 * a phone without the codec. While started, the media time runs to the duration, and the sound is
 * handed on to MicroEmulator's own Manager.createPlayer(InputStream, type) where it plays the type;
 * without a sound output it plays on silently. VolumeControl: level 0-100 and mute; MicroEmulator's
 * players have no volume, so mute or level 0 silences the sound; any other level is only stored.
 */
package stubs.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class HttpPlayer extends BasePlayer {

    private final String locator;
    private byte[] data;
    /** MicroEmulator's player while the sound is on, else null. */
    private Player sound;
    private final Volume volume = new Volume();

    public HttpPlayer(String locator) {
        this.locator = locator;
    }

    protected void doRealize() throws MediaException {
        try {
            URLConnection connection = new URL(locator).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String type = connection.getContentType();
            data = readAll(connection.getInputStream());
            contentType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            long frames = audio.getFrameLength();
            float rate = audio.getFormat().getFrameRate();
            if ((frames < 0) || (rate <= 0)) {
                throw new MediaException("No length in the header of " + locator);
            }
            duration = (long) (frames * 1000000.0 / rate);
        }
        catch (IOException | UnsupportedAudioFileException e) {
            throw new MediaException("Cannot play " + locator + ": " + e);
        }
    }

    public Control getControl(String type) {
        // A full class name gives null here, while MMAPI also accepts it.
        return "VolumeControl".equals(type) ? volume : null;
    }

    public Control[] getControls() {
        return new Control[] { volume };
    }

    /** Sound on while started and audible, off otherwise. */
    protected void clockChanged() {
        boolean audible = (getState() == STARTED) && !volume.muted && (volume.level > 0);
        if (!audible && (sound != null)) {
            sound.close();
            sound = null;
        }
        else if (audible && (sound == null)) {
            try {
                sound = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
                if (sound != null) {
                    sound.setMediaTime(getMediaTime());
                    sound.start();
                }
            }
            catch (Exception e) {   // no sound output on this machine
                sound = null;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    private final class Volume implements VolumeControl {
        int level = 100;
        boolean muted;

        public int setLevel(int newLevel) {
            synchronized (HttpPlayer.this) {
                // No VOLUME_CHANGED event follows, while MMAPI posts one on a level or mute
                // change.
                level = Math.max(0, Math.min(100, newLevel));
                clockChanged();
                return level;
            }
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            synchronized (HttpPlayer.this) {
                muted = mute;
                clockChanged();
            }
        }

        public boolean isMuted() {
            return muted;
        }
    }
}
