/*
 * Copies one captured jpcap IPPacket into fixed fields together with the Controller's stamp.
 * Options and both lengths can later be replaced through overrideOptions, which keeps header and
 * total length in step with the options held.
 */
package psi.ip.net;

import java.net.InetAddress;

import jpcap.packet.IPPacket;

/**
 * The header fields, options and data of a captured IPv4 packet, with the Controller's stamp.
 */
public class IPv4Packet {
    /**
     * The stamp passed in by the caller, not a header field.
     */
    private final int count;
    private final int identification;
    private final InetAddress sourceAddress;
    private final InetAddress destinationAddress;
    private final int protocol;
    private final int timeToLive;
    private int headerLength;
    private int totalLength;
    private final boolean moreFragments;
    private final boolean dontFragment;
    private byte[] options;
    private final byte[] data;

    public IPv4Packet(IPPacket packet, int count) {
        this.count = count;
        identification = packet.ident;
        sourceAddress = packet.src_ip;
        destinationAddress = packet.dst_ip;
        protocol = packet.protocol;
        timeToLive = packet.hop_limit;
        // Missing options become an empty array, so the length arithmetic below never meets null.
        options = packet.option == null ? new byte[0] : packet.option;
        // The header length is derived from the options held, not read from the captured header.
        headerLength = 20 + options.length;
        // The short field is signed, so masking gives the unsigned length: 0x8000 reads as 32768,
        // not -32768.
        totalLength = packet.length & 0xffff;
        moreFragments = packet.more_frag;
        dontFragment = packet.dont_frag;
        data = packet.data;
    }

    /**
     * Throws IllegalArgumentException for options that no IPv4 header can hold: over 40 bytes, or
     * not a multiple of 4.
     */
    public static void checkOptions(byte[] options) {
        if (options.length > 40 || options.length % 4 != 0) {
            throw new IllegalArgumentException("Options must be a multiple of 4 bytes, 40 at most: "
                    + options.length);
        }
    }

    /**
     * Replaces the options and updates both lengths. Options that checkOptions refuses throw.
     */
    public void overrideOptions(byte[] options) {
        checkOptions(options);
        // Total length moves by the change in size: replacing 8 option bytes with 12 adds 4.
        totalLength += options.length - this.options.length;
        headerLength = 20 + options.length;
        this.options = options;
    }

    public int getCount() {
        return count;
    }

    public int getIdentification() {
        return identification;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    public InetAddress getDestinationAddress() {
        return destinationAddress;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public boolean getMoreFragments() {
        return moreFragments;
    }

    public boolean getDontFragment() {
        return dontFragment;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getOptions() {
        return options;
    }

    public byte[] getData() {
        return data;
    }
}
