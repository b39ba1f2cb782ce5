/*
 * An unchecked exception that wraps the cause of a failed database operation and carries no
 * message of its own.
 */
package com.rennera.ada.exceptions;

/**
 * A failed database operation. It is unchecked: queries are run both inside and outside try
 * blocks.
 */
public class AdaFrameworkException extends RuntimeException {

    public AdaFrameworkException(Throwable cause) {
        super(cause);
    }
}
