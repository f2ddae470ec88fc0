package c2;

import com.google.android.gms.internal.ads.wq;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the flag
 * reader, which answers a flag's current value.
 */
public final class y_2 {
    private static final y_2 a = new y_2();

    public static y_2 c() {
        return a;
    }

    public Object b(wq flag) {
        return flag.a;
    }
}
