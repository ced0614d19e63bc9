package de.velvetec.music.util;

import c.a.a.ag;
import c.a.a.q;
import c.a.a.x;

import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.CoroutineContext;
import kotlin.f.a.m;
import kotlin.p;

public final class CoroutineHelperKt {
    /**
     * Starts the block on the context returned by c.a.a.a.b_2.a(); the trailing 2 is a default
     * mask for the second argument, which is passed as null.
     */
    public static final ag launchDefault(m<? super q, ? super Continuation<? super p>, ? extends Object> block) {
        return c.a.a.c_2.a(c.a.a.a.b_2.a(), null, block, 2, null);
    }

    /**
     * Runs the block under the given context and suspends the caller until its result is
     * available.
     */
    public static final <T> Object awaitWithContext(CoroutineContext coroutineContext, m<? super q, ? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> continuation) throws Throwable {
        return x.a(coroutineContext, null, block, 2, null).a((Continuation) continuation);
    }

    /**
     * Default-argument bridge: when mask bit 0 is set, the passed context is ignored and c.a.a.h.a
     * is used.
     */
    public static Object awaitWithContext(CoroutineContext coroutineContext, m block, Continuation continuation, int mask, Object obj) throws Throwable {
        // bit 0 of the mask selects the default context
        if ((mask & 1) != 0) {
            coroutineContext = c.a.a.h.a;
        }
        return awaitWithContext(coroutineContext, block, continuation);
    }

    public static final ag launchUnconfined(m<? super q, ? super Continuation<? super p>, ? extends Object> block) {
        return c.a.a.c_2.a(c.a.a.h.a, null, block, 2, null);
    }

    /**
     * Starts the block on the given context and suspends the caller until it finishes, with no
     * result value.
     */
    public static final Object joinWithContext(CoroutineContext coroutineContext, m<? super q, ? super Continuation<? super p>, ? extends Object> block, Continuation<? super p> continuation) throws Throwable {
        return c.a.a.c_2.a(coroutineContext, null, block, 2, null).b(continuation);
    }

    public static Object joinWithContext(CoroutineContext coroutineContext, m block, Continuation continuation, int mask, Object obj) throws Throwable {
        // bit 0 of the mask selects the default context
        if ((mask & 1) != 0) {
            coroutineContext = c.a.a.h.a;
        }
        return joinWithContext(coroutineContext, block, continuation);
    }
}
