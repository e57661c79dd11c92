/*
 * Presents the Controller's shared packet list as a read-only Swing table with one row per stored
 * packet. Each cell read fetches the row's packet under the list's lock, then formats one field
 * chosen by the column index. Listeners are neither stored nor notified, so changes show only when
 * the table is redrawn from outside.
 */
package psi.ip.gui;

import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import psi.ip.net.IPv4Packet;

public class PacketsTableModel implements TableModel {
    private final List<IPv4Packet> packets;
    /**
     * getColumnCount returns this, so a table asks only for the first numcols names of cnames and
     * the cells of those columns.
     */
    private int numcols = 5;
    /**
     * Name positions match the column indexes handled in getValueAt.
     */
    private String[] cnames = {"count", "ID", "Source", "Destination", "Protocol", "TTL", "H length", "P length", "More Frag", "Don't Frag", "Options"};

    PacketsTableModel(List<IPv4Packet> packets) {
        this.packets = packets;
    }

    protected void finalize() {

    }

    @Override
    public int getColumnCount() {
        return numcols;
    }

    @Override
    public int getRowCount() {
        int size;
        synchronized (packets) {
            size = packets.size();
        }
        return size;
    }

    @Override
    public String getColumnName(int column) {
        return cnames[column];
    }

    @Override
    public Class getColumnClass(int column) {
        // Columns 8 and 9 return Boolean values, so a JTable's default renderer draws them as
        // check boxes.
        switch (column) {
            case 8:
            case 9:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        IPv4Packet packet;
        synchronized(packets) {
            // Only the lookup is locked; formatting uses the packet reference after the lock is
            // released, and a row past the end of the list throws from get().
            packet = packets.get(row);
        }
        switch (column) {
            case 0:
                return packet.getCount();
            case 1:
                return packet.getIdentification();
            case 2:
                return packet.getSourceAddress().toString().split("/")[1];
            case 3:
                return packet.getDestinationAddress().toString().split("/")[1];
            case 4:
                return getProtocol(packet.getProtocol());
            case 5:
                return packet.getTimeToLive();
            case 6:
                return packet.getHeaderLength();
            case 7:
                return packet.getTotalLength();
            case 8:
                return Boolean.valueOf(packet.getMoreFragments());
            case 9:
                return packet.getDontFragment();
            case 10:
                // Shows "none" for an empty options array, otherwise the number of option bytes.
                return packet.getOptions().length == 0 ? "none" : packet.getOptions().length;
            default:
                return "N/A";
        }
    }

    @Override
    public void setValueAt(Object o, int i, int i1) {

    }

    @Override
    public void addTableModelListener(TableModelListener tableModelListener) {

    }

    @Override
    public void removeTableModelListener(TableModelListener tableModelListener) {

    }


    /**
     * Returns protocol as a String description.
     */
    private String getProtocol(int protocol) {
        // Maps IP protocol numbers to names; any unlisted number is shown in decimal, e.g. 89
        // becomes "89".
        switch (protocol) {
            case 0:
                return "IPv6 hop-by-hop";
            case 1:
                return "ICMP";
            case 2:
                return "IGMP";
            case 4:
                return "IP in IP";
            case 6:
                return "TCP";
            case 17:
                return "UDP";
            case 41:
                return "IPv6";
            case 43:
                return "IPv6 routing header";
            case 44:
                return "IPv6 fragment header";
            case 58:
                return "ICMPv6";
            case 59:
                return "IPv6 next header";
            case 60:
                return "IPv6 dest. option";
            case 103:
                return "PIMv2";
            default:
                return String.valueOf(protocol);
        }
    }
}
