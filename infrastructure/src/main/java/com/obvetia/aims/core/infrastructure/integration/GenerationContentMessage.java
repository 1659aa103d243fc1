/*
 * JPA entity for one queued content-generation message, keyed to a content, an end device, an
 * access point, a server and a transmission sequence. Rows are created through a database
 * procedure and read back through a named stored-procedure call. The @SqlResultSetMapping feeds
 * each result row into the string-typed constructor, which turns the enum names and timestamp into
 * typed fields. transmissionSequence is mapped but has no getter, and the constructor does not set
 * it.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;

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
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Invoked by GenerationContentMessageQueue.loadMessageStream with this instance's server id, the
 * access point, the transmission sequence and a row limit. The callableFunction hint makes
 * Hibernate call the procedure as a function that returns a result set, which is then mapped
 * through GenerationContentMessageResultSet.
 */
@NamedStoredProcedureQuery(
        name = "GenerationContentMessage.loadGenerationContentMessages",
        procedureName = "load_generation_content_messages",
        hints = @QueryHint(name = "org.hibernate.callableFunction", value = "true"),
        resultSetMappings = "GenerationContentMessageResultSet",
        parameters = {
                @StoredProcedureParameter(name = "server_id", mode = ParameterMode.IN, type = Long.class),
                @StoredProcedureParameter(name = "accesspoint_id", mode = ParameterMode.IN, type = Long.class),
                @StoredProcedureParameter(name = "tx_seq", mode = ParameterMode.IN, type = Long.class),
                @StoredProcedureParameter(name = "load_limit", mode = ParameterMode.IN, type = Integer.class)
        }
)
@SqlResultSetMapping(
        name = "GenerationContentMessageResultSet",
        classes = @ConstructorResult(
                targetClass = GenerationContentMessage.class,
                columns = {
                        @ColumnResult(name = "content_id", type = Long.class),
                        @ColumnResult(name = "type", type = String.class),
                        @ColumnResult(name = "enddevice_id", type = Long.class),
                        @ColumnResult(name = "accesspoint_id", type = Long.class),
                        @ColumnResult(name = "enddevice_type", type = String.class),
                        @ColumnResult(name = "index", type = Integer.class),
                        @ColumnResult(name = "send_new", type = Boolean.class),
                        @ColumnResult(name = "message_type", type = String.class),
                        @ColumnResult(name = "jobnumber", type = Long.class),
                        @ColumnResult(name = "checksum", type = Integer.class),
                        @ColumnResult(name = "update_time", type = String.class)
                }
        )
)
@Entity
@Getter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Table(
        uniqueConstraints = @UniqueConstraint(name = "uk_d7jgw862weloyvm59ssrnp0od", columnNames = { "server_id", "content_id", "accesspoint_id", "transmission_sequence" }),
        indexes = @Index(name = "idx_gcm_transmission_sequence_accesspoint_id", columnList = "transmission_sequence, accesspoint_id")
)
public class GenerationContentMessage extends AimsCoreQueueMessage {
    private static final long serialVersionUID = 1L;

    @Column(name = "content_id")
    private long contentId;

    @Enumerated(EnumType.STRING)
    private Content.ContentType type;

    @Column(name = "enddevice_id")
    private long endDeviceId;

    @Column(name = "accesspoint_id")
    private long accessPointId;

    @Enumerated(EnumType.STRING)
    @Column(name = "enddevice_type")
    private EndDevice.EndDeviceType endDeviceType;

    @Column(name = "\"index\"") // 'index' is a reserved keyword, so the column name is quoted
    private int index;

    private boolean sendNew;

    @Enumerated(EnumType.STRING)
    private AimsCoreMessage.MessageType messageType;

    @Column(name = "jobnumber")
    private long jobNumber;

    // No getter is generated, so callers reach this value only through queries on the
    // transmission_sequence column.
    @Getter(AccessLevel.NONE)
    @Column(name = "transmission_sequence")
    private long transmissionSequence;

    private int checksum;

    private OffsetDateTime updateTime;

    // Target of the result-set mapping; the arguments arrive in column order.
    public GenerationContentMessage(
            long contentId, String type,
            long endDeviceId, long accessPointId, String endDeviceType, int index, boolean sendNew,
            String messageType,

            // JobMessage
            long jobNumber,

            // Etc.
            int checksum, String updateTime
    ) {
        this.contentId = contentId;
        // valueOf throws IllegalArgumentException for a name that is not a ContentType constant,
        // and the same holds for the two enum conversions below.
        this.type = Content.ContentType.valueOf(type);
        this.endDeviceId = endDeviceId;
        this.accessPointId = accessPointId;
        this.endDeviceType = EndDevice.EndDeviceType.valueOf(endDeviceType);
        this.index = index;
        this.sendNew = sendNew;
        this.messageType = AimsCoreMessage.MessageType.valueOf(messageType);
        this.jobNumber = jobNumber;

        this.checksum = checksum;
        // The text must carry an offset in ISO_OFFSET_DATE_TIME form, or parse throws
        // DateTimeParseException.
        this.updateTime = OffsetDateTime.parse(updateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
