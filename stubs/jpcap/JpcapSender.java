// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap;

import java.io.IOException;

import jpcap.packet.EthernetPacket;
import jpcap.packet.IPPacket;
import jpcap.packet.Packet;

import org.pcap4j.core.PcapHandle;

public class JpcapSender {
    private final PcapHandle handle;

    private JpcapSender(PcapHandle handle) {
        this.handle = handle;
    }

    public static JpcapSender openDevice(NetworkInterface device) throws IOException {
        return new JpcapSender(JpcapCaptor.open(device, 65535, false, 1000));
    }

    /**
     * Writes the Ethernet header from the packet's datalink, then the IPv4 header with its lengths
     * and checksum computed, then the options and data.
     */
    public void sendPacket(Packet packet) throws IOException {
        EthernetPacket ether = (EthernetPacket) packet.datalink;
        IPPacket ip = (IPPacket) packet;
        byte[] option = ip.option == null ? new byte[0] : ip.option;
        byte[] data = ip.data == null ? new byte[0] : ip.data;
        // Options are padded with zeros to a whole number of 32-bit words
        int headerLength = 20 + (option.length + 3) / 4 * 4;
        int length = headerLength + data.length;
        byte[] frame = new byte[14 + length];
        System.arraycopy(ether.dst_mac, 0, frame, 0, 6);
        System.arraycopy(ether.src_mac, 0, frame, 6, 6);
        frame[12] = (byte) (ether.frametype >> 8);
        frame[13] = (byte) ether.frametype;
        frame[14] = (byte) (ip.version << 4 | headerLength / 4);
        frame[16] = (byte) (length >> 8);
        frame[17] = (byte) length;
        frame[18] = (byte) (ip.ident >> 8);
        frame[19] = (byte) ip.ident;
        frame[20] = (byte) ((ip.dont_frag ? 0x40 : 0) | (ip.more_frag ? 0x20 : 0) | (ip.offset >> 8 & 0x1f));
        frame[21] = (byte) ip.offset;
        frame[22] = (byte) ip.hop_limit;
        frame[23] = (byte) ip.protocol;
        System.arraycopy(ip.src_ip.getAddress(), 0, frame, 26, 4);
        System.arraycopy(ip.dst_ip.getAddress(), 0, frame, 30, 4);
        System.arraycopy(option, 0, frame, 34, option.length);
        // The checksum is the ones' complement of the ones' complement sum of the header's words
        int sum = 0;
        for (int i=14; i<14+headerLength; i+=2) {
            sum += (frame[i] & 0xff) << 8 | frame[i+1] & 0xff;
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = ~((sum & 0xffff) + (sum >> 16));
        frame[24] = (byte) (sum >> 8);
        frame[25] = (byte) sum;
        System.arraycopy(data, 0, frame, 14 + headerLength, data.length);
        try {
            handle.sendPacket(frame);
        } catch (Exception e) {
            throw new IOException("Could not send: " + e.getMessage(), e);
        }
    }

    public void close() {
        handle.close();
    }
}
