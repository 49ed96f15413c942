/*
 * Stand-in for the phone's media player for http:// and https:// locators (JSR 135 MMAPI, what
 * Manager.createPlayer(String) gives for a media URL): realize() fetches the media over HTTP,
 * takes its type from the Content-Type header (or, when that says nothing, from the first bytes
 * or the file name) and its duration from the content itself: WAV/AU/AIFF by their headers,
 * MIDI by its sequence, MP3 by its first frame's bit rate. Other types are refused with a
 * MediaException, as on a phone without the codec. While started, its media time runs to the
 * duration and the sound is handed to MicroEmulator's own player for the type where it has one
 * (audio/x-wav, audio/basic, audio/midi, and audio/mpeg if Java Sound reads it); where the
 * machine has no sound output line it plays on silently, with the same clock and events.
 * Has a VolumeControl (level 0-100, mute).
 */
package stubs.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class HttpPlayer extends BasePlayer {

    /**
     * Kilobits per second by bitrate index (1-14), one row each for MPEG-1 layers I, II, III and
     * MPEG-2/2.5 layer I, layers II and III.
     */
    private static final int[][] MPEG_KBPS = {
        { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
    };

    private final String locator;
    private byte[] data;
    private String contentType;
    /** The type to hand to MicroEmulator's Manager for sound, or null for none. */
    private String soundType;
    private Player sound;
    private final Volume volume = new Volume();

    public HttpPlayer(String locator) {
        this.locator = locator;
    }

    protected void doRealize() throws MediaException {
        String header;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(locator).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new MediaException("HTTP " + code + " for " + locator);
                }
                header = connection.getContentType();
                data = readAll(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            throw new MediaException("Cannot fetch " + locator + ": " + e);
        }
        contentType = typeOf(header);
        String kind = kind(contentType);
        if (kind.equals("audio/x-wav") || kind.equals("audio/basic")
            || kind.equals("audio/x-aiff"))
        {
            duration = sampledDuration();
            soundType = kind.equals("audio/x-aiff") ? null : kind;
        }
        else if (kind.equals("audio/midi")) {
            try {
                duration = MidiSystem.getSequence(new ByteArrayInputStream(data))
                    .getMicrosecondLength();
            }
            catch (InvalidMidiDataException e) {
                throw new MediaException("Bad MIDI data: " + e.getMessage());
            }
            catch (IOException e) {
                throw new MediaException("Bad MIDI data: " + e.getMessage());
            }
            soundType = kind;
        }
        else if (kind.equals("audio/mpeg")) {
            duration = mpegDuration();
            soundType = javaSoundReads() ? kind : null;
        }
        else {
            throw new MediaException("Unsupported content type " + contentType);
        }
        if ((soundType != null) && !soundOutput()) {
            soundType = null;
        }
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    protected Control control(String name) {
        return "VolumeControl".equals(name) ? volume : null;
    }

    protected Control[] controls() {
        return new Control[] { volume };
    }

    protected void started(long from) {
        soundOn(from);
    }

    protected void stopped() {
        soundOff();
    }

    protected void closed() {
        soundOff();
        data = null;
    }

    private void soundOn(long from) {
        if ((soundType == null) || (sound != null) || volume.muted || (volume.level == 0)) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), soundType);
            if (player != null) {
                if (from > 0) {
                    player.setMediaTime(from);
                }
                player.start();
            }
            sound = player;
        }
        catch (Exception e) {
            // no sound output on this machine (Java Sound has no line): play on silently
            soundType = null;
        }
    }

    private void soundOff() {
        if (sound != null) {
            Player player = sound;
            sound = null;
            player.close();
        }
    }

    /** Type from the header, or when it says nothing useful, from the first bytes or the name. */
    private String typeOf(String header) {
        if (header != null) {
            int semicolon = header.indexOf(';');
            if (semicolon >= 0) {
                header = header.substring(0, semicolon);
            }
            header = header.trim().toLowerCase();
            if ((header.length() > 0) && !header.equals("application/octet-stream")
                && !header.equals("content/unknown"))
            {
                return header;
            }
        }
        if (startsWith(0, "RIFF") && startsWith(8, "WAVE")) {
            return "audio/x-wav";
        }
        if (startsWith(0, ".snd")) {
            return "audio/basic";
        }
        if (startsWith(0, "FORM") && (startsWith(8, "AIFF") || startsWith(8, "AIFC"))) {
            return "audio/x-aiff";
        }
        if (startsWith(0, "MThd")) {
            return "audio/midi";
        }
        if (startsWith(0, "ID3") || (frameAt(0) > 0)) {
            return "audio/mpeg";
        }
        String path = locator;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String byName = URLConnection.guessContentTypeFromName(path);
        if (byName == null) {
            String lower = path.toLowerCase();
            if (lower.endsWith(".mp3")) {
                byName = "audio/mpeg";
            }
            else if (lower.endsWith(".mid") || lower.endsWith(".midi")) {
                byName = "audio/midi";
            }
        }
        return (byName != null) ? byName : "application/octet-stream";
    }

    /** The name MicroEmulator's Manager uses for the same kind of content. */
    private static String kind(String type) {
        if (type.equals("audio/x-wav") || type.equals("audio/wav") || type.equals("audio/wave")
            || type.equals("audio/vnd.wave"))
        {
            return "audio/x-wav";
        }
        if (type.equals("audio/basic") || type.equals("audio/au")) {
            return "audio/basic";
        }
        if (type.equals("audio/x-aiff") || type.equals("audio/aiff")) {
            return "audio/x-aiff";
        }
        if (type.equals("audio/midi") || type.equals("audio/mid") || type.equals("audio/x-midi")
            || type.equals("audio/sp-midi"))
        {
            return "audio/midi";
        }
        if (type.equals("audio/mpeg") || type.equals("audio/mp3") || type.equals("audio/mpeg3")
            || type.equals("audio/x-mp3"))
        {
            return "audio/mpeg";
        }
        return type;
    }

    /** Frames over frame rate, from the file's header (or by counting when it does not say). */
    private long sampledDuration() throws MediaException {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat format = in.getFormat();
            long frames = in.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED) {
                long bytes = 0;
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    bytes += read;
                }
                frames = bytes / Math.max(1, format.getFrameSize());
            }
            if (format.getFrameRate() <= 0) {
                throw new MediaException("No frame rate in " + contentType + " content");
            }
            return (long) (frames * 1000000.0 / format.getFrameRate());
        }
        catch (UnsupportedAudioFileException e) {
            throw new MediaException("Bad " + contentType + " content: " + e.getMessage());
        }
        catch (IOException e) {
            throw new MediaException("Bad " + contentType + " content: " + e.getMessage());
        }
    }

    /** Audio bytes over the bit rate of the first MPEG audio frame (exact for a constant rate). */
    private long mpegDuration() throws MediaException {
        int start = 0;
        if (startsWith(0, "ID3") && (data.length >= 10)) {
            start = 10 + (((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14)
                | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f));
        }
        int end = data.length;
        if ((end >= 128) && startsWith(end - 128, "TAG")) {
            end -= 128;
        }
        for (int i = start; i + 4 <= end; i++) {
            int kbps = frameAt(i);
            if (kbps > 0) {
                return (end - i) * 8000L / kbps;
            }
        }
        throw new MediaException("No MPEG audio frame in the content");
    }

    /** Bit rate in kbit/s of an MPEG audio frame header at offset, or 0 if there is none. */
    private int frameAt(int offset) {
        if ((data == null) || (offset + 4 > data.length)) {
            return 0;
        }
        int b1 = data[offset] & 0xff;
        int b2 = data[offset + 1] & 0xff;
        int b3 = data[offset + 2] & 0xff;
        if ((b1 != 0xff) || ((b2 & 0xe0) != 0xe0)) {
            return 0;
        }
        int version = (b2 >> 3) & 3;   // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5, 1: reserved
        int layer = (b2 >> 1) & 3;     // 3: layer I, 2: II, 1: III, 0: reserved
        int index = (b3 >> 4) & 15;
        int rate = (b3 >> 2) & 3;
        if ((version == 1) || (layer == 0) || (index == 0) || (index == 15) || (rate == 3)) {
            return 0;
        }
        int table;
        if (version == 3) {
            table = 3 - layer;
        }
        else {
            table = (layer == 3) ? 3 : 4;
        }
        return MPEG_KBPS[table][index - 1];
    }

    /** Whether Java Sound has an output line here (a machine without a sound card has none). */
    private static boolean soundOutput() {
        try {
            return AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class))
                || AudioSystem.isLineSupported(new Line.Info(Clip.class));
        }
        catch (Exception e) {
            return false;
        }
    }

    private boolean javaSoundReads() {
        try {
            AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private boolean startsWith(int offset, String magic) {
        if ((data == null) || (offset < 0) || (offset + magic.length() > data.length)) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[offset + i] != (byte) magic.charAt(i)) {
                return false;
            }
        }
        return true;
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

    /** Level 0-100 and mute; mute (or level 0) silences the sound, the clock runs on. */
    private final class Volume implements VolumeControl {
        int level = 100;
        boolean muted;

        public int setLevel(int newLevel) {
            if (newLevel < 0) {
                newLevel = 0;
            }
            if (newLevel > 100) {
                newLevel = 100;
            }
            synchronized (HttpPlayer.this) {
                if (newLevel != level) {
                    level = newLevel;
                    followVolume();
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
            }
            return newLevel;
        }

        public int getLevel() {
            synchronized (HttpPlayer.this) {
                return level;
            }
        }

        public void setMute(boolean mute) {
            synchronized (HttpPlayer.this) {
                if (mute != muted) {
                    muted = mute;
                    followVolume();
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
            }
        }

        public boolean isMuted() {
            synchronized (HttpPlayer.this) {
                return muted;
            }
        }

        private void followVolume() {
            if (muted || (level == 0)) {
                soundOff();
            }
            else if (getState() == STARTED) {
                soundOn(getMediaTime());
            }
        }
    }
}
