/*
 * Adds main-thread polling to CastComponent. setPolling(true) posts a PollingRunnable after
 * intervalMillis; the runnable calls onPoll with the clock's elapsed time and posts again whenever
 * onPoll returns true. The polling flag records whether a run is pending, and onReset stops
 * polling.
 */
package com.google.android.gms.cast.controls;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.android.gms.common.util.Clock;

public abstract class PollingTask extends CastComponent {
    protected final Clock clock;
    private long intervalMillis;
    /**
     * Bound to the main looper, so onPoll always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected boolean polling;
    private Runnable pollTask;

    public PollingTask(String namespace, Clock clock, String senderName, String endpoint, long timeoutMs) {
        super(namespace, senderName, endpoint);
        this.clock = clock;
        this.pollTask = new PollingRunnable(this);
        this.intervalMillis = DateUtils.SECOND_IN_MILLIS;
        setPolling(false);
    }

    protected abstract boolean onPoll(long now);

    @Override
    public void onReset() {
        setPolling(false);
    }

    protected final void setPolling(boolean enabled) {
        if (this.polling != enabled) {
            this.polling = enabled;
            if (enabled) {
                this.handler.postDelayed(this.pollTask, this.intervalMillis);
            } else {
                this.handler.removeCallbacks(this.pollTask);
            }
        }
    }
}
