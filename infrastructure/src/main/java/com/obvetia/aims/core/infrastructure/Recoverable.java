/*
 * Declares a fallback that builds a result of type T from a failed call's arguments and the
 * failure that ended it.
 */
package com.obvetia.aims.core.infrastructure;

public interface Recoverable<T> {
	T recover(final Object[] arguments, final Throwable cause);

}
