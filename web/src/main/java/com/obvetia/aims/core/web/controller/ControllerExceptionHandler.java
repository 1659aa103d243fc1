/*
 * Turns exceptions thrown from beans whose class carries @RestController into HTTP error statuses.
 * It handles four kinds of failure and logs each at error level; every handler returns void, so
 * each response has only a status and no body.
 */
package com.obvetia.aims.core.web.controller;

import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.RestClientException;

@RestControllerAdvice(annotations = RestController.class)
public class ControllerExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);


    /**
     * Sends 400 for bad input, which includes failed Assert checks and the
     * UnsupportedOperationException that the server and station controllers throw for operations
     * they reject.
     */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class, ParseException.class, UnsupportedOperationException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void handleBadRequest(Exception e) {
        log.error(e.getMessage());
    }

    /**
     * Failures of outgoing REST client calls become 408; the log names the exception class because
     * the message alone may not say which client failed.
     */
    @ExceptionHandler(RestClientException.class)
    @ResponseStatus(HttpStatus.REQUEST_TIMEOUT)
    public void handleRequestTimeout(Exception e) {
        log.error("{}: {}", e.getClass().getSimpleName(), e.getMessage());
    }

    /**
     * An entity lookup that fails with EntityNotFoundException becomes 404.
     */
    @SuppressWarnings("java:S1166") // Exception handlers should preserve the original exceptions
    @ExceptionHandler(EntityNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleNotFound(EntityNotFoundException e) {
        log.error(e.getMessage());
    }

    /**
     * EntityExistsException becomes 406 Not Acceptable.
     */
    @SuppressWarnings("java:S1166") // Exception handlers should preserve the original exceptions
    @ExceptionHandler(EntityExistsException.class)
    @ResponseStatus(HttpStatus.NOT_ACCEPTABLE)
    public void handleNotAcceptable(EntityExistsException e) {
        log.error(e.getMessage());
    }

}
