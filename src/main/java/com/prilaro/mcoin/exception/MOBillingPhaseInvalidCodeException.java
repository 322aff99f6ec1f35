/*
 * A checked exception holding only a message passed to Exception.
 */
package com.prilaro.mcoin.exception;

@SuppressWarnings("serial")
public class MOBillingPhaseInvalidCodeException extends Exception {
    public MOBillingPhaseInvalidCodeException(String message) {
        super(message);
    }
}
