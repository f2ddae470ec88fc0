package com.google.android.gms.internal.ads;

import android.util.Log;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the SDK's
 * logger.
 */
public final class xe0 {
    public static void e(String message, Throwable t) {
        Log.e("Ads", message, t);
    }
}
