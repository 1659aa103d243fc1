/*
 * Abstract base for message-driven launchers. Subclasses start jobs through launchingGateway,
 * optionally for a given load sequence, and turn a stream of JobMessage into a result of type R.
 * It holds an AimsCoreJobLauncher set by setter, plus an injected JobMessageQueue and object
 * mapper. It also defines the context and parameter keys that other batch classes share.
 */
package com.obvetia.aims.core.infrastructure.batch;

import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.integration.JobMessage;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;

import java.util.OptionalLong;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"unused", "CdiManagedBeanInconsistencyInspection"})
public abstract class MessageEndPointChain<R> {
	public static final String ID_KEY = "id";
	// BatchJobListener removes this key from the job execution context after every job.
	public static final String MESSAGE_KEY = "message";
	public static final String CONTRACTS_KEY = "contracts";
	// Names the load-sequence job parameter that BatchJobParameters.Builder.addLoadSequence adds.
	public static final String LOAD_SEQUENCE_KEY = "loadSequence";

	// An empty OptionalLong means no load sequence was given.
	public abstract void launchingGateway(OptionalLong loadSequence);

	public abstract R transformStream(final Stream<JobMessage> jobMessages);

	//~ Instance variables -----------------------------------------------------

	protected AimsCoreJobLauncher jobLauncher;

	@Autowired
	protected JobMessageQueue jobMessageQueue;

	@Autowired
	protected AimsCoreObjectMapper objectMapper;

	//~ Public methods ---------------------------------------------------------

	public AimsCoreJobLauncher getJobLauncher() {
		return this.jobLauncher;
	}

	public void setJobLauncher(final AimsCoreJobLauncher jobLauncher) {
		this.jobLauncher = jobLauncher;
	}

}
