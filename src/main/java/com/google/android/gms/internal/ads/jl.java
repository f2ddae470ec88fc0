package com.google.android.gms.internal.ads;

/**
 * Connection callbacks of ll: on connect the client takes the service of its connection, and on
 * suspension it drops both, so that requests fall back until it connects again.
 */
final class jl implements v2.c_2.a_2 {
    private final ll a;

    jl(ll client) {
        this.a = client;
    }

    @Override
    public final void onConnected() {
        // Same lock as the suspension and failure paths, so service and connection change
        // together.
        synchronized (ll.e(this.a)) {
            ol connection = ll.c(this.a);
            // With no connection left, no service is taken and requests keep falling back.
            if (connection != null) {
                ll.k(this.a, connection.p0());
            }
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        synchronized (ll.e(this.a)) {
            ll.k(this.a, null);
            ll.f(this.a, ll.c(this.a));
        }
    }
}
