/*
 * Drives a real Controller as the window does: pick the lo device, start capture, send through the
 * Controller, then poll its table model until the row with the sent ID appears. Each test gets a
 * new Controller, and the ident field is incremented on every send so each packet can be found by
 * its ID. The tests check column values, the parsed packet's lengths, the packet limit and table
 * size, and that fake options stay within IPv4 bounds and decode fully.
 */
package psi.ip.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Random;

import jpcap.JpcapCaptor;
import jpcap.NetworkInterface;
import jpcap.packet.IPPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import psi.ip.net.FakeOptionsGenerator;
import psi.ip.net.IPv4Packet;

/**
 * Captures and sends on lo only, to 127.0.0.1. Capture needs root.
 */
public class ControllerTest {
    // A destination MAC other than lo's keeps the kernel from answering, so the packets counted
    // are the test's own
    private static final byte[] DEST_MAC = {2, 0, 0, 0, 0, 1};

    private Controller controller;
    private PacketsTableModel model;
    /**
     * Starting below 60000 leaves room for the increments within the 16-bit ID field.
     */
    private int ident = new Random().nextInt(60000);

    @Before
    public void setUp() {
        controller = new Controller();
        NetworkInterface[] devices = JpcapCaptor.getDeviceList();
        for (int i=0; i<devices.length; i++) {
            // Without an lo device no device is set here.
            if (devices[i].name.equals("lo")) controller.setDevice(i);
        }
        model = controller.getPacketsTableModel();
    }

    @After
    public void tearDown() {
        // Ends any capture so its thread does not outlive the test.
        controller.stopCapture();
    }

    private IPPacket send(byte[] options, String data) throws Exception {
        IPPacket packet = new IPPacket();
        packet.version = 4;
        packet.ident = ++ident;
        packet.hop_limit = 64;
        packet.protocol = 17;
        packet.src_ip = InetAddress.getByName("127.0.0.1");
        packet.dst_ip = packet.src_ip;
        packet.option = options;
        packet.data = data.getBytes();
        // The source MAC is lo's own; source and destination IP are both 127.0.0.1.
        controller.sendPacket(packet, controller.getCurrentDeviceMacAddress(), DEST_MAC);
        return packet;
    }

    /**
     * Waits up to 5 seconds for the row of the packet with this ID, and returns it, or -1.
     */
    private int waitForRow(int id) throws InterruptedException {
        // 100 tries of 50 ms make the 5 seconds; each try scans all rows.
        for (int i=0; i<100; i++) {
            for (int row=0; row<model.getRowCount(); row++) {
                // Column 1 holds the ID; the int is boxed, so the column must give an Integer to
                // match.
                if (model.getValueAt(row, 1).equals(id)) return row;
            }
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void sentPacketIsCapturedAndListed() throws Exception {
        controller.startCapture();
        IPPacket sent = send(new byte[] {7, 7, 4, 127, 0, 0, 1, 0}, "hello");
        int row = waitForRow(sent.ident);
        assertTrue(row >= 0);
        assertEquals("127.0.0.1", model.getValueAt(row, 2));
        assertEquals("127.0.0.1", model.getValueAt(row, 3));
        // The protocol number 17 set in send is listed by name.
        assertEquals("UDP", model.getValueAt(row, 4));
        IPv4Packet packet = controller.getPacket(row);
        assertArrayEquals(sent.option, packet.getOptions());
        assertArrayEquals(sent.data, packet.getData());
        // 8 bytes of options give 20 + 8 = 28, and the 5 bytes of hello make the total 33.
        assertEquals(28, packet.getHeaderLength());
        assertEquals(33, packet.getTotalLength());
        assertEquals(64, packet.getTimeToLive());
    }

    @Test
    public void packetLimitStopsCaptureUntilClear() throws Exception {
        controller.setPacketsCount(2);
        controller.startCapture();
        send(null, "1");
        // With a limit of 2 the second packet is the last row, index 1; the third must not be
        // listed.
        assertEquals(1, waitForRow(send(null, "2").ident));
        send(null, "3");
        Thread.sleep(500);
        assertEquals(2, model.getRowCount());
        // Under the limit no start is taken until clear() resets the counter
        controller.startCapture();
        send(null, "4");
        Thread.sleep(500);
        assertEquals(2, model.getRowCount());
        controller.clear();
        // clear empties the table as well as resetting the counter, so the next packet lands in
        // row 0.
        assertEquals(0, model.getRowCount());
        controller.startCapture();
        assertEquals(0, waitForRow(send(null, "5").ident));
    }

    @Test
    public void tableSizeKeepsNewestStamps() throws Exception {
        controller.setTableSize(3);
        controller.startCapture();
        int last = 0;
        for (int i=0; i<5; i++) {
            last = send(null, "x").ident;
        }
        // With a table size of 3 the last of five packets sits in the last row, index 2.
        assertEquals(2, waitForRow(last));
        assertEquals(3, model.getRowCount());
        int newest = (Integer) model.getValueAt(2, 0);
        assertTrue(newest >= 4);
        // The rows keep consecutive stamps, oldest first; newest is at least 4 because five
        // packets were stamped.
        assertEquals(newest - 2, model.getValueAt(0, 0));
        assertEquals(newest - 1, model.getValueAt(1, 0));
    }

    private static void assertDecodesInFull(byte[] options) {
        String text = Parser.parseOptions(options);
        // Any of these words in the text is taken as a sign of a failed decode.
        assertFalse(text, text.contains("invalid") || text.contains("can not") || text.contains("expected"));
        // Every option number has a description
        assertEquals(text, text.split("Number: ").length, text.split("Description: ").length);
    }

    @Test
    public void fakeOptionsDecodeInFull() throws Exception {
        controller.setFakeOptions(true);
        controller.startCapture();
        IPv4Packet packet = controller.getPacket(waitForRow(send(null, "x").ident));
        assertTrue(packet.getOptions().length > 0);
        assertEquals(20 + packet.getOptions().length, packet.getHeaderLength());
        // The 1-byte data x makes the total one more than the header.
        assertEquals(21 + packet.getOptions().length, packet.getTotalLength());
        assertDecodesInFull(packet.getOptions());
        for (int i=0; i<1000; i++) {
            byte[] options = FakeOptionsGenerator.getOptions();
            // Each of 1000 fresh fields must be 4 to 40 bytes in steps of 4 and decode without
            // error.
            assertTrue(options.length > 0 && options.length <= 40 && options.length % 4 == 0);
            assertDecodesInFull(options);
        }
        // No IPv4 header holds these
        for (int length : new int[] {3, 44}) {
            try {
                packet.overrideOptions(new byte[length]);
                fail("overrideOptions took " + length + " bytes");
            } catch (IllegalArgumentException e) {
                // A refused override must leave the header length matching the options still held.
                assertEquals(20 + packet.getOptions().length, packet.getHeaderLength());
            }
        }
    }
}
