package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: an ad event
 * listener.
 */
public final class em1 {
}
