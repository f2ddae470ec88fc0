package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: a provider.
 */
public interface r44 {
    Object b();
}
