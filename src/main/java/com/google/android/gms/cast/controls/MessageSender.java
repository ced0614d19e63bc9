package com.google.android.gms.cast.controls;

import com.google.android.gms.cast.internal.Logger;

/**
 * A component's log: the cast library's Logger under the sender's tag, whose lines carry the
 * endpoint (the session label) as a "[endpoint]" prefix.
 */
public class MessageSender extends Logger {

    /**
     * senderName is the tag under which the base logger writes its lines.
     */
    public MessageSender(String senderName) {
        super(senderName);
    }

    /** Sets the "[endpoint]" prefix of the log lines (Logger's own setter). */
    public final void setEndpoint(String endpoint) {
        zzae(endpoint);
    }
}
