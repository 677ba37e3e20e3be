/*
 * Unchecked exception that Spring turns into an HTTP 401 with reason "Not Authroized" when a
 * handler throws it.
 */
package com.cyderia.rest.etl.responses;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus( value = HttpStatus.UNAUTHORIZED, reason = "Not Authroized" )
public class UnAuthorizedException extends RuntimeException{

}
