/*
 * Unchecked exception that RestExceptionHandler turns into a 400 response carrying only the
 * message.
 */
package com.cyderia.application.exceptions;

public class BadRequestException extends RuntimeException {
    private static final long serialVersionUID = 6693903129123553933L;

    public BadRequestException(String message) {
        super(message);
    }
}
