/*
 * Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which is not served here.
 * Only what StarPrinter.java uses: a checked exception carrying a message.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
