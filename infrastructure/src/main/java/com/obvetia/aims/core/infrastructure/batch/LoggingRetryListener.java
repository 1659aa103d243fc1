/*
 * Spring Retry listener with two callbacks. On each failed attempt it either wraps a configured
 * skippable exception in SkippableBatchException or logs the failure and lets the retry go on. On
 * close it raises TerminatedRetryException when the retry count equals the configured maximum. The
 * skip list comes from BatchProperties and the limit from RetryProperties, both injected.
 * Exceptions thrown from these callbacks propagate to the caller of the retry.
 */
package com.obvetia.aims.core.infrastructure.batch;

import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.property.RetryProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedRuntimeException;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.TerminatedRetryException;

@BatchListener()
public final class LoggingRetryListener implements RetryListener {
	//~ Static variables / initializers ----------------------------------------

	private static final Logger log = LoggerFactory.getLogger(LoggingRetryListener.class);

	//~ Instance variables -----------------------------------------------------

	@Autowired
	private RetryProperties retryProperties;

	@Autowired
	private BatchProperties batchProperties;

	//~ Public methods ---------------------------------------------------------

	@Override
	public <T, E extends Throwable> void onError(final RetryContext context,
		final RetryCallback<T, E> callback,
		final Throwable throwable) {
		final Class<?> throwableClass = throwable.getClass();

		// Skip if configured
		for (final Class<Exception> skipException : this.batchProperties.getSkip()
																		.getExceptions()) {
			// Matches when the thrown class equals a configured class or is a supertype of it;
			// e.g. with IllegalStateException configured, a thrown RuntimeException matches, but a
			// subclass of IllegalStateException does not.
			if (throwableClass.isAssignableFrom(skipException)) {
				// Throwing here leaves the method before either warning below is logged.
				throw new SkippableBatchException(throwable);
			}
		}

		// Log issue
		log.warn("Retrying operation: [retryCount={}, exceptionName={}, message={}]", context.getRetryCount(),
			throwableClass.getSimpleName(),
			throwable instanceof final NestedRuntimeException typedThrowable ?
			typedThrowable.getMostSpecificCause().getLocalizedMessage() :
			throwable.getMessage());

		// Logs the full stack trace on its own line, apart from the summary.
		log.warn("", throwable);
	}

	@Override
	public <T, E extends Throwable> void close(final RetryContext context,
		final RetryCallback<T, E> callback,
		final Throwable throwable) {
		// Only an exact match with getMaxAttempts triggers the error; at any other count close
		// does nothing.
		if (context.getRetryCount() == this.retryProperties.getMaxAttempts()) {
			// The reported location is the top frame of the last throwable's stack trace.
			log.error("Retry operation exhausted! ({}:{})", throwable.getStackTrace()[0].getFileName(),
				throwable.getStackTrace()[0].getLineNumber());
			// The last failure becomes the cause, so callers receive TerminatedRetryException with
			// the original error attached.
			throw new TerminatedRetryException("", throwable);
		}
	}
	
}
