/*
 * Runs the library's whole path once and prints each step. The activity sets up VpnManager and
 * asks to start, then passes the permission result. The host runs RVPNServer from the started
 * intent, two pings go through the tun, and latency and byte counts are printed before the VPN is
 * stopped. try-with-resources closes the server even if a step throws.
 */
package com.fenrerio.ylvpncorelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.VpnBuilderShadow;
import stubs.VpnServerStandIn;

/**
 * Example, run by `mvn -q test -Dtest=VpnExample`: an app's activity and the Android host, played
 * under Robolectric, connect through the library to the VPN server stand-in on this machine, ping
 * through the tunnel and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {
    @Test
    public void run() throws Exception {
        try (VpnServerStandIn server = new VpnServerStandIn()) {
            // The app.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            VpnManager manager = VpnManager.getInstance();
            manager.setup(Activity.class, activity);
            manager.setListener(status -> System.out.println("status: " + status));
            // Server type 0 selects the UDP transport.
            System.out.println("start: " + manager.start(activity, "127.0.0.1", 200, 0, "", "com.example.app")
                    + " (1: VPN permission asked)");
            // Without this result the manager starts no service, and getNextStartedService would
            // have no intent to give.
            manager.onActivityResult(100, Activity.RESULT_OK, null);

            // The host runs the service for the intent that was started.
            RVPNServer service = Robolectric.buildService(RVPNServer.class,
                    shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
            // Polls for up to 200 × 50 ms = 10 s. Unlike the tests it goes on even without
            // Connected, and the first receive then times out after 5 s.
            for (int i = 0; i < 200 && service.status != RVPNServer.VpnStatus.VPNStatu_Connected; i++) {
                Thread.sleep(50);
            }

            // The apps' traffic, through the tun.
            String address = VpnBuilderShadow.last.address;
            System.out.println("tunnel address: " + address);
            // The app end of the tun pair: each datagram written here is one IP packet for the
            // tunnel.
            DatagramSocket tun = VpnBuilderShadow.last.app.socket();
            tun.setSoTimeout(5000);
            for (int sequence = 1; sequence <= 2; sequence++) {
                tun.getChannel().write(ByteBuffer.wrap(VpnServerStandIn.echoRequest(address, "10.8.0.1", sequence)));
                DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
                tun.receive(reply);
                byte[] packet = Arrays.copyOf(reply.getData(), reply.getLength());
                // After a 20-byte IPv4 header, byte 20 is the ICMP type (0 for a reply); bytes 12
                // to 15 are the source and 16 to 19 the destination.
                System.out.println("reply " + sequence + ": " + packet.length + " bytes, ICMP type " + packet[20]
                        + ", from " + InetAddress.getByAddress(Arrays.copyOfRange(packet, 12, 16)).getHostAddress()
                        + " to " + InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress());
            }

            System.out.println("latency: " + service.measureLatency("127.0.0.1", 0) + " ms");
            System.out.println("bytes up: " + service.getBytesUp() + ", down: " + service.getBytesDown());
            // stop runs before the last status is printed, so it shows the disconnect.
            manager.stop("");
            System.out.println("last status: " + service.status);
        }
    }
}
