/*
 * Connects a packet Captor and Sender to the main window and keeps captured packets in one
 * synchronized list that the table model also reads. The constructor lists the capture devices,
 * points both captor and sender at the first one and registers itself as the captor's observer.
 * Each IPPacket delivered to update() is wrapped as a numbered IPv4Packet, may be given generated
 * options, and is appended and trimmed under the list's lock before the table is refreshed.
 * Capture stops itself when the running counter reaches the packet limit, and clear() empties the
 * list and resets that counter so capture can start again.
 */
package psi.ip.gui;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.UIManager;

import jpcap.JpcapCaptor;
import jpcap.NetworkInterface;
import jpcap.packet.IPPacket;
import jpcap.packet.Packet;

import psi.ip.net.Captor;
import psi.ip.net.FakeOptionsGenerator;
import psi.ip.net.IPv4Packet;
import psi.ip.net.Sender;

public class Controller implements Observer {
    public static final int MSG_CAPTURE_STOPPED = 0;

    /**
     * Shared with PacketsTableModel; compound steps such as add-then-trim lock on the list itself,
     * so a table read never sees it half trimmed.
     */
    private final List<IPv4Packet> packets;
    private PacketsTableModel model;
    private Captor captor;
    private Sender sender;
    private MainWindowFrame window;
    private NetworkInterface[] devices;
    private int currentDevice;

    private int maxPacketsCount = 0;
    private int tableSize = 0;
    /**
     * Counts packets since the last clear(), not rows in the list, so it keeps growing after
     * trimming removes old rows.
     */
    private int packetsCounter = 0;

    private boolean fake = false;

    public Controller() {
        devices = JpcapCaptor.getDeviceList();
        packets = Collections.synchronizedList(new ArrayList<IPv4Packet>());
        model = new PacketsTableModel(packets);

        captor = new Captor();
        sender = new Sender();
        // Tries the Windows look and feel first, falls back to the cross-platform one, and
        // silently keeps the default if both fail.
        try {
            UIManager.setLookAndFeel(
                    "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception e) {
            try {
                UIManager.setLookAndFeel(
                        UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception f) {

            }
        }

        window = new MainWindowFrame(this);
        // Registered only after the window exists, because update() calls into the window.
        captor.addObserver(this);

        captor.setDevice(devices[0]);
        sender.setDevice(devices[0]);

        // Showing the frame is queued on the Swing event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                window.setVisible(true);
            }
        });

        window.setIsCapturing(false);
    }

    public void startCapture() {
        // With a limit of 5 and 5 packets already counted, this does nothing until clear() resets
        // the counter.
        if (maxPacketsCount == 0 || packetsCounter < maxPacketsCount) {
            window.setIsCapturing(true);
            captor.start();
        }
    }

    public void stopCapture() {
        captor.stop();
        window.setIsCapturing(false);
    }

    public void clear() {
        // Resetting the counter together with the list restarts numbering at 0 and lifts a packet
        // limit that was already reached.
        synchronized(packets) {
            packets.clear();
            packetsCounter = 0;
        }
        window.refreshTable();
    }

    public void sendPacket(Packet packet, byte[] srcMac, byte[] destMac) {
        sender.sendPacket(packet, srcMac, destMac);
    }

    /**
     * Returns array of formatted description strings for devices on which JPcap captor was created.
     */
    public String[] getDevices() {
        String[] deviceNames = new String[devices.length];
        for (int i=0; i<devices.length; i++) {
            deviceNames[i] = devices[i].description;
        }
        return deviceNames;
    }

    public PacketsTableModel getPacketsTableModel() {
        return model;
    }

    /**
     * Sets the index of device on which packet capturing and sending will be taking place
     */
    public void setDevice(int index) {
        // The index follows the order of the names returned by getDevices(), and the chosen device
        // is also the one getCurrentDeviceMacAddress() reports.
        if (index >= 0 && index < devices.length) {
            currentDevice = index;
            captor.setDevice(devices[index]);
            sender.setDevice(devices[index]);
        }
        else {
            throw new IndexOutOfBoundsException("Invalid device index: " + index
                    + ", expected between 0 and " + (devices.length-1));
        }
    }

    public byte[] getCurrentDeviceMacAddress() {
        return devices[currentDevice].mac_address;
    }

    /**
     * Sets maximum number of packets to be captured in one session.
     * Set the value to 0 for unlimited number of packets.
     * This counter is reset by the clear() method
     */
    public void setPacketsCount(int count) {
        maxPacketsCount = count;
    }

    /**
     * Sets maximum number of IPv4Packets stored in internal list used to display data in table model.
     * Set the value to 0 for unlimited number of packets.
     */
    public void setTableSize(int size) {
        tableSize = size;
    }

    /**
     * Rows are list positions, so after trimming the same row index refers to a newer packet.
     */
    public IPv4Packet getPacket(int row) {
        IPv4Packet packet;
        synchronized(packets) {
            packet = packets.get(row);
        }
        return packet;
    }

    public void setFakeOptions(boolean value) {
        fake = value;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof IPPacket) {
            IPPacket ipp =(IPPacket) o;
            // The number is taken before the increment, so the first packet after clear() gets 0.
            IPv4Packet packet = new IPv4Packet(ipp, packetsCounter);
            if (fake) {
                try {
                    // A failure to override options is only printed; the packet is still stored
                    // with the options it already had.
                    packet.overrideOptions(FakeOptionsGenerator.getOptions());
                } catch (Exception e) {
                    System.out.println("Could not override packet options");
                }
            }
            synchronized (packets) {
                packets.add(packet);
                ++packetsCounter;
                // With tableSize 3, the fourth packet makes the list 4 long and the oldest is
                // removed; a tableSize of 0 never trims.
                if (tableSize > 0) {
                    while (packets.size() > tableSize) {
                        packets.remove(0);
                    }
                }
            }
            // Checked after storing, so with a limit of 10 the tenth packet is kept and then
            // capture stops.
            if (maxPacketsCount > 0 && packetsCounter >= maxPacketsCount) stopCapture();
        }
        else if (o instanceof Integer) {
            // Integer messages from the captor are status codes; only MSG_CAPTURE_STOPPED is acted
            // on, by clearing the window's capturing state.
            int iarg = (Integer) o;
            switch (iarg) {
                case MSG_CAPTURE_STOPPED:
                    window.setIsCapturing(false);
                    break;
                default:
                    break;
            }
        }
        else {
            System.out.println("unknown object in Controller: " + o.getClass().getCanonicalName());
        }
        // Every notification, status messages included, ends with a refresh done while holding the
        // list lock.
        synchronized(packets) {
            window.refreshTable();
        }
    }
}
