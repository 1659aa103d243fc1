/*
 * Builds Spring Batch job parameters that always include a launch time in epoch seconds, and
 * optionally a load sequence and other long values. An arbitrary message object travels beside
 * them. The message lives in a plain field, not in the parameter map, so it appears in neither
 * getParameters nor toString. Builder collects entries in a HashMap, and toJobParameters hands
 * that map to the JobParameters constructor, then attaches the message.
 */
package com.obvetia.aims.core.infrastructure.batch;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.lang.NonNull;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class BatchJobParameters extends JobParameters {

    //~ Instance variables -----------------------------------------------------

    private Object message;

    //~ Constructors -----------------------------------------------------------

    public BatchJobParameters(final Map<String, JobParameter<?>> parameters) {
        super(parameters);
    }

    //~ Public methods ---------------------------------------------------------

    @NonNull
    @Override
    public String toString() {
        // Prints key:value pairs in the map's iteration order, comma-separated inside braces; e.g.
        // a load sequence of 5 shows as loadSequence:5 next to the launchtime entry.
        return "{" +
               String.join(", ", this.getParameters()
                                     .entrySet()
                                     .stream()
                                     .map(entrySet -> String.format("%s:%s", entrySet.getKey(),
                                         entrySet.getValue().getValue()))
                                     .toList()) + "}";
    }

    //~ Factory methods --------------------------------------------------------

    public static Builder builder() {
        return new Builder();
    }

    //~ Accessor methods -------------------------------------------------------

    /**
     * Return the message value.
     *
     * @return the message value
     */
    public Object getMessage() {
        return this.message;
    }

    //~ Static classes ---------------------------------------------------------

    public static class Builder {
        //~ Instance variables ---------------------------------------------

        private final Map<String, JobParameter<?>> parameterMap = new HashMap<>();

        private Object message;

        //~ Constructors ---------------------------------------------------

        private Builder() {
            // Each builder starts with the current epoch second under LAUNCHTIME_KEY, so builds
            // made in different seconds differ in this parameter even when all else matches;
            // addLong with the same key replaces it.
            this.addLong(AimsCoreJobLauncher.LAUNCHTIME_KEY, OffsetDateTime.now().toEpochSecond());
        }

        //~ Builder methods ------------------------------------------------

        public Builder addLoadSequence(final long loadSequence) {
            // Stored as a Long parameter under MessageEndPointChain.LOAD_SEQUENCE_KEY.
            this.addLong(MessageEndPointChain.LOAD_SEQUENCE_KEY, loadSequence);

            return this;
        }

        /**
         * A later call replaces any earlier message; the reference is handed to the parameters
         * only in toJobParameters.
         */
        public Builder addMessage(@NonNull final Object message) {
            this.message = message;

            return this;
        }

        public Builder addLong(final String key, final long parameter) {
            // Each value becomes a Long-typed JobParameter, and a repeated key overwrites the
            // earlier value.
            this.parameterMap.put(key, new JobParameter<>(parameter, Long.class));

            return this;
        }

        public BatchJobParameters toJobParameters() {
            final BatchJobParameters jobParameters = new BatchJobParameters(this.parameterMap);
            // Set after construction because the JobParameters constructor takes only the
            // parameter map.
            jobParameters.message = this.message;

            return jobParameters;
        }
    }
}
