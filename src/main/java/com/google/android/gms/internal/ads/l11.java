/*
 * Declares one callback, x, that takes a c2.z2_2 value.
 */
package com.google.android.gms.internal.ads;

public interface l11 {
    void x(c2.z2_2 value);
}
