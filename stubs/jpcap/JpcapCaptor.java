// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import jpcap.packet.IPPacket;
import jpcap.packet.Packet;

import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;
import org.pcap4j.util.LinkLayerAddress;

public class JpcapCaptor {
    private final PcapHandle handle;

    private JpcapCaptor(PcapHandle handle) {
        this.handle = handle;
    }

    /**
     * Returns libpcap's devices in libpcap's order, or an empty array where it can't list them.
     */
    public static NetworkInterface[] getDeviceList() {
        List<PcapNetworkInterface> devs;
        try {
            devs = Pcaps.findAllDevs();
        } catch (Exception e) {
            System.out.println("Could not list devices: " + e.getMessage());
            return new NetworkInterface[0];
        }
        NetworkInterface[] devices = new NetworkInterface[devs.size()];
        for (int i=0; i<devices.length; i++) {
            PcapNetworkInterface dev = devs.get(i);
            devices[i] = new NetworkInterface();
            devices[i].name = dev.getName();
            devices[i].description = dev.getDescription() == null ? dev.getName() : dev.getDescription();
            List<LinkLayerAddress> macs = dev.getLinkLayerAddresses();
            devices[i].mac_address = new byte[6];
            if (!macs.isEmpty() && macs.get(0).length() == 6) {
                devices[i].mac_address = macs.get(0).getAddress();
            }
        }
        return devices;
    }

    public static JpcapCaptor openDevice(NetworkInterface device, int snaplen, boolean promisc, int to_ms)
            throws IOException {
        return new JpcapCaptor(open(device, snaplen, promisc, to_ms));
    }

    static PcapHandle open(NetworkInterface device, int snaplen, boolean promisc, int to_ms) throws IOException {
        try {
            PcapNetworkInterface dev = Pcaps.getDevByName(device.name);
            if (dev == null) {
                throw new IOException("No such device: " + device.name);
            }
            return dev.openLive(snaplen, promisc ? PcapNetworkInterface.PromiscuousMode.PROMISCUOUS
                    : PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, to_ms);
        } catch (Exception e) {
            throw new IOException("Could not open " + device.name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Hands each captured frame to the receiver until count frames (-1: no limit) or breakLoop().
     * Returns the number of frames handed on.
     */
    public int loopPacket(int count, final PacketReceiver receiver) {
        final int[] received = {0};
        try {
            handle.loop(count, new RawPacketListener() {
                public void gotPacket(byte[] frame) {
                    ++received[0];
                    receiver.receivePacket(decode(frame));
                }
            });
        } catch (InterruptedException e) {
            // breakLoop() ended the loop
        } catch (Exception e) {
            System.out.println("Capture failed: " + e.getMessage());
        }
        return received[0];
    }

    public void breakLoop() {
        try {
            handle.breakLoop();
        } catch (Exception e) {
            System.out.println("Could not break capture loop: " + e.getMessage());
        }
    }

    public void close() {
        handle.close();
    }

    /**
     * Decodes an Ethernet frame: ethertype 0x0800 gives an IPPacket, anything else a plain Packet.
     */
    private static Packet decode(byte[] frame) {
        // In this stub only IPv4 frames become an IPPacket, always a plain one, with any transport
        // header left in data; Jpcap itself also decodes IPv6 frames as IPPacket and gives
        // TCPPacket or UDPPacket for those protocols.
        if (frame.length < 34 || ((frame[12] & 0xff) << 8 | frame[13] & 0xff) != 0x0800
                || 14 + (frame[14] & 0xf) * 4 > frame.length) {
            return new Packet();
        }
        IPPacket packet = new IPPacket();
        int headerLength = (frame[14] & 0xf) * 4;
        packet.version = (byte) ((frame[14] & 0xff) >> 4);
        packet.length = (short) ((frame[16] & 0xff) << 8 | frame[17] & 0xff);
        packet.ident = (frame[18] & 0xff) << 8 | frame[19] & 0xff;
        packet.dont_frag = (frame[20] & 0x40) != 0;
        packet.more_frag = (frame[20] & 0x20) != 0;
        packet.offset = (short) ((frame[20] & 0x1f) << 8 | frame[21] & 0xff);
        packet.hop_limit = (short) (frame[22] & 0xff);
        packet.protocol = (short) (frame[23] & 0xff);
        try {
            packet.src_ip = InetAddress.getByAddress(Arrays.copyOfRange(frame, 26, 30));
            packet.dst_ip = InetAddress.getByAddress(Arrays.copyOfRange(frame, 30, 34));
        } catch (IOException e) {
            // Four bytes are always a valid address
        }
        if (headerLength > 20) {
            packet.option = Arrays.copyOfRange(frame, 34, 14 + headerLength);
        }
        // The data ends at the total length, or at the frame's end where it was cut short
        int end = Math.max(14 + headerLength, Math.min(14 + (packet.length & 0xffff), frame.length));
        packet.data = Arrays.copyOfRange(frame, 14 + headerLength, end);
        return packet;
    }
}
