package psi.ip.net;

import java.io.IOException;
import java.util.Observable;

import jpcap.JpcapCaptor;
import jpcap.NetworkInterface;
import jpcap.PacketReceiver;
import jpcap.packet.IPPacket;
import jpcap.packet.Packet;

import psi.ip.gui.Controller;

/**
 * Captures on its own thread and hands each IPv4 packet to the observers. When capture ends, the
 * observers get Controller.MSG_CAPTURE_STOPPED.
 */
public class Captor extends Observable implements PacketReceiver {
    private NetworkInterface device;
    // Non-null while capturing
    private JpcapCaptor captor;

    /**
     * Sets the device for the next start.
     */
    public void setDevice(NetworkInterface device) {
        this.device = device;
    }

    public synchronized void start() {
        if (captor != null) return;
        try {
            captor = JpcapCaptor.openDevice(device, 65535, false, 100);
        } catch (IOException e) {
            System.out.println("Could not start capture: " + e.getMessage());
            captureStopped();
            return;
        }
        final JpcapCaptor current = captor;
        new Thread(new Runnable() {
            public void run() {
                current.loopPacket(-1, Captor.this);
                current.close();
                synchronized (Captor.this) {
                    captor = null;
                }
                captureStopped();
            }
        }).start();
    }

    /**
     * Ends the capture without waiting for its thread, so it may be called from an observer.
     */
    public synchronized void stop() {
        if (captor != null) captor.breakLoop();
    }

    @Override
    public void receivePacket(Packet packet) {
        if (packet instanceof IPPacket && ((IPPacket) packet).version == 4) {
            setChanged();
            notifyObservers(packet);
        }
    }

    private void captureStopped() {
        setChanged();
        notifyObservers(Controller.MSG_CAPTURE_STOPPED);
    }
}
