/*
 * Returns a set holding one w81, built from ((fm1) b).b() and the executor kf0.a, when the value
 * looked up for wq.w4 is true, and an empty set otherwise. m44.b is applied to both the executor
 * and the set.
 */
package com.google.android.gms.internal.ads;

import java.util.Collections;
import java.util.Set;

public final class ll1 implements d44 {
    private final r44 a;
    private final r44 b;

    public ll1(r44 a, r44 b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final Object b() {
        Set<Object> set;
        za3 executor = kf0.a;
        m44.b(executor);
        em1 source = ((fm1) this.b).b();
        if (((Boolean) c2.y_2.c().b(wq.w4)).booleanValue()) {
            set = Collections.singleton(new w81(source, executor));
        } else {
            set = Collections.emptySet();
        }
        m44.b(set);
        return set;
    }
}
