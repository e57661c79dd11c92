/*
 * Wraps a jpcap Packet in an Ethernet frame with the given MACs and sends it on the device last
 * set.
 */
package psi.ip.net;

import jpcap.JpcapSender;
import jpcap.NetworkInterface;
import jpcap.packet.EthernetPacket;
import jpcap.packet.Packet;

/**
 * Sends packets in Ethernet frames on the current device.
 */
public class Sender {
    private NetworkInterface device;

    public void setDevice(NetworkInterface device) {
        this.device = device;
    }

    public void sendPacket(Packet packet, byte[] srcMac, byte[] destMac) {
        EthernetPacket ether = new EthernetPacket();
        ether.frametype = EthernetPacket.ETHERTYPE_IP;
        ether.src_mac = srcMac;
        ether.dst_mac = destMac;
        packet.datalink = ether;
        try {
            // Each call opens and closes the device; failures are printed, not thrown, so the
            // caller learns nothing of them.
            JpcapSender jsender = JpcapSender.openDevice(device);
            try {
                jsender.sendPacket(packet);
            } finally {
                jsender.close();
            }
        } catch (Exception e) {
            System.out.println("Could not send packet: " + e.getMessage());
        }
    }
}
