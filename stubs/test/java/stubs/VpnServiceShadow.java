package stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Android host's VpnService.protect(DatagramSocket), as a Robolectric shadow:
 * Android's own version needs the socket's descriptor, which a JVM's socket does not give. It
 * keeps each socket that it is given. Robolectric's own shadow, which this extends, still answers
 * prepare and protect(Socket).
 */
@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    public static final List<DatagramSocket> protectedSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Always returns true and only records the socket, which stays routed as before; Android's
        // protect(DatagramSocket) can return false.
        protectedSockets.add(socket);
        return true;
    }
}
