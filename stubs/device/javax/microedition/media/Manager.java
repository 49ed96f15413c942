/*
 * Stand-in for the phone's javax.microedition.media.Manager (JSR 135 MMAPI). It takes the place of
 * MicroEmulator 2.0.4's Manager (the stubs/device classes come first on the classpath) and keeps
 * that class's public members and their behaviour, except createPlayer(String), which returns null
 * in MicroEmulator. Here it gives stubs.media.HttpPlayer for http:// and https:// media URLs,
 * stubs.media.CapturePlayer for capture://image and capture://video, and a MediaException else.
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

    /** As in MicroEmulator: none are listed. */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    /** As in MicroEmulator: none are listed. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player player;
        if (locator.startsWith("http://") || locator.startsWith("https://")) {
            player = new HttpPlayer(locator);
        }
        else if (locator.equals("capture://image") || locator.equals("capture://video")) {
            player = new CapturePlayer(locator);
        }
        else {
            throw new MediaException("No player for " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** As in MicroEmulator: its sampled-audio or MIDI player for the types it plays, else null. */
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
        // Other types give null here, while MMAPI throws MediaException when no player can be
        // made.
        return null;
    }

    /** As in MicroEmulator: plays the note on its PC tone generator. */
    public static synchronized void playTone(int note, int duration, int volume)
        throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}
