/*
 * Applies to all controllers and maps three exception types to HTTP statuses. Each handler returns
 * an Error object built only from the exception message, and only the invalid-command handler logs
 * the message.
 */
package com.cyderia.application.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
public class RestExceptionHandler {
    static final Logger logger = LoggerFactory.getLogger(RestExceptionHandler.class);

    @ExceptionHandler(InvalidCommandException.class)
    @ResponseStatus(value=HttpStatus.BAD_REQUEST)
    public Error handleInvalidCommandException(InvalidCommandException ex) {
        logger.error(ex.getMessage());
        // The same message is logged and returned, so the logged text matches what the client
        // sees.
        return new Error(ex.getMessage());
    }

    @ExceptionHandler(BadRequestException.class)
    @ResponseStatus(value=HttpStatus.BAD_REQUEST)
    public Error handleBadRequestException(BadRequestException ex) {
        // Not logged, unlike the invalid-command case.
        return new Error(ex.getMessage());
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseStatus(value = HttpStatus.NOT_FOUND)
    public Error handleNoHandlerFoundException(NoHandlerFoundException ex) {
        // Answers with 404 and the framework's message for the unmatched request.
        return new Error(ex.getMessage());
    }
}
