/*
 * Form that either plays a media URL through an MMAPI Player or, through takeSnapshot, opens a
 * camera viewfinder to capture a photo. startPlayback creates, prefetches, realizes and starts the
 * player, and updateProgress labels a gauge at each stage. A known duration adds a 0-100 gauge
 * that ProgressTask moves every second; an unknown duration adds a running gauge. The Snap command
 * starts SnapshotTask on a new thread, which calls capturePhoto to put the image in
 * PicoRSS.photoData. stop closes the player, cancels the timer, and returns to returnForm or
 * PicoRSS.inputBox.
 */
package com.weldatec.PicoRSS;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.weldatec.image.ImageLoader;

/**
 * Form that plays a media URL or shows the camera viewfinder for taking
 * a photo.
 */
public final class MediaPlayerForm extends Form implements CommandListener, ItemStateListener, PlayerListener
{

    private String url;
    private Player player;
    private Display display;
    private Form returnForm;
    private VolumeControl volumeControl;
    private Command backCommand;
    private Command stopCommand;
    private Command volumeCommand;
    private Command muteCommand;
    private Command unmuteCommand;
    private Command snapCommand;
    private Form volumeForm;
    private Gauge volumeGauge;
    private boolean showStatus;
    private ImageLoader camera;
    private long duration;
    /**
     * MMAPI times are in microseconds, so this holds the microseconds per gauge percent. It stays
     * -1 until updateProgress sees a known duration.
     */
    long stepSize;
    private int progressIndex;
    /**
     * Package-visible, as is ended, so ProgressTask can read it directly.
     */
    Gauge progressGauge;
    private Timer timer;
    /**
     * Set by playerUpdate when playback ends or stops. ProgressTask reads it so it stops moving
     * the gauge.
     */
    boolean ended;
    /**
     * Set only by capturePhoto's fallback over formats. It stays null when
     * PicoRSS.snapshotEncodings is set.
     */
    private String photoType = null;
    private Command callbackCommand;

    public MediaPlayerForm(
        Display display,
        String url,
        Form returnForm,
        boolean showStatus,
        ImageLoader camera,
        Command callbackCommand
    ) {
        super("WeldaTec Media player");
        // returnForm doubles as a running log of status lines while showStatus is on.
        if (showStatus) {
            returnForm.append("Starting media player\n");
        }
        this.camera = camera;
        this.url = url;
        player = null;
        this.display = display;
        this.returnForm = returnForm;
        this.showStatus = showStatus;
        this.callbackCommand = callbackCommand;
        
        stepSize = -1;
        progressGauge = null;
        timer = null;
        progressIndex = -1;
        ended = false;

        // All the commands are created here, but only Back is added now. startPlayback adds Stop,
        // Volume and Mute once playback succeeds.
        volumeCommand = new Command("Volume", Command.SCREEN, 3);
        backCommand = new Command("Back", Command.SCREEN, 2);
        stopCommand = new Command("Stop", Command.STOP, 2);
        muteCommand = new Command("Mute", Command.SCREEN, 4);
        unmuteCommand = new Command("Mute off", Command.SCREEN, 4);

        addCommand(backCommand);
    }

