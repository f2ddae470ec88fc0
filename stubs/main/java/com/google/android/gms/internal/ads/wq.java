package com.google.android.gms.internal.ads;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the flags
 * that ll and ll1 read. Each holds its current value; a test may set it.
 */
public final class wq {
    /** Boolean: ll.i connects at once. */
    public static final wq M3 = new wq(Boolean.TRUE);
    /** Boolean: else ll.i connects when the app is in the foreground. */
    public static final wq L3 = new wq(Boolean.FALSE);
    /** Boolean: ll.j reconnects and schedules the disconnect. */
    public static final wq N3 = new wq(Boolean.TRUE);
    /** Long: the quiet period in milliseconds after which ll.j's task disconnects. */
    public static final wq O3 = new wq(Long.valueOf(30000L));
    /** Boolean: ll1 provides its listener. */
    public static final wq w4 = new wq(Boolean.TRUE);

    public volatile Object a;

    private wq(Object value) {
        this.a = value;
    }
}
