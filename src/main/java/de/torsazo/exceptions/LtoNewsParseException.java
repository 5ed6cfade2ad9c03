/*
 * Checked exception that carries only a message, with no cause.
 */
package de.torsazo.exceptions;

public class LtoNewsParseException extends Exception {

    public LtoNewsParseException( final String message ) {
        super( message );
    }
}
