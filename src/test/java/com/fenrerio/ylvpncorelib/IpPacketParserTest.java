/*
 * Checks IpPacketParser.parse on hand-built IPv4 headers: which packets it answers null for, and
 * which fields it reads from a header with options. Each case passes a byte array and the number
 * of its bytes to take.
 */
package com.fenrerio.ylvpncorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules by which the tun's packets are taken or dropped before they are framed to the server.
 */
public class IpPacketParserTest {
    private final IpPacketParser parser = new IpPacketParser();

    private static byte[] ipv4(int firstByte, int protocol, int length) {
        byte[] packet = new byte[length];
        packet[0] = (byte) firstByte;
        packet[9] = (byte) protocol;
        packet[12] = 10;
        packet[19] = 1;
        return packet;
    }

    @Test
    public void dropsWhatIsNotTcpUdpOrIcmpOverIpv4() {
        assertNull("shorter than a header", parser.parse(ipv4(0x45, 6, 40), 19));
        assertNull("IPv6", parser.parse(ipv4(0x60, 6, 40), 40));
        assertNull("GRE", parser.parse(ipv4(0x45, 47, 40), 40));
        assertNull("header length under 20", parser.parse(ipv4(0x44, 6, 40), 40));
        // 0x4F gives a 60-byte header, so a 61-byte packet has only one byte where the two port
        // bytes must follow.
        assertNull("no port after the header", parser.parse(ipv4(0x4F, 6, 61), 61));
    }

    @Test
    public void readsAHeaderWithOptions() {
        // 0x48 is version 4 with 8 words, a 32-byte header, so the port comes from bytes 32 and
        // 33, right after the options.
        byte[] bytes = ipv4(0x48, 17, 40);
        bytes[32] = 0x12;
        bytes[33] = 0x34;

        IpPacketParser.IpPacket packet = parser.parse(bytes, 40);

        assertEquals(32, packet.headerLength);
        assertEquals(IpPacketParser.Protocol.PROTOCAL_UDP, packet.protocol);
        assertArrayEquals(new byte[] {0x12, 0x34}, packet.port);
        assertArrayEquals(new byte[] {10, 0, 0, 0}, packet.srcAddress);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, packet.dstAddress);
    }
}
