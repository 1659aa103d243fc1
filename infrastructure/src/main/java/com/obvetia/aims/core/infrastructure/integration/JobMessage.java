/*
 * JPA entity for one queued batch-job message, holding the job name, the load sequence, the
 * message text and an update time, indexed on (load_sequence, job_name). The named procedure query
 * calls load_job_messages as a function with a server id, job name, load sequence and row limit.
 * It maps each returned (id, message) row through the two-argument id constructor, so loaded
 * instances carry only those two fields.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.property.BatchProperties;

import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.NamedStoredProcedureQuery;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.QueryHint;
import jakarta.persistence.SqlResultSetMapping;
import jakarta.persistence.StoredProcedureParameter;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Column names here must match the procedure's output columns, and their order must match the
 * (long, String) constructor.
 */
@SqlResultSetMapping(
	name = "JobMessageResultSet",
	classes = @ConstructorResult(
		targetClass = JobMessage.class,
		columns = {
			@ColumnResult(name = "id", type = Long.class),
			@ColumnResult(name = "message", type = String.class)
		}
	)
)
@NamedStoredProcedureQuery(
	name = "JobMessage.loadJobMessages",
	// Call
	procedureName = "load_job_messages",
	hints = @QueryHint(name = "org.hibernate.callableFunction", value = "true"),
	resultSetMappings = "JobMessageResultSet",
	// Parameter
	parameters = {
		@StoredProcedureParameter(mode = ParameterMode.IN, name = "server_id", type = Long.class),
		@StoredProcedureParameter(mode = ParameterMode.IN, name = "job_name", type = String.class),
		@StoredProcedureParameter(mode = ParameterMode.IN, name = "load_sequence", type = Long.class),
		@StoredProcedureParameter(mode = ParameterMode.IN, name = "load_limit", type = Integer.class),
	}
)
@Entity
@Table(
	indexes = {
		@Index(name = "idx_job_message_load_sequence_job_name", columnList = "load_sequence, job_name"),
	}
)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class JobMessage extends AimsCoreQueueMessage {

	protected static final long serialVersionUID = 1L;

	@Getter
	@Column(name = "job_name")
	@Enumerated(EnumType.STRING)
	private BatchProperties.JobName jobName;
	// Stays 0 for newly registered messages; the repository's recover queries also reset it to 0,
	// and duplicate checks look only at sequence 0.
	@Column(name = "load_sequence")
	private long loadSequence;

	@Getter
	private String message;
	// Set when the object is built; the native recover updates overwrite the column with
	// CURRENT_TIMESTAMP.
	private Date updateTime = new Date();

	// Used only by the result set mapping, so jobName and loadSequence keep their defaults on
	// loaded instances.
	public JobMessage(long id, String message) {
		super.setId(id);
		this.message = message;
	}

	// Used for new messages: the id is left to persistence and loadSequence stays 0.
	public JobMessage(BatchProperties.JobName jobName, String message) {
		this.jobName = jobName;
		this.message = message;
	}

	// No-argument constructor required by JPA.
	public JobMessage() {}

}
