/*
 * Empty nested marker interfaces; the assign, unassign and delete markers share one root.
 */
package com.obvetia.aims.core.entity.messaging;

public interface Validate {
	/**
	 * Declares no members, so it acts purely as a common supertype.
	 */
	public static interface AimsCoreMessage {
	}

	public static interface AssignMessage extends AimsCoreMessage {
	}
	
	public static interface UnassignMessage extends AimsCoreMessage {
	}
	
	public static interface DeleteMessage extends AimsCoreMessage {
	}
}
