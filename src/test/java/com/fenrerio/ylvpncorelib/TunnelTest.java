/*
 * Drives VpnManager and RVPNServer end to end under Robolectric against VpnServerStandIn on
 * loopback. Each test starts the VPN through the manager, passes the permission result, builds the
 * service from the intent the activity started, then polls the service's status. Statuses sent to
 * the listener collect in statuses. VpnBuilderShadow.last exposes the tun's other end, through
 * which tests write IP packets as apps would and read what the tunnel delivers. setUp clears the
 * manager singleton and tearDown stops the VPN before closing the server.
 */
package com.fenrerio.ylvpncorelib;

import static com.fenrerio.ylvpncorelib.RVPNServer.VpnStatus.VPNStatu_Connected;
import static com.fenrerio.ylvpncorelib.RVPNServer.VpnStatus.VPNStatu_DisConnected;
import static com.fenrerio.ylvpncorelib.RVPNServer.VpnStatus.VPNStatu_Failed_Assing_ip_failed;
import static com.fenrerio.ylvpncorelib.RVPNServer.VpnStatus.VPNStatu_No_Connecting;
import static com.fenrerio.ylvpncorelib.RVPNServer.VpnStatus.VPNStatu_Server_Start_Failed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.VpnBuilderShadow;
import stubs.VpnServerStandIn;
import stubs.VpnServiceShadow;

