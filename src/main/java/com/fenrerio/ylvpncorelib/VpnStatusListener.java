/*
 * Receives RVPNServer status values; VpnManager passes the current one when a listener is
 * registered.
 */
package com.fenrerio.ylvpncorelib;

public interface VpnStatusListener {
    void onStatusChanged(RVPNServer.VpnStatus status);
}
