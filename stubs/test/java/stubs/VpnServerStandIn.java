package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VPN server, plain Java on 127.0.0.1, following the wire format that RVPNServer
 * reads and writes. Requests and packets travel with 7 added to every byte.
 * <ul>
 * <li>UDP 2000-2099: "GET_TUN_IP\0" is answered with a fresh tunnel address as text; any other
 * datagram there or on 3000-3099, such as the "TEST\0" probe, is answered with itself.</li>
 * <li>UDP 8000-8098: data frames (header, length, session id, packet, trailer). An ICMP echo request
 * is answered with its echo reply in a frame without session id, sent back to the sender; other
 * packets are dropped.</li>
 * <li>TCP 6000-6098: one connection a client. "GET_TUN_IP\n", the final server and "\0" are answered
 * with a fresh tunnel address; then the same frames, both ways, on the stream.</li>
 * </ul>
 * One thread serves every port through one selector, until close.
 */
public final class VpnServerStandIn implements Closeable {
    private interface Handler {
        void ready(SelectionKey key) throws IOException;
    }

    private static final Random random = new Random();

    private final Selector selector = Selector.open();
    private final AtomicInteger nextHost = new AtomicInteger(2);
    private final Thread loop = new Thread(this::serve, "vpn-server-stand-in");
    private volatile boolean open = true;

    public VpnServerStandIn() throws IOException {
        for (int port = 2000; port < 2100; port++) {
            bindUdp(port, this::answerRequest);
            bindUdp(port + 1000, this::answerRequest);
        }
        for (int port = 8000; port < 8099; port++) {
            bindUdp(port, this::answerFrame);
        }
        for (int port = 6000; port < 6099; port++) {
            ServerSocketChannel listener = ServerSocketChannel.open().bind(local(port));
            listener.configureBlocking(false);
            listener.register(selector, SelectionKey.OP_ACCEPT, (Handler) this::accept);
        }
        loop.start();
    }

    @Override
    public void close() throws IOException {
        open = false;
        selector.wakeup();
        try {
            loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static InetSocketAddress local(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private void bindUdp(int port, Handler handler) throws IOException {
        DatagramChannel channel = DatagramChannel.open().bind(local(port));
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ, handler);
    }

    private void serve() {
        try {
            while (open) {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    try {
                        ((Handler) key.attachment()).ready(key);
                    } catch (IOException e) {
                        key.channel().close();
                    }
                }
                selector.selectedKeys().clear();
            }
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
            selector.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerRequest(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        ByteBuffer in = ByteBuffer.allocate(1500);
        SocketAddress from = channel.receive(in);
        byte[] request = shift(Arrays.copyOf(in.array(), in.position()), -7);
        byte[] reply = new String(request, StandardCharsets.US_ASCII).startsWith("GET_TUN_IP")
                ? nextAddress()
                : request;
        channel.send(ByteBuffer.wrap(shift(reply, 7)), from);
    }

    private byte[] nextAddress() {
        return ("10.8.0." + nextHost.getAndIncrement()).getBytes(StandardCharsets.US_ASCII);
    }

    private void accept(SelectionKey key) throws IOException {
        SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
        client.configureBlocking(false);
        client.register(selector, SelectionKey.OP_READ, new Stream());
    }

    /** One TCP client: its address request, then its frames, however the reads split them. */
    private final class Stream implements Handler {
        private final ByteBuffer pending = ByteBuffer.allocate(1 << 16);
        private boolean addressed;

        @Override
        public void ready(SelectionKey key) throws IOException {
            SocketChannel channel = (SocketChannel) key.channel();
            if (channel.read(pending) < 0) {
                channel.close();
                return;
            }
            pending.flip();
            while (!addressed && pending.hasRemaining()) {
                // The request ends with "\0", which travels as 7.
                addressed = pending.get() == 7;
                if (addressed) {
                    channel.write(ByteBuffer.wrap(shift(nextAddress(), 7)));
                }
            }
            while (addressed && pending.remaining() >= 10) {
                int length = pending.getShort(pending.position() + 8) & 0xffff;
                if (length < 20) {
                    throw new IOException("bad frame length " + length);
                }
                if (pending.remaining() < length) {
                    break;
                }
                byte[] reply = answer(pending.array(), pending.position(), length);
                pending.position(pending.position() + length);
                if (reply != null) {
                    channel.write(ByteBuffer.wrap(reply));
                }
            }
            pending.compact();
        }
    }

    private void answerFrame(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        ByteBuffer in = ByteBuffer.allocate(1600);
        SocketAddress from = channel.receive(in);
        byte[] reply = answer(in.array(), 0, in.position());
        if (reply != null) {
            channel.send(ByteBuffer.wrap(reply), from);
        }
    }

    /** The frame answering one client frame, or null when its packet is dropped. */
    private static byte[] answer(byte[] frame, int at, int length) {
        if (length < 40) {
            return null;
        }
        byte[] reply = echoReply(shift(Arrays.copyOfRange(frame, at + 12, at + length - 8), -7));
        return reply == null ? null : frame(reply);
    }

    /** A packet framed as the server sends it: header, length, packet, trailer. */
    public static byte[] frame(byte[] packet) {
        byte[] out = new byte[packet.length + 18];
        putSequence(out, 0, true);
        out[8] = (byte) (out.length >> 8);
        out[9] = (byte) out.length;
        System.arraycopy(shift(packet, 7), 0, out, 10, packet.length);
        putSequence(out, out.length - 8, false);
        return out;
    }

    private static byte[] echoReply(byte[] packet) {
        int headerLength = (packet[0] & 0x0F) * 4;
        if (packet.length < headerLength + 8 || packet[9] != 1 || packet[headerLength] != 8) {
            return null;
        }
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        putChecksum(reply, headerLength, reply.length, headerLength + 2);
        return reply;
    }

    /** An ICMP echo request from one IPv4 address to another, as an app sends it into the tun. */
    public static byte[] echoRequest(String from, String to, int sequence) throws IOException {
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[8] = 64;
        packet[9] = 1;
        System.arraycopy(InetAddress.getByName(from).getAddress(), 0, packet, 12, 4);
        System.arraycopy(InetAddress.getByName(to).getAddress(), 0, packet, 16, 4);
        putChecksum(packet, 0, 20, 10);
        packet[20] = 8;
        packet[27] = (byte) sequence;
        putChecksum(packet, 20, 28, 22);
        return packet;
    }

    /** The internet checksum of bytes from..to, written at field. */
    private static void putChecksum(byte[] bytes, int from, int to, int field) {
        bytes[field] = 0;
        bytes[field + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((bytes[i] & 0xff) << 8) + (i + 1 < to ? bytes[i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        bytes[field] = (byte) (~sum >> 8);
        bytes[field + 1] = (byte) ~sum;
    }

    /** Eight bytes from a random start, each the one before shifted right (0 becoming 0x80) or left (0 becoming 0x01). */
    private static void putSequence(byte[] bytes, int at, boolean right) {
        byte value = (byte) (1 + random.nextInt(100));
        for (int i = at; i < at + 8; i++) {
            value = (byte) (right ? value >> 1 : value << 1);
            if (value == 0) {
                value = (byte) (right ? 0x80 : 0x01);
            }
            bytes[i] = value;
        }
    }

    private static byte[] shift(byte[] bytes, int by) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] + by);
        }
        return out;
    }
}
