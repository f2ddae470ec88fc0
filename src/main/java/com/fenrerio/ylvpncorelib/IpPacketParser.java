/*
 * Reads the fixed IPv4 header fields from a raw packet buffer into an IpPacket, which keeps a
 * reference to that same buffer. parse returns null for buffers under 20 bytes, for version 6, for
 * header lengths under 20, for a len past the array or too short for two bytes after the header,
 * and for protocols other than TCP, UDP and ICMP.
 */
package com.fenrerio.ylvpncorelib;

public class IpPacketParser
{

    enum  Protocol
    {
        PROTOCAL_UNKNOW ,
        PROTOCAL_TCP ,
        PROTOCAL_UDP,
        PROTOCAL_ICMP
    }

    public class  IpPacket
    {
        int headerLength ;
        int length ;
        byte [] data ;
        byte [] srcAddress = new byte[4] ;
        byte [] dstAddress = new byte[4] ;
        Protocol protocol ;
        /**
         * Holds the first two bytes after the IP header, which for TCP and UDP are the source
         * port.
         */
        byte [] port = new byte[2];
    }

    IpPacket parse(byte [] bytes, int len)
    {
        IpPacket packet = null;
        if (len < 20)
            return null;

        byte version = (byte) (bytes[0] >> 4);
        if (version == 6) {
            return  null ;
        }
        packet = new IpPacket();
        // The mask keeps only the low nibble, the IHL in 32-bit words; for example 0x45 gives 5
        // and a header length of 20, 0x4F gives 15 and 60.
        byte ihl = (byte) (bytes[0] & 0x0F);
        packet.headerLength = ihl * 4;

        if (packet.headerLength < 20) {
            return null;
        }

        // The + 2 covers the two bytes copied into port, so a headerLength of 20 needs a len of at
        // least 22.
        if (len > bytes.length || packet.headerLength + 2 > len) {
            return null;
        }

        packet.length = len ;
        packet.data = bytes ;

        // This is the IPv4 protocol field, where 6 is TCP, 0x11 (17) is UDP and 1 is ICMP.
        byte protocolByte = bytes[9];
        Protocol protocol = null ;
        if (protocolByte == 6) {
            protocol = Protocol.PROTOCAL_TCP;
        } else if (protocolByte == 0x11) {
            protocol = Protocol.PROTOCAL_UDP;
        } else if (protocolByte == 0x01) {
            protocol = Protocol.PROTOCAL_ICMP;
        } else {
            return null ;
        }
        packet.protocol =  protocol;

        // In the IPv4 header, offsets 12 and 16 hold the source and destination addresses.
        System.arraycopy(bytes, 12, packet.srcAddress, 0, 4);
        System.arraycopy(bytes, 16, packet.dstAddress, 0, 4);

        System.arraycopy(bytes, packet.headerLength, packet.port,0,2);

        return  packet ;
    }

}
