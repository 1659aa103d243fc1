package com.obvetia.aims.core.entity.util;

/**
 * Thrown when a label code holds a type code of no known label type.
 */
public class EndDeviceTypeNotFoundException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Callers catching IllegalArgumentException also catch this.
     */
    public EndDeviceTypeNotFoundException(String message) {
        super(message);
    }
}
