/*
 * Uses ll and ll1 as callers do, setting wq's static flags per test. ll.a answers -2 while it has
 * no service and the service's 0 while connected. awaitFallback polls for the -2 that follows the
 * disconnect scheduled by ll.j.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/**
 * Jobs 10 and 11: the cache-service client ll and the listener-set provider ll1, as a caller uses
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsCacheClientTest {
    private final pl request = new pl();

    @After
    public void restoreFlags() {
        // Puts every flag back to its default so that no value leaks into a later test.
        wq.M3.a = true;
        wq.L3.a = false;
        wq.N3.a = true;
        wq.O3.a = 30000L;
        wq.w4.a = true;
    }

    @Test
    public void answersFromTheServiceOnlyWhileConnected() throws Exception {
        ll client = new ll();
        // Before i nothing is connected; a gives -2, yet b still returns a non-null response.
        assertEquals(-2L, client.a(request));
        assertNotNull(client.b(request));

        client.i(RuntimeEnvironment.getApplication());
        assertEquals(0L, client.a(request));
        assertNotNull(client.b(request));

        // A 200 ms quiet period lets the disconnect that j schedules run within the test.
        wq.O3.a = 200L;
        client.j();
        assertEquals(0L, client.a(request));
        awaitFallback(client);
        assertNotNull(client.b(request));

        // j reconnects before it schedules the next disconnect.
        client.j();
        assertEquals(0L, client.a(request));
        awaitFallback(client);
    }

    @Test
    public void connectsAsItsFlagsSay() {
        wq.M3.a = false;
        ll client = new ll();
        client.i(RuntimeEnvironment.getApplication());
        // With M3 and L3 both off, i does not connect.
        assertEquals("neither flag on", -2L, client.a(request));

        wq.L3.a = true;
        client = new ll();
        client.i(RuntimeEnvironment.getApplication());
        // With L3 on, i waits for the foreground detector, which here reports foreground at once.
        assertEquals("connected once the app is in the foreground", 0L, client.a(request));

        wq.N3.a = false;
        client = new ll();
        client.j();
        assertEquals("j does nothing with N3 off", -2L, client.a(request));
    }

    @Test
    public void providesOneListenerOnlyWithItsFlagOn() {
        // Built on two fm1 providers; b gives a set holding one listener while w4 is on and an
        // empty set otherwise.
        ll1 provider = new ll1(new fm1(), new fm1());
        assertEquals(1, ((Set<?>) provider.b()).size());

        wq.w4.a = false;
        assertEquals(0, ((Set<?>) provider.b()).size());
    }

    private void awaitFallback(ll client) throws InterruptedException {
        // Up to 50 × 100 ms = 5 s for the scheduled disconnect to run.
        for (int i = 0; i < 50 && client.a(request) != -2L; i++) {
            Thread.sleep(100);
        }
        assertEquals(-2L, client.a(request));
    }
}
