/*
 * Base for a component bound to one non-empty namespace. Subclasses override onMessage, onReset
 * and onTick, and send through a MessageCallback set with setCallback. Passing null to setCallback
 * calls onReset. Both sendMessage and getCurrentTime read the callback, so one must be set before
 * either is called, or the call throws NullPointerException.
 */
package com.google.android.gms.cast.controls;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import java.io.IOException;

public class CastComponent {
    private MessageCallback callback;
    private final String namespace;
    protected final MessageSender sender;

    protected CastComponent(String namespace, String senderName, String endpoint) {
        // A null or empty namespace is rejected here, before any field is assigned.
        Preconditions.checkNotEmpty(namespace);
        this.namespace = namespace;
        this.sender = new MessageSender(senderName);
        setEndpoint(endpoint);
    }

    public void onMessage(String message) {
    }

    public void onReset() {
    }

    public void onTick(long time, int status) {
    }

    public final void setCallback(MessageCallback callback) {
        this.callback = callback;
        if (this.callback == null) {
            onReset();
        }
    }

    public final void setEndpoint(String endpoint) {
        // A null or empty endpoint is ignored, so the sender keeps whatever endpoint it was given
        // earlier.
        if (!TextUtils.isEmpty(endpoint)) {
            this.sender.setEndpoint(endpoint);
        }
    }

    // The last argument is not forwarded; the callback always receives null there.
    protected final void sendMessage(String message, long requestId, String targetId) throws IOException {
        this.callback.sendMessage(this.namespace, message, requestId, null);
    }

    protected final long getCurrentTime() {
        return this.callback.getCurrentTime();
    }

    public final String getNamespace() {
        return this.namespace;
    }
}
