package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the cache-
 * service connection. Its service caches nothing: it answers 0 and an empty ml.
 */
public final class ol extends v2.c_2 {
    private final rl a = new rl() {
        @Override
        public long t3(pl request) {
            return 0L;
        }

        @Override
        public ml G5(pl request) {
            return new ml();
        }

        @Override
        public ml Y4(pl request) {
            return new ml();
        }
    };

    public ol(Context context, Looper looper, a_2 callbacks, b_2 listener) {
        super(context, looper, callbacks, listener);
    }

    /** The service takes the newer calls. */
    public final boolean j0() {
        return true;
    }

    /** The connected service. */
    public final rl p0() {
        return a;
    }
}
