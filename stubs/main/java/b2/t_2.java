package b2;

import android.os.Looper;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the SDK's
 * process-wide accessors: v() for the looper that clients run on, d() for the app's
 * foreground/background detector, which here always finds the app in the foreground.
 */
public final class t_2 {
    /** Told whether the app is in the foreground. */
    public interface a_2 {
        void a(boolean inForeground);
    }

    private static final t_2 a = new t_2();

    public static t_2 v() {
        return a;
    }

    public static t_2 d() {
        return a;
    }

    public Looper b() {
        return Looper.getMainLooper();
    }

    public void c(a_2 listener) {
        listener.a(true);
    }
}
