/*
 * Runs one poll of a PollingTask when its handler fires.
 */
package com.google.android.gms.cast.controls;

final class PollingRunnable implements Runnable {
    private PollingTask task;

    PollingRunnable(PollingTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Cleared first so that setPolling(true) sees a change and posts the next run.
        this.task.polling = false;
        this.task.setPolling(this.task.onPoll(this.task.clock.elapsedRealtime()));
    }
}
