// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap.packet;

import java.net.InetAddress;

public class IPPacket extends Packet {
    public byte version;
    public int ident;
    // Total length of the packet, header included
    public short length;
    public boolean dont_frag;
    public boolean more_frag;
    public short offset;
    public short hop_limit;
    public short protocol;
    public InetAddress src_ip;
    public InetAddress dst_ip;
    // Option bytes, null when the header has none
    public byte[] option;
}
