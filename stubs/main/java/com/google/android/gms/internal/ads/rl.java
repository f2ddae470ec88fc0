package com.google.android.gms.internal.ads;

import android.os.RemoteException;

/**
 * Stand-in for a Google Mobile Ads / Play services internal, which is not rebuilt here: the remote
 * cache service.
 */
public interface rl {
    long t3(pl request) throws RemoteException;

    ml G5(pl request) throws RemoteException;

    ml Y4(pl request) throws RemoteException;
}
