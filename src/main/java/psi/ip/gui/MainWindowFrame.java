/*
 * Builds the Swing window: a capture bar whose buttons, spinners and checkbox forward each change
 * straight to the Controller, a table on the Controller's table model with a details pane for the
 * selected row, and a form that fills a jpcap IPPacket and asks the Controller to send it. The
 * Controller must be usable before construction, because its device names, the current device's
 * MAC and its table model are read here. Selecting a row reads that packet back from the
 * Controller by row index. Form input is parsed and range-checked here, before anything reaches
 * the Controller.
 */
package psi.ip.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpcap.packet.IPPacket;

import psi.ip.net.IPv4Packet;

/**
 * The program's window. Its controls call the Controller's public methods.
 */
public class MainWindowFrame extends JFrame {
    /**
     * Shared by every listener below; the window keeps no packet data of its own.
     */
    private final Controller controller;
    private final JComboBox<String> devices;
    private final JButton start = new JButton("Start");
    private final JButton stop = new JButton("Stop");
    private final JTable table;
    /**
     * Read-only text that showDetails replaces on each selection change.
     */
    private final JTextArea details = new JTextArea(20, 60);

    private final JTextField srcMac = new JTextField(17);
    private final JTextField destMac = new JTextField(17);
    /**
     * The defaults fill in a loopback address, ID 1, TTL 64 and protocol 17, so a packet can be
     * sent without typing anything but the destination MAC.
     */
    private final JTextField srcIp = new JTextField("127.0.0.1", 15);
    private final JTextField destIp = new JTextField("127.0.0.1", 15);
    private final JTextField id = new JTextField("1", 5);
    private final JTextField ttl = new JTextField("64", 5);
    private final JTextField protocol = new JTextField("17", 5);
    private final JCheckBox df = new JCheckBox("Don't fragment");
    private final JCheckBox mf = new JCheckBox("More fragments");
    private final JTextField options = new JTextField(30);
    private final JTextField data = new JTextField(30);

