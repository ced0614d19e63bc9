package com.google.android.gms.cast.controls;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

public abstract class CastPendingResult<R extends Result> extends BaseImplementation.ApiMethodImpl<R, Api.AnyClient> {
    public CastPendingResult(GoogleApiClient client) {
        // Results are tied to the Cast API on the given client.
        super(com.google.android.gms.cast.Cast.API, client);
    }

    // Always completes with INVALID_REQUEST; the given code is not used.
    public final void fail(int statusCode) {
        setResult(createFailedResult(new Status(CastStatusCodes.INVALID_REQUEST)));
    }
}
