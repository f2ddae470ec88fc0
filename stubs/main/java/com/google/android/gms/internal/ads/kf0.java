package com.google.android.gms.internal.ads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the SDK's
 * shared executors.
 */
public final class kf0 {
    public static final ScheduledExecutorService d = Executors.newSingleThreadScheduledExecutor();
    public static final za3 a = d::execute;
}
