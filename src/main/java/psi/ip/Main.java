/*
 * Starts the program by building the Controller, which creates and shows the window.
 */
package psi.ip;

import psi.ip.gui.Controller;

public class Main {
    public static void main(String[] args) throws Exception {
        new Controller();
    }
}
