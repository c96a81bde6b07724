/*
 * Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which is not served here.
 * Only the members StarPrinter.java calls.
 *
 * Instead of a Bluetooth printer, a port is a file: everything written to the port named N goes to
 * <java.io.tmpdir>/stario-<N with every character other than A-Z a-z 0-9 . - turned into _>.prn
 * (so "BT:Star Micronics" writes stario-BT_Star_Micronics.prn). Opening a port empties its file,
 * so the file holds the bytes of the last print job sent through that port and can be read back.
 * The printer it reports is always ready (online, cover closed, paper loaded).
 */
package com.starmicronics.stario;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StarIOPort {

    private final String portName;
    private FileOutputStream out;
    private int endCheckedBlockTimeoutMillis = 10000;

    private StarIOPort(String portName, FileOutputStream out) {
        this.portName = portName;
        this.out = out;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        if (portName == null || portName.isEmpty()) {
            throw new StarIOPortException("Failed to open port");
        }
        File file = new File(System.getProperty("java.io.tmpdir"),
                "stario-" + portName.replaceAll("[^A-Za-z0-9.\\-]", "_") + ".prn");
        try {
            return new StarIOPort(portName, new FileOutputStream(file, false));
        } catch (IOException e) {
            throw new StarIOPortException("Failed to open port: " + e.getMessage());
        }
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port == null || port.out == null) {
            return;
        }
        try {
            port.out.close();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to close port: " + e.getMessage());
        } finally {
            port.out = null;
        }
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        checkOpen();
        return new StarPrinterStatus();
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        checkOpen();
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write to port: " + e.getMessage());
        }
    }

    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        checkOpen();
        return new StarPrinterStatus();
    }

    private void checkOpen() throws StarIOPortException {
        if (out == null) {
            throw new StarIOPortException("Port " + portName + " is not open");
        }
    }
}
