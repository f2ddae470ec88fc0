package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: a listener
 * and the executor that it runs on.
 */
public final class w81 {
    private final em1 a;
    private final za3 b;

    public w81(em1 listener, za3 executor) {
        this.a = listener;
        this.b = executor;
    }
}
