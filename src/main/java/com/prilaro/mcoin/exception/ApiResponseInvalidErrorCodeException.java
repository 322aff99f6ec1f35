/*
 * A checked exception that carries a message and nothing beyond what Exception holds.
 */
package com.prilaro.mcoin.exception;

@SuppressWarnings("serial")
public class ApiResponseInvalidErrorCodeException extends Exception {
    public ApiResponseInvalidErrorCodeException(String message) {
        super(message);
    }
}
