/*
 * Runtime exception that marks a wrapped failure as skippable.
 */
package com.obvetia.aims.core.infrastructure.batch;

public class SkippableBatchException extends RuntimeException {
	//~ Static variables / initializers ----------------------------------------

	private static final long serialVersionUID = 1L;

	//~ Constructors -----------------------------------------------------------

	public SkippableBatchException(final Throwable cause) {
		// The message is cause.toString(), and no stack trace is filled in; a null cause throws
		// NullPointerException.
		super(cause.toString(), cause, true, false);
	}
	
}
