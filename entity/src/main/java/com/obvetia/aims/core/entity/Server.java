/*
 * Persisted record of one server. It is unique by IP address and also carries connection, version
 * and load-balancer details. Its state and system info are transient, so they exist only in memory
 * and are lost when the entity is reloaded. The class also holds shared constants: three sequence
 * names, a default address and two job number markers.
 */
package com.obvetia.aims.core.entity;

import com.obvetia.aims.core.entity.embeddable.SystemInfo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Data
public class Server extends AimsCoreEntity {
    private static final long serialVersionUID = 1L;

    public static final String SEQUENCE_JOBNUMBER = "server_jobnumber";
    public static final String SEQUENCE_TRANSMISSION_SEQUENCE = "server_transmission_sequence";
    public static final String SEQUENCE_HANDOFF_SEQUENCE = "server_handoff_sequence";

    public static final String DEFAULT_IP_ADDRESS = "127.0.0.1";
    public static final long INITIAL_JOBNUMBER = 0;
    public static final long EXCLUDED_JOBNUMBER = -1;

    /**
     * The unique constraint makes a second server row with the same address fail on insert.
     */
    @Column(unique = true)
    private String ipAddress;

    @Enumerated(EnumType.STRING)
    private ServerType type;

    @Transient
    private ServerState state;

    private String description;

    private String coreVersion;
    private String coreRevision;

    private int port;

    private String lbIpAddress;
    private int lbPort;

    /**
     * Starts at construction time, and a loaded entity then receives the stored value in its
     * place.
     */
    private Date lastConnectionDate = new Date();

    @Transient
    private SystemInfo systemInfo;

    /**
     * Each call replaces the whole SystemInfo object with a new one built for the given type, and
     * the previous one is dropped.
     */
    public void updateSystemInfo(SystemInfo.SystemInfoType systemInfoType) {
        this.systemInfo = new SystemInfo(systemInfoType);
    }

    @Override
    public String toString() {
        return "[id=" + getId() + ", code=" + getCode() + ", ipAddress=" + ipAddress + ", type=" + type + "]";
    }

    public enum ServerType {
        SINGLE,
        CENTRAL,
    }

    /**
     * The enum declares no constants, so null is the only value the state field can hold.
     */
    public enum ServerState implements State {
    }
}
