package com.google.android.gms.internal.ads;

/**
 * Told when the app goes to the foreground, where ll connects, or to the background, where it
 * disconnects.
 */
final class il implements b2.t_2.a_2 {
    private final ll a;

    il(ll client) {
        this.a = client;
    }

    @Override
    public final void a(boolean inForeground) {
        if (inForeground) {
            ll.g(this.a);
        } else {
            // Background disconnects through ll.h, the same call as hl's quiet-period task.
            ll.h(this.a);
        }
    }
}
