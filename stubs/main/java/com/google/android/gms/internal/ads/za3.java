package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: an
 * executor.
 */
public interface za3 extends Executor {
}
