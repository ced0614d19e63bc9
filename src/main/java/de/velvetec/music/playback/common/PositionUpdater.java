/*
 * Periodically pushes an audio engine's current position back into that same engine while switched
 * on. setRunning(true) schedules a tick after 500 ms. Each tick reschedules itself and then calls
 * updatePosition with getPosition. setRunning(false) removes the pending tick.
 */
package de.velvetec.music.playback.common;

import android.os.Handler;

import de.velvetec.music.playback.player.AudioEngine;

public final class PositionUpdater {

    /**
     * Checked at the start of each tick; a tick that sees false ends the chain without
     * rescheduling.
     */
    private boolean running;
    private final Handler handler;
    private final Runnable tickRunnable;
    private final AudioEngine engine;

    public PositionUpdater(AudioEngine engine) {
        this.engine = engine;
        // Reschedules itself every 500 ms while running and pushes the engine position
        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (PositionUpdater.this.isRunning()) {
                    PositionUpdater.this.handler.postDelayed(this, 500L);
                    PositionUpdater.this.getEngine().updatePosition(PositionUpdater.this.getEngine().getPosition());
                }
            }
        };
        // Bound to the Looper of the constructing thread, so ticks and updatePosition run on that
        // thread, and the constructor needs a thread that has a Looper.
        this.handler = new Handler();
    }

    public final void setRunning(boolean running) {
        this.running = running;
        if (running) {
            this.handler.postDelayed(this.tickRunnable, 500L);
        } else {
            this.handler.removeCallbacks(this.tickRunnable);
        }

    }

    public final boolean isRunning() {
        return this.running;
    }

    public final AudioEngine getEngine() {
        return this.engine;
    }
}
