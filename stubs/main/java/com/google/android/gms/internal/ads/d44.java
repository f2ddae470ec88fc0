package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: a provider
 * factory.
 */
public interface d44 extends r44 {
}
