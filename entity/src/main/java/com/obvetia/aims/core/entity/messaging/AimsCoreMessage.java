/*
 * Holds the sequence number and group id shared by the core message types as plain bean properties
 * for Jackson and Bean Validation. It also nests the numeric message type enum and a Jackson
 * pretty printer for JSON output.
 */
package com.obvetia.aims.core.entity.messaging;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import jakarta.validation.constraints.Min;

import java.io.Serializable;

public abstract class AimsCoreMessage implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Bean Validation rejects negative sequences, and the default 0 passes.
     */
    @Min(0)
    private long sequence;

    @SuppressWarnings("squid:S1700")
    private String groupId;

    @SuppressWarnings("unused")
    public enum MessageType {
        UNASSIGN(0), ASSIGN(1), DELETE(3);
      
        private final int value;

        private MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long getSequence() {
        return sequence;
    }
    public String getGroupId() {
        return groupId;
    }

    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    /**
     * Class for customized JSON serialization
     *
     */
	public static class AimsCoreMessagePrettyPrinter extends DefaultPrettyPrinter {

		private static final long serialVersionUID = 1L;

		/**
		 * Puts each array element on its own line using the system line separator, while objects
		 * keep the default indentation.
		 */
		public AimsCoreMessagePrettyPrinter() {
			_arrayIndenter = DefaultIndenter.SYSTEM_LINEFEED_INSTANCE;
		}

		@Override
		public AimsCoreMessagePrettyPrinter createInstance() {
			return new AimsCoreMessagePrettyPrinter();
		}
	}
}
