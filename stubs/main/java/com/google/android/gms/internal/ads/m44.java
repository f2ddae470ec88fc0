package com.google.android.gms.internal.ads;

import java.util.Objects;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the null
 * check of its providers.
 */
public final class m44 {
    public static void b(Object value) {
        Objects.requireNonNull(value);
    }
}
