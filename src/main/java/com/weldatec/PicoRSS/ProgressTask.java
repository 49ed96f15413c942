/*
 * Timer task, scheduled every second by updateProgress, that moves the percentage gauge to the
 * player's current media time.
 */
package com.weldatec.PicoRSS;

import java.util.TimerTask;

import javax.microedition.media.Player;

final class ProgressTask extends TimerTask {

    private final MediaPlayerForm owner;

    ProgressTask(MediaPlayerForm owner) { this.owner = owner; }

    public final void run() {
        if (
            (owner.ended == false) &&
            (owner.progressGauge != null) &&
            (MediaPlayerForm.getPlayer(owner) != null)
        ) {
            long time = MediaPlayerForm.getPlayer(owner).getMediaTime();
            if (time != Player.TIME_UNKNOWN) {
                // Media time divided by the microseconds per percent gives the gauge value, e.g.
                // 12,000,000 / 300,000 = 40.
                owner.progressGauge.setValue((int)(time / owner.stepSize));
            }
        }
    }
}
