/*
 * Unchecked exception that RestExceptionHandler logs at error level and answers with a 400
 * response.
 */
package com.cyderia.application.exceptions;

public class InvalidCommandException extends RuntimeException{
    private static final long serialVersionUID = 2712250076996686267L;

    public InvalidCommandException(String message){
        super(message);
    }
}
