package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the
 * provider of an em1.
 */
public final class fm1 implements r44 {
    @Override
    public final em1 b() {
        return new em1();
    }
}
