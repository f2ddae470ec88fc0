package com.google.android.gms.internal.ads;

/**
 * The task that ll.j schedules: once the quiet period has passed it disconnects the client.
 */
final class hl implements Runnable {
    private final ll a;

    hl(ll client) {
        this.a = client;
    }

    @Override
    public final void run() {
        // The same disconnect as il runs when the app goes to the background.
        ll.h(this.a);
    }
}
