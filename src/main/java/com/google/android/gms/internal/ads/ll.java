/*
 * Keeps a connection to a cache service that is opened lazily, with the connection d, the context
 * e and the service handle f all guarded by the lock c. i stores the application context once and,
 * depending on looked-up Boolean values, connects at once or registers an il. j connects and
 * reschedules the runnable b. a(pl) and b(pl) call into f and fall back when f is unset or a
 * RemoteException occurs, while h ends the connection and clears d and f.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

public final class ll {
    private ScheduledFuture a = null;
    private final Runnable b = new hl(this);
    private final Object c = new Object();
    @GuardedBy("lock")
    private ol d;
    @GuardedBy("lock")
    private Context e;
    @GuardedBy("lock")
    private rl f;

    // Accessors used by the connection callbacks and scheduled tasks.
    static ol c(ll client) {
        return client.d;
    }

    static Object e(ll client) {
        return client.c;
    }

    static void f(ll client, ol connection) {
        // Clears d whatever connection is passed in.
        client.d = null;
    }

    static void g(ll client) {
        client.l();
    }

    static void h(ll client) {
        synchronized (client.c) {
            v2.c_2 connection = client.d;
            if (connection == null) {
                return;
            }
            // g is called on the connection only when h() or e() returns true, but d and f are
            // cleared in either case.
            if (connection.h() || client.d.e()) {
                client.d.g();
            }
            client.d = null;
            client.f = null;
            Binder.flushPendingCommands();
        }
    }

    static void k(ll client, rl service) {
        client.f = service;
    }

    /**
     * Synchronized on this rather than on c; l calls it while already holding c.
     */
    protected final synchronized ol d(v2.c_2.a_2 callbacks, v2.c_2.b_2 listener) {
        return new ol(this.e, b2.t_2.v().b(), callbacks, listener);
    }

    private final void l() {
        synchronized (this.c) {
            // Connects only after i has set a context and while no connection exists, so repeated
            // calls keep the current one.
            if (this.e != null && this.d == null) {
                ol connection = d(new jl(this), new kl(this));
                this.d = connection;
                connection.q();
            }
        }
    }

    public final long a(pl request) {
        synchronized (this.c) {
            if (this.f == null) {
                // -2 is returned whenever the call cannot be made: f is unset, d.j0() is false, or
                // a RemoteException is thrown.
                return -2L;
            }
            if (this.d.j0()) {
                try {
                    return this.f.t3(request);
                } catch (RemoteException e) {
                    xe0.e("Unable to call into cache service.", e);
                    return -2L;
                }
            }
            return -2L;
        }
    }

    public final ml b(pl request) {
        synchronized (this.c) {
            if (this.f == null) {
                return new ml();
            }
            try {
                // Calls G5 when d.j0() is true and Y4 otherwise.
                if (this.d.j0()) {
                    return this.f.G5(request);
                }
                return this.f.Y4(request);
            } catch (RemoteException e) {
                xe0.e("Unable to call into cache service.", e);
                return new ml();
            }
        }
    }

    public final void i(Context context) {
        if (context == null) {
            return;
        }
        synchronized (this.c) {
            if (this.e != null) {
                return;
            }
            // The application context is stored instead of the passed one, so no short-lived
            // context such as an Activity is held.
            this.e = context.getApplicationContext();
            // Connects now when the value looked up for wq.M3 is true; otherwise, when wq.L3's
            // value is true, a new il is handed to b2.t_2.d().c.
            if (((Boolean) c2.y_2.c().b(wq.M3)).booleanValue()) {
                l();
            } else if (((Boolean) c2.y_2.c().b(wq.L3)).booleanValue()) {
                il listener = new il(this);
                b2.t_2.d().c(listener);
            }
        }
    }

    public final void j() {
        if (((Boolean) c2.y_2.c().b(wq.N3)).booleanValue()) {
            synchronized (this.c) {
                l();
                Future future = this.a;
                if (future != null) {
                    // cancel(false) drops a pending run but lets one already running finish.
                    future.cancel(false);
                }
                // The delay in milliseconds is the Long looked up for wq.O3, and the future is
                // kept in a so the next call can cancel it.
                this.a = kf0.d.schedule(this.b, ((Long) c2.y_2.c().b(wq.O3)).longValue(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
