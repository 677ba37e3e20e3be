/*
 * Unchecked exception that Spring turns into an HTTP 403 with reason "Forbidden" when it escapes a
 * handler.
 */
package com.cyderia.rest.etl.responses;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus( value = HttpStatus.FORBIDDEN, reason = "Forbidden" )
public class ForBiddenExecption  extends RuntimeException{

}
