package com.google.android.gms.cast.controls;

import java.io.IOException;

/**
 * The channel a {@link CastComponent} sends through: the owner of the cast connection implements it.
 */
public interface MessageCallback {

    /** Sends message on namespace to targetId (null: every receiver). */
    void sendMessage(String namespace, String message, long requestId, String targetId) throws IOException;

    /** The channel's clock in milliseconds, the time base of the component's requests. */
    long getCurrentTime();
}