    public MainWindowFrame(final Controller controller) {
        super("psi.ip");
        this.controller = controller;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Items are in the Controller's device order, so the selected index is passed to setDevice
        // as it stands.
        devices = new JComboBox<String>(controller.getDevices());
        devices.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.setDevice(devices.getSelectedIndex());
                // The source MAC follows the device; a typed value is overwritten on each device
                // change.
                srcMac.setText(formatMac(controller.getCurrentDeviceMacAddress()));
            }
        });
        // Fills the MAC of the device the Controller starts with, before any selection is made.
        srcMac.setText(formatMac(controller.getCurrentDeviceMacAddress()));
        start.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.startCapture();
            }
        });
        stop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.stopCapture();
            }
        });
        JButton clear = new JButton("Clear");
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.clear();
            }
        });
        // 0 means no limit for both
        final JSpinner limit = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        limit.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // SpinnerNumberModel built from int values yields Integer, so the cast holds; 0 is
                // passed through unchanged.
                controller.setPacketsCount((Integer) limit.getValue());
            }
        });
        final JSpinner size = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        size.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                controller.setTableSize((Integer) size.getValue());
            }
        });
        final JCheckBox fake = new JCheckBox("Fake options");
        fake.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.setFakeOptions(fake.isSelected());
            }
        });
        JPanel capture = new JPanel(new FlowLayout(FlowLayout.LEFT));
        capture.add(devices);
        capture.add(start);
        capture.add(stop);
        capture.add(clear);
        capture.add(new JLabel("Packets limit"));
        capture.add(limit);
        capture.add(new JLabel("Table size"));
        capture.add(size);
        capture.add(fake);

        // The table shows whatever the Controller's model holds; refreshTable repaints it when
        // that list changes.
        table = new JTable(controller.getPacketsTableModel());
        // One row at most, so showDetails reads a single index.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                showDetails();
            }
        });
        details.setEditable(false);
        // A fixed-width font keeps the columns of the hex dump from Parser.parseData lined up.
        details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JButton send = new JButton("Send");
        send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        // Zero rows means as many as needed; four columns put two label and field pairs on each
        // row.
        JPanel form = new JPanel(new GridLayout(0, 4, 4, 4));
        form.add(new JLabel("Source MAC"));
        form.add(srcMac);
        form.add(new JLabel("Destination MAC"));
        form.add(destMac);
        form.add(new JLabel("Source IP"));
        form.add(srcIp);
        form.add(new JLabel("Destination IP"));
        form.add(destIp);
        form.add(new JLabel("ID"));
        form.add(id);
        form.add(new JLabel("TTL"));
        form.add(ttl);
        form.add(new JLabel("Protocol"));
        form.add(protocol);
        form.add(df);
        form.add(mf);
        form.add(new JLabel("Options (hex bytes)"));
        form.add(options);
        form.add(new JLabel("Data"));
        form.add(data);
        form.add(send);

        add(capture, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table), new JScrollPane(details)),
                BorderLayout.CENTER);
        add(form, BorderLayout.SOUTH);
        // Sizes the window to the preferred sizes of its parts, such as 20 rows by 60 columns for
        // details.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Start is enabled only when not capturing, Stop only when capturing, and the device is locked
     * while capturing.
     */
    public void setIsCapturing(boolean capturing) {
        start.setEnabled(!capturing);
        stop.setEnabled(capturing);
        devices.setEnabled(!capturing);
    }

    /**
     * The table model fires no events, so the table is laid out and painted anew. The selected row
     * stays unless the list no longer holds it.
     */
    public void refreshTable() {
        // The work is queued on the Swing event thread, so this may be called from any thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // After the list shrinks, for example by clear or a smaller table size, a selected
                // index past the last row is dropped.
                if (table.getSelectedRow() >= table.getRowCount()) table.clearSelection();
                table.revalidate();
                table.repaint();
            }
        });
    }

    private void showDetails() {
        int row = table.getSelectedRow();
        // The row is -1 with nothing selected and may be past the end while the list shrinks; both
        // clear the pane.
        if (row < 0 || row >= table.getRowCount()) {
            details.setText("");
            return;
        }
        IPv4Packet packet = controller.getPacket(row);
        details.setText("TTL: " + packet.getTimeToLive() + "\n"
                + "Header length: " + packet.getHeaderLength() + "\n"
                + "Total length: " + packet.getTotalLength() + "\n"
                + "Don't fragment: " + packet.getDontFragment() + "\n"
                + "More fragments: " + packet.getMoreFragments() + "\n\n"
                + Parser.parseOptions(packet.getOptions()) + "\n"
                + Parser.parseData(packet.getData()));
        // Moves the view back to the top of the new text.
        details.setCaretPosition(0);
    }

    /**
     * Builds an IPv4 packet from the send form. Input that can't be read is refused with a message,
     * and nothing is sent.
     */
    private void send() {
        IPPacket packet = new IPPacket();
        byte[] src;
        byte[] dest;
        try {
            // A MAC must be six hex parts split by colons, such as 02:00:00:00:00:01; anything
            // else throws and is shown below.
            src = parseBytes(srcMac.getText(), ":", 16, 6);
            dest = parseBytes(destMac.getText(), ":", 16, 6);
            packet.version = 4;
            // The dot is escaped because split takes a regular expression; the address needs four
            // decimal parts of 0 to 255, so getByAddress gets exactly four bytes.
            packet.src_ip = InetAddress.getByAddress(parseBytes(srcIp.getText(), "\\.", 10, 4));
            packet.dst_ip = InetAddress.getByAddress(parseBytes(destIp.getText(), "\\.", 10, 4));
            // The ID field holds 16 bits and TTL and protocol 8, hence the limits 65535 and 255.
            packet.ident = parseNumber(id.getText(), 10, 65535);
            packet.hop_limit = (short) parseNumber(ttl.getText(), 10, 255);
            packet.protocol = (short) parseNumber(protocol.getText(), 10, 255);
            packet.dont_frag = df.isSelected();
            packet.more_frag = mf.isSelected();
            // With a blank field no options are set and the header keeps its plain 20 bytes.
            if (!options.getText().trim().isEmpty()) {
                // Any number of hex bytes split by spaces, such as 07 07 04 7f 00 00 01 00;
                // checkOptions then refuses a count above 40 or not divisible by 4.
                packet.option = parseBytes(options.getText(), "\\s+", 16, 0);
                IPv4Packet.checkOptions(packet.option);
            }
            // The text becomes bytes in the platform's default charset.
            packet.data = data.getText().getBytes();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Can not send: " + e.getMessage(), "Send",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only when every field parsed, so the Controller never gets a half-filled packet.
        controller.sendPacket(packet, src, dest);
    }

    /**
     * Trims before parsing so stray spaces pass; a negative number parses and is then refused, for
     * example -1 or 300 with max 255.
     */
    private static int parseNumber(String text, int radix, int max) {
        int value = Integer.parseInt(text.trim(), radix);
        if (value < 0 || value > max) {
            throw new NumberFormatException(text.trim() + " is not between 0 and " + max);
        }
        return value;
    }

    /**
     * Reads bytes written in the radix between separators. A count above 0 is the number of bytes
     * expected.
     */
    private static byte[] parseBytes(String text, String separator, int radix, int count) {
        // Blank text splits into one empty part, which fails in parseNumber rather than giving
        // zero bytes.
        String[] parts = text.trim().split(separator);
        // A count of 0 takes any number of parts, as the options field needs.
        if (count > 0 && parts.length != count) {
            throw new NumberFormatException("Expected " + count + " bytes: " + text);
        }
        byte[] bytes = new byte[parts.length];
        for (int i=0; i<parts.length; i++) {
            // Values 128 to 255 become negative bytes with the same bits, so ff is stored as -1.
            bytes[i] = (byte) parseNumber(parts[i], radix, 255);
        }
        return bytes;
    }

    /**
     * Masking with 0xff stops sign extension, so byte -1 prints ff; {2, 0, 0, 0, 0, 1} gives
     * 02:00:00:00:00:01 and an empty array gives an empty string.
     */
    private static String formatMac(byte[] mac) {
        String out = "";
        for (int i=0; i<mac.length; i++) {
            out = out + (i > 0 ? ":" : "") + String.format("%02x", mac[i] & 0xff);
        }
        return out;
    }
}
