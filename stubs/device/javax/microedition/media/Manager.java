/*
 * Stand-in for the phone's javax.microedition.media.Manager (JSR 135 MMAPI). It takes the place of
 * MicroEmulator 2.0.4's Manager (the stubs/device classes come first on the classpath) and keeps
 * all of that class's public members with the same behaviour; the one change is
 * createPlayer(String), which in MicroEmulator returns null. Here it gives:
 *   http:// and https://         stubs.media.HttpPlayer, which fetches and plays the media;
 *   capture://image, capture://video  stubs.media.CapturePlayer, a camera with a VideoControl;
 * and a MediaException for any other locator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.media.CapturePlayer;
import stubs.media.HttpPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public Manager() {
    }

    /** As in MicroEmulator: no content types are listed. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As in MicroEmulator: no protocols are listed. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String lower = locator.toLowerCase();
        Player player;
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            player = new HttpPlayer(locator);
        }
        else if (lower.startsWith("capture://")) {
            player = new CapturePlayer(locator);
        }
        else {
            throw new MediaException("No player for locator " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /**
     * As in MicroEmulator: sampled audio (audio/x-wav, audio/basic, audio/mpeg) goes to its
     * SampledAudioPlayer, audio/midi to its MidiAudioPlayer, any other type gives null.
     */
    public static Player createPlayer(InputStream stream, String type)
        throws IOException, MediaException
    {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** As in MicroEmulator: plays the note on its PC tone generator. */
    public static synchronized void playTone(int note, int duration, int volume)
        throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}
