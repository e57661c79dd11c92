// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap.packet;

public class EthernetPacket extends Packet {
    public static final short ETHERTYPE_IP = 0x0800;

    public byte[] src_mac;
    public byte[] dst_mac;
    public short frametype;
}
