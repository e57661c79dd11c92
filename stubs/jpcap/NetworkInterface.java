// Stand-in for the Jpcap library's class of the same name, backed by libpcap through pcap4j.
package jpcap;

public class NetworkInterface {
    public String name;
    public String description;
    public byte[] mac_address;
}
