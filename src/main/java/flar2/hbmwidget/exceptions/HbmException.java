/*
 * Declares a checked exception that can be created with or without a message.
 */
package flar2.hbmwidget.exceptions;

public class HbmException extends Exception {

    public HbmException() {
    }

    public HbmException(String message) {
        super(message);
    }

}
