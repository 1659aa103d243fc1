/*
 * Exposes a single white list enabled flag as a primitive boolean.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface WhiteListEnabled {

	boolean isWhiteListEnabled();

}
