package com.obvetia.aims.core.entity.util;

/**
 * Thrown when a label code has a length that holds no type code.
 */
public class EndDeviceTypeCodeDigitNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the EndDeviceUtils methods that throw it declare nothing.
     */
    public EndDeviceTypeCodeDigitNotFoundException(String message) {
        super(message);
    }
}
