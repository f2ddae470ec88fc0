package v2;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the Play
 * services client base. Its service runs in this process, so connecting succeeds at once and tells
 * the callbacks.
 */
public abstract class c_2 {
    /** Connection callbacks. */
    public interface a_2 {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    /** Connection-failed listener. */
    public interface b_2 {
        void onConnectionFailed();
    }

    private final a_2 callbacks;
    private volatile boolean connected;

    protected c_2(Context context, Looper looper, a_2 callbacks, b_2 listener) {
        this.callbacks = callbacks;
    }

    /** Connected. */
    public boolean h() {
        return connected;
    }

    /** Connecting: never seen, as connecting succeeds at once. */
    public boolean e() {
        return false;
    }

    /** Disconnects. */
    public void g() {
        connected = false;
    }

    /** Connects. */
    public void q() {
        connected = true;
        callbacks.onConnected();
    }
}
