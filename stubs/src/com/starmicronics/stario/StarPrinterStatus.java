/*
 * Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which is not served here.
 * Only the status flags StarPrinter.java reads. The stand-in printer is always ready: online,
 * cover closed, paper loaded.
 */
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean offline = false;

    public boolean coverOpen = false;

    public boolean receiptPaperEmpty = false;
}
