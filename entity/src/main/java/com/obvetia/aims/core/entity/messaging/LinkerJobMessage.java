/*
 * Serializable type with no fields or methods of its own.
 */
package com.obvetia.aims.core.entity.messaging;

import java.io.Serializable;

public class LinkerJobMessage implements Serializable {

    protected static final long serialVersionUID = 1L;
}
