package com.google.android.gms.cast.controls;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class CastPendingResult<R extends Result> extends AbstractPendingResult<R, CastResult> {
    public CastPendingResult(GoogleApiClient client) {
        // Results are tied to the Cast client key on the given client.
        super(com.google.android.gms.cast.Cast.CLIENT_KEY, client);
    }

    // Always completes with status 2001; the given code is not used.
    public final void fail(int statusCode) {
        setResult(createFailedResult(new Status(2001)));
    }
}