    /**
     * Stops playback, cancels the progress timer and returns to the
     * previous screen.
     */
    public final void stop(
        boolean ok
    ) {
        // This reuses the Stop command's path, which closes the player and drops the Stop command,
        // before the timer is cancelled.
        commandAction(stopCommand, this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if ((ok == false) && (showStatus)) {
            returnForm.append("Unable to play this media URL\n");
        }
        if (showStatus) {
            returnForm.append("Media player shutdown\n");
        }
        // With status logging off and a text box open, control returns to that box instead of the
        // form.
        if ((showStatus == false) && (PicoRSS.inputBox != null)) {
            this.display.setCurrent(PicoRSS.inputBox);
        }
        else {
            this.display.setCurrent(returnForm);
        }
    }

    public final boolean startPlayback() {

        try {
            // Each stage is labelled through updateProgress before it runs, so the gauge shows the
            // stage that is still in progress.
            player = Manager.createPlayer(url);
            player.addPlayerListener(this);
            player.setLoopCount(1);
            updateProgress("Fetching");
            player.prefetch();
            updateProgress("Buffering");
            player.realize();
            String contentType = player.getContentType();
            // Video content is passed with this form to the ImageLoader only when one was
            // supplied; other content plays without it.
            if ((contentType.startsWith("video/")) && (camera != null)) {
                camera.attachPlayer(player, this);
            }
            updateProgress("Starting");
            player.start();
            updateProgress("Playing");
            // When the player has no VolumeControl this is null, and the Volume and Mute commands
            // below are not added.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
        }
        catch (Exception e) {
            return false;
        }

        addCommand(stopCommand);
        if (volumeControl != null) {
            addCommand(volumeCommand);
            addCommand(muteCommand);
        }

        return true;
    }

    public final String takeSnapshot() {
        String result = null;
        try {
            // If the first locator fails, the other of the two camera locators is tried, and any
            // other URL is retried once. A second failure falls through to the outer catches.
            try {
                player =
                    Manager.createPlayer(url);
            }
            catch (Exception e) {
                String retryUrl;
                if ("capture://video".equals(url)) {
                    retryUrl = "capture://image";
                }
                else if ("capture://image".equals(url)) {
                    retryUrl = "capture://video";
                }
                else {
                    retryUrl = url;
                }
                player = Manager.createPlayer(retryUrl);
            }
            player.realize();
            // A false result from attachPlayer becomes the error message instead of a live
            // viewfinder.
            if (camera.attachPlayer(player, this) == false) {
                result = "Could not obtain video controller for the camera";
            }
            else {
                snapCommand = new Command("Snap photo", Command.SCREEN, 1);
                addCommand(snapCommand);
                // Registers this form as the listener so that Snap and Back reach commandAction.
                setCommandListener(this);
                player.start();
            }
        }
        catch (java.lang.SecurityException se) {
            result = "PicoRSS does not have adequate permissions to access the camera";
        }
        catch (MediaException e) {
            result = "Cannot create an internal player for the camera";
        }
        catch (IOException e) {
            result = "Problem connecting to the camera interface";
        }
        catch (Exception e) {
            result = "Exception: " + e.getMessage();
        }
        // Any error shuts the player down and leaves the viewfinder; a null result means the
        // viewfinder is live.
        if (result != null) {
            stop(false);
        }
        return result;
    }

    public final String getPhotoType() { return photoType; }

    /**
     * Respond to commands, including confirmation
     * @param c the Command that was activated
     * @param s the Displayable on which this event occurred
     */
    public final void commandAction(
        Command c,
        Displayable s
    ) {
        if (c == stopCommand) {
            if (player != null) {
                player.close();
                player = null;
            }
            removeCommand(stopCommand);
        }
        else if (c == volumeCommand) {
            volumeForm = PicoRSS.createForm("Volume");
            // The 0-100 level maps onto a 0-10 slider by integer division, e.g. level 73 starts
            // the slider at 7.
            volumeGauge = new Gauge(
                null,
                true, 
                10,
                volumeControl.getLevel()/10);

            volumeForm.append(volumeGauge);
            volumeForm.addCommand(backCommand);
            volumeForm.setCommandListener(this);
            volumeForm.setItemStateListener(this);
            display.setCurrent(volumeForm);
        }
        else if (c == muteCommand) {
            volumeControl.setMute(true);
            removeCommand(muteCommand);
            addCommand(unmuteCommand);
        }
        else if (c == unmuteCommand) {
            volumeControl.setMute(false);
            removeCommand(unmuteCommand);
            addCommand(muteCommand);
        }
        else if (c == backCommand) {
            // Back on the volume screen only returns to the player; Back anywhere else stops
            // playback entirely.
            if (s == volumeForm) {
                display.setCurrent(this);
            }
            else {
                stop(true);
            }
        }
        else if (c == snapCommand) {
            PicoRSS.showProgress("Processing photo");
            // Capture and decoding run on their own thread so this command callback returns at
            // once.
            new Thread(new SnapshotTask(this)).start();
        }
        else if (camera != null) {
            // Commands this form does not own are forwarded to the camera helper.
            camera.handleCommand(c);
        }
    }

    public final void itemStateChanged(
        Item item
    ) {
        if (item == volumeGauge) {
            if (volumeControl.isMuted()) {
                // Moving the slider while muted first unmutes, through the same path as the Mute
                // off command, so the commands stay in step.
                commandAction(unmuteCommand, this);
            }
            // The slider's 0-10 value becomes a 0-100 level, e.g. 7 gives 70.
            volumeControl.setLevel(volumeGauge.getValue() * 10);
        }
    }

    private void updateProgress(
        String status
    ) {
        if (stepSize == -1) {
            duration = player.getDuration();
            // With an unknown duration, a running gauge is appended only once. Because stepSize
            // stays -1, each later call checks the duration again and can switch to a percentage
            // gauge.
            if (duration == Player.TIME_UNKNOWN) {
                if (progressGauge == null) {
                    progressGauge =
                        new Gauge(
                            null,
                            false,
                            Gauge.INDEFINITE,
                            Gauge.CONTINUOUS_RUNNING);
                    progressIndex = append(progressGauge);
                }
            }
            else {
                if (progressGauge != null) {
                    // This removes the running gauge at its stored index before the percentage
                    // gauge replaces it.
                    delete(progressIndex);
                }
                // Example: a 30,000,000 µs (30 s) clip gives a stepSize of 300,000, so a media
                // time of 15,000,000 shows as 50.
                stepSize = duration / 100L;
                progressGauge = new Gauge(null, false, 100, 0);
                progressIndex = append(progressGauge);
                timer = new Timer();
                // The timer fires at once and then every 1000 ms until stop cancels it.
                timer.schedule(new ProgressTask(this), 0, 1000);
            }
        }
        if (progressGauge != null) {
            progressGauge.setLabel(status);
        }
    }

    public final void playerUpdate(
        Player player,
        String event,
        Object eventData
    ) {
        if (
            (event == PlayerListener.END_OF_MEDIA) ||
            (event == PlayerListener.STOPPED)
        ) {
            // Setting ended keeps ProgressTask from overwriting the final 0 or 100 written below.
            ended = true;
            removeCommand(stopCommand);
            if (progressGauge != null) {
                if (duration == Player.TIME_UNKNOWN) {
                    progressGauge.setValue(0);
                }
                else {
                    progressGauge.setValue(100);
                }
                progressGauge.setLabel("Done");
            }
        }
    }

    /**
     * The static accessors let SnapshotTask and ProgressTask reach private fields without instance
     * getters.
     */
    static Player getPlayer(MediaPlayerForm form) { return form.player; }

    static void capturePhoto(MediaPlayerForm form) throws MediaException {
        // Cleared first so that a failed capture leaves no earlier photo behind.
        PicoRSS.photoData = null;
        // try common image formats

        if (form.camera != null) {
            // When encodings are known, getSnapshot is called with null for the default format.
            if (PicoRSS.snapshotEncodings != null) {
                PicoRSS.photoData =
                    form.camera.getSnapshot(null);
            }
            else {
                // Otherwise it tries jpg, then jpeg, then png. A png failure throws the
                // MediaException on to the caller.
                form.photoType = "jpg";
                try {
                    PicoRSS.photoData =
                        form.camera.getSnapshot(form.photoType);
                }
                catch (MediaException e) {
                    form.photoType = "jpeg";
                    try {
                        PicoRSS.photoData =
                            form.camera.getSnapshot(form.photoType);
                    }
                    catch (MediaException e1) {
                        form.photoType = "png";
                        PicoRSS.photoData =
                            form.camera.getSnapshot(form.photoType);
                    }
                }
            }
            // The player is closed once a capture call returns, whether or not it gave data.
            form.player.close();
            form.player = null;
            // The callback command appears on returnForm only when a photo exists and a command
            // was supplied; photoAttached records that.
            if ((PicoRSS.photoData != null) && (form.callbackCommand != null)) {
                form.returnForm.addCommand(form.callbackCommand);
                PicoRSS.photoAttached = true;
            }
        }
    }

    static Form getReturnForm(MediaPlayerForm form) { return form.returnForm; }
    static Display getDisplay(MediaPlayerForm form) { return form.display; }
}
