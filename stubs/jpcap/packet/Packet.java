// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap.packet;

public class Packet {
    public byte[] data;
    public Packet datalink;
}