/**
 * Jobs 1 to 9: VpnManager and RVPNServer as an app's activity and the host join them, against
 * the VPN server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private static final String SERVER = "127.0.0.1";

    /**
     * A CopyOnWriteArrayList can be read by the test thread while other threads add statuses to
     * it.
     */
    private final List<RVPNServer.VpnStatus> statuses = new CopyOnWriteArrayList<>();
    private VpnServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // With the singleton cleared, getInstance builds a new manager, so no listener or
        // connection from an earlier test is reused.
        VpnManager.instance = null;
        server = new VpnServerStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VpnManager.getInstance().setup(Activity.class, activity);
        VpnManager.getInstance().setListener(statuses::add);
    }

    @After
    public void tearDown() throws IOException {
        // Stops whatever a test left running before the server it talks to goes away.
        VpnManager.getInstance().stop("");
        server.close();
    }

    @Test
    public void connectsOverUdpAndCarriesPackets() throws Exception {
        // Server type 0 is the UDP transport and 1, in the next test, is TCP, as the test names
        // say.
        RVPNServer service = connect(0);

        // Exactly two statuses: No_Connecting when the service starts and Connected once an
        // address is assigned.
        assertEquals(List.of(VPNStatu_No_Connecting, VPNStatu_Connected), statuses);
        await(() -> "Connected".equals(notificationText(service)));
        // The builder shadow records the tun setup in call order: the assigned address with a /24
        // prefix, a default route covering all of IPv4, one DNS server, the package passed to
        // start, and an MTU of 1500.
        assertEquals(List.of("address 10.8.0.2/24", "route 0.0.0.0/0", "dns 8.8.8.8",
                "disallowed com.example.app", "mtu 1500"), VpnBuilderShadow.last.given);
        byte[] reply = ping(1);
        // Byte 20 is the ICMP type after a 20-byte IPv4 header, and 0 means echo reply; bytes 16
        // to 19 are the destination, the tun address.
        assertEquals("echo reply", 0, reply[20]);
        assertArrayEquals(InetAddress.getByName("10.8.0.2").getAddress(), Arrays.copyOfRange(reply, 16, 20));
        // The reply is 28 bytes, a 20-byte IPv4 header and an 8-byte ICMP header. Waiting on the
        // down count first makes the up count final, because the request went up before its reply
        // came back. 48 up for a 28-byte request means 20 bytes of framing per packet.
        await(() -> service.getBytesDown() == 28);
        assertEquals("frame of the 28-byte request", 48, service.getBytesUp());
    }

    @Test
    public void connectsOverTcpAndCarriesPackets() throws Exception {
        RVPNServer service = connect(1);

        // The TCP transport receives the same first address as UDP.
        assertEquals("10.8.0.2", VpnBuilderShadow.last.address);
        byte[] reply = ping(1);
        assertEquals("echo reply", 0, reply[20]);
        await(() -> service.getBytesDown() == 28);
        assertEquals(48, service.getBytesUp());
    }

    @Test
    public void tcpFramesSplitAcrossReadsReachTheTunWhole() throws Exception {
        // The shared server is closed so this test can listen on the port the manager saved for
        // it.
        server.close();
        byte[] packet = VpnServerStandIn.echoRequest("10.8.0.1", "10.8.0.9", 4);
        byte[] frame = VpnServerStandIn.frame(packet);
        SharedPreferences prefs = activity.getSharedPreferences("Setting_VPN", Context.MODE_PRIVATE);
        // start saves the settings, including the port, before the preferences are read below.
        assertEquals(1, VpnManager.getInstance().start(activity, SERVER, 200, 1, "final.example", "com.example.app"));

        // This test plays the server, to split its frames: under the shortest frame, then under the
        // frame's own length.
        try (ServerSocket listener = new ServerSocket(prefs.getInt("Setting_Server_Port", 0), 1,
                InetAddress.getLoopbackAddress())) {
            RVPNServer service = runStartedService();
            Socket client = listener.accept();
            while (client.getInputStream().read() != 7) {
                // the address request, up to its "\0" sent as 7
            }
            // The address reply is shifted by 7 per byte, the same shift that turned the request's
            // terminating zero into 7.
            byte[] address = "10.8.0.9".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < address.length; i++) {
                address[i] += 7;
            }
            client.getOutputStream().write(address);
            await(() -> service.status == VPNStatu_Connected);
            // The client's stream reader and tun writer each start within a second of connecting.
            Thread.sleep(2000);
            // Each frame is written in two parts 300 ms apart, so the client reads the first part
            // alone. The tun must still get the packet whole, once per frame.
            for (int split : new int[] {15, 42}) {
                client.getOutputStream().write(frame, 0, split);
                Thread.sleep(300);
                client.getOutputStream().write(frame, split, frame.length - split);
                assertArrayEquals(packet, receive());
            }
        }
    }

    @Test
    public void disconnectsClosingSocketsAndTun() throws Exception {
        RVPNServer service = connect(0);
        // Taken before stop, because this last protected socket is the tunnel's UDP socket, which
        // stop must close.
        DatagramSocket udp = lastProtectedSocket();

        VpnManager.getInstance().stop("");

        assertEquals(VPNStatu_DisConnected, statuses.get(statuses.size() - 1));
        assertEquals("Tap To Connect", notificationText(service));
        assertTrue(udp.isClosed());
        // valid() turns false once the tunnel closes the tun descriptor.
        assertFalse(VpnBuilderShadow.last.tun.valid());
    }

    @Test
    public void stopsOnTheStopIntent() throws Exception {
        RVPNServer service = connect(0);

        // The stop action arrives through onStartCommand like any intent the host delivers;
        // startId 2 follows the 1 used at start.
        service.onStartCommand(new Intent(RVPNServer.STOP_VPN_SERVER), 0, 2);

        assertEquals(VPNStatu_DisConnected, statuses.get(statuses.size() - 1));
        assertFalse(VpnBuilderShadow.last.tun.valid());
    }

    @Test
    public void reconnectsOnTheRestartIntent() throws Exception {
        RVPNServer service = connect(0);

        service.onStartCommand(new Intent(RVPNServer.RESTART_VPN_SERVER), 0, 2);

        // Four statuses means the restart added two. Checking the current status as well waits for
        // the new connection itself.
        await(() -> statuses.size() == 4 && service.status == VPNStatu_Connected);
        // The second connection is given the next address, and ping reads it from the new builder
        // to use as its source.
        assertEquals("10.8.0.3", VpnBuilderShadow.last.address);
        assertEquals(0, ping(2)[20]);
    }

    @Test
    public void timedSessionIsCutAfterItsSeconds() throws Exception {
        // Mode 1 limits the session's length. The test bounds the cut from below at 800 ms and
        // from above by await's 15 s.
        VpnManager.getInstance().setMode(1);
        RVPNServer service = connect(0);
        long connectedAt = System.currentTimeMillis();

        await(() -> service.status == VPNStatu_DisConnected);

        assertTrue(System.currentTimeMillis() - connectedAt > 800);
        await(() -> "VPN disconnected due to no connection time".equals(notificationText(service)));
    }

    @Test
    public void measuresLatencyWithProbesOfBothTypes() {
        // A created service is enough here; nothing is started.
        RVPNServer service = Robolectric.buildService(RVPNServer.class).create().get();
        for (int type = 0; type <= 1; type++) {
            long start = System.currentTimeMillis();
            int latency = service.measureLatency(SERVER, type);
            long elapsed = System.currentTimeMillis() - start;
            // The whole call, three probes per type, must end within 1.5 s, and the latency it
            // returns cannot exceed the call's own elapsed time.
            assertTrue("all three probes answered", elapsed < 1500);
            assertTrue(latency >= 0 && latency <= elapsed);
        }
    }

    @Test
    public void listenerHearsTheCurrentStatusThenEachChange() throws Exception {
        connect(0);
        List<RVPNServer.VpnStatus> heard = new CopyOnWriteArrayList<>();

        // Setting a listener calls it at once with the current status, so heard starts with
        // Connected rather than empty.
        VpnManager.getInstance().setListener(heard::add);
        assertEquals(List.of(VPNStatu_Connected), heard);
        VpnManager.getInstance().stop("");
        assertEquals(List.of(VPNStatu_Connected, VPNStatu_DisConnected), heard);
    }

    @Test
    public void savesSettingsOnlyWithAnActivity() {
        // A manager made with new has had no setup and no activity, so saving fails.
        assertFalse(new VpnManager().saveSettings(SERVER, 200, 0, "final.example", "com.example.app"));

        assertTrue(VpnManager.getInstance().saveSettings(SERVER, 200, 1, "final.example", "com.example.app"));
        SharedPreferences prefs = activity.getSharedPreferences("Setting_VPN", Context.MODE_PRIVATE);
        assertEquals(SERVER, prefs.getString("Setting_Server_Ip", null));
        assertEquals(200, prefs.getInt("VPNSetting_SP", 0));
        assertEquals(1, prefs.getInt("VPNSetting_Server_Type", 0));
        assertEquals("final.example", prefs.getString("VPNSetting_Server_Final", null));
        assertEquals("com.example.app", prefs.getString("VPNSetting_Blocked_APP", null));
        // Type 1 picks a port from 6000 to 6098 and type 0 one from 8000 to 8098. The bounds check
        // only the range, not the exact choice.
        int port = prefs.getInt("Setting_Server_Port", 0);
        assertTrue(port >= 6000 && port <= 6098);
        VpnManager.getInstance().saveSettings(SERVER, 200, 0, "final.example", "com.example.app");
        port = prefs.getInt("Setting_Server_Port", 0);
        assertTrue(port >= 8000 && port <= 8098);
    }

    @Test
    public void refusesWhatItCannotStart() throws Exception {
        // start returns -1 without an activity or without a server address.
        assertEquals(-1, VpnManager.getInstance().start(null, SERVER, 200, 0, "", ""));
        assertEquals(-1, VpnManager.getInstance().start(activity, null, 200, 0, "", ""));

        RVPNServer service = Robolectric.buildService(RVPNServer.class).create().get();
        // A null intent leaves the service in Server_Start_Failed.
        service.onStartCommand(null, 0, 1);
        assertEquals(VPNStatu_Server_Start_Failed, service.status);

        // With the server closed, start still returns 1 and the service runs, but no address
        // arrives, so it ends in Failed_Assing_ip_failed.
        server.close();
        assertEquals(1, VpnManager.getInstance().start(activity, SERVER, 200, 0, "", ""));
        RVPNServer unanswered = runStartedService();
        await(() -> unanswered.status == VPNStatu_Failed_Assing_ip_failed);
    }

    @Test
    public void dropsFramesWithBadHeaderTrailerOrLength() throws Exception {
        RVPNServer service = connect(0);
        byte[] packet = VpnServerStandIn.echoRequest("10.8.0.1", "10.8.0.2", 3);
        byte[] badHeader = VpnServerStandIn.frame(packet);
        // Each altered copy breaks one check: a header bit, a trailer bit, or the length field at
        // bytes 8 and 9, set to 0 or to 0x0610 (1552 read big-endian), far more than the frame
        // holds.
        badHeader[1] ^= 0x10;
        byte[] badTrailer = VpnServerStandIn.frame(packet);
        badTrailer[badTrailer.length - 1] ^= 0x10;
        byte[] tooShort = VpnServerStandIn.frame(packet);
        tooShort[8] = 0;
        tooShort[9] = 0;
        byte[] tooLong = VpnServerStandIn.frame(packet);
        tooLong[8] = 0x06;
        tooLong[9] = 0x10;

        try (DatagramSocket from = new DatagramSocket()) {
            // Sent in order from a separate socket to the tunnel's UDP port, with the good frame
            // last.
            for (byte[] frame : List.of(badHeader, badTrailer, tooShort, tooLong, VpnServerStandIn.frame(packet))) {
                from.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(SERVER),
                        lastProtectedSocket().getLocalPort()));
            }
        }

        // The bad frames went first, so if any reached the tun, receive would return it and the
        // comparison would fail. The connection must also survive them.
        assertArrayEquals("only the good frame reaches the tun", packet, receive());
        assertEquals(VPNStatu_Connected, service.status);
    }

    /**
     * Returns only once the service reports Connected. start returns 1 on the path that asks for
     * VPN permission.
     */
    private RVPNServer connect(int serverType) throws Exception {
        assertEquals(1, VpnManager.getInstance().start(activity, SERVER, 200, serverType, "final.example", "com.example.app"));
        RVPNServer service = runStartedService();
        await(() -> service.status == VPNStatu_Connected);
        return service;
    }

    /** The app passes the permission prompt's result, and the host runs the service it started. */
    private RVPNServer runStartedService() {
        // Request code 100 with RESULT_OK, as the permission prompt would answer; the manager then
        // starts the service, and the activity shadow records its intent.
        VpnManager.getInstance().onActivityResult(100, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        // create, then startCommand with startId 1, as the host would run it.
        return Robolectric.buildService(RVPNServer.class, started).create().startCommand(0, 1).get();
    }

    private byte[] ping(int sequence) throws IOException {
        byte[] request = VpnServerStandIn.echoRequest(VpnBuilderShadow.last.address, "10.8.0.1", sequence);
        VpnBuilderShadow.last.app.write(ByteBuffer.wrap(request));
        return receive();
    }

    private static byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        DatagramSocket app = VpnBuilderShadow.last.app.socket();
        // A 5 s timeout makes a lost packet fail the test instead of blocking it.
        app.setSoTimeout(5000);
        app.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static DatagramSocket lastProtectedSocket() {
        return VpnServiceShadow.protectedSockets.get(VpnServiceShadow.protectedSockets.size() - 1);
    }

    private static String notificationText(RVPNServer service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Null before any foreground notification. A missing text becomes the string "null", so
        // comparisons fail rather than throw.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 × 50 ms = 15 s. The condition is checked once more after the loop so that a
        // timeout fails the assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
