package com.google.android.gms.internal.ads;

/**
 * Connection-failed listener of ll: it drops the connection and the service.
 */
final class kl implements v2.c_2.b_2 {
    private final ll a;

    kl(ll client) {
        this.a = client;
    }

    @Override
    public final void onConnectionFailed() {
        // Does what jl does on suspension, under the same lock.
        synchronized (ll.e(this.a)) {
            ll.k(this.a, null);
            ll.f(this.a, ll.c(this.a));
        }
    }
}
