package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Android host's VpnService.Builder, as a Robolectric shadow: Android's own
 * add methods and establish() call what a JVM lacks. The add methods keep what they are given;
 * establish() gives the tun device stand-in, a ParcelFileDescriptor on one end of a connected pair
 * of loopback UDP sockets, one datagram being one IP packet as on a tun device. The other end,
 * app, is left to the test or example, which plays the apps' traffic.
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    /** The builder that established last. */
    public static volatile VpnBuilderShadow last;
    /** Every tun end stays referenced, so that the JVM never closes a descriptor that the tunnel has closed. */
    private static final List<DatagramChannel> tunEnds = new CopyOnWriteArrayList<>();

    /** What the builder was given, as "address 10.8.0.2/24", "route", "dns", "disallowed", "mtu". */
    public final List<String> given = new CopyOnWriteArrayList<>();
    public volatile String address;
    public volatile FileDescriptor tun;
    public volatile DatagramChannel app;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        given.add("address " + address + "/" + prefixLength);
        this.address = address;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        given.add("route " + address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        given.add("dns " + address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        given.add("disallowed " + packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        given.add("mtu " + ((VpnConfig) ReflectionHelpers.getField(realBuilder, "mConfig")).mtu);
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel tunEnd = DatagramChannel.open().bind(loopback);
        app = DatagramChannel.open().bind(loopback);
        tunEnd.connect(app.getLocalAddress());
        app.connect(tunEnd.getLocalAddress());
        tunEnds.add(tunEnd);
        tun = ReflectionHelpers.getField(tunEnd, "fd");
        last = this;
        return new ParcelFileDescriptor(tun);
    }
}
