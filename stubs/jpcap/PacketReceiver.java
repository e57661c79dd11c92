// Stand-in for the Jpcap library's interface of the same name, backed by libpcap through pcap4j.
package jpcap;

import jpcap.packet.Packet;

public interface PacketReceiver {
    void receivePacket(Packet packet);
}
