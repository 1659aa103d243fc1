/*
 * Maps a gateway access point to the database and defines the result codes and request paths that
 * go with it. The entity adds a lazily loaded config and status, each stored as a clob, plus a map
 * of per-device activation rows kept in the sgateway_activation table. Named native queries and a
 * stored-procedure call read those activation rows straight from the table and build
 * SGatewayActivation objects through a constructor mapping. update copies the incoming gateway's
 * config onto this one and stamps its update time. ResultCode translates integer replies into enum
 * values, and the RequestInfo enums hold a path template and priority for each gateway or tag
 * request.
 */
package com.obvetia.aims.core.obvetia.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayActivation;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;

import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedStoredProcedureQuery;
import jakarta.persistence.ParameterMode;
import jakarta.persistence.QueryHint;
import jakarta.persistence.SqlResultSetMapping;
import jakarta.persistence.StoredProcedureParameter;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.LazyGroup;

/**
 * The constructor mapping builds each SGatewayActivation from seven columns, in the order listed,
 * so that constructor's parameters must match this order and these types. The stored procedure is
 * called as a database function (the callableFunction hint) with a gateway id, a handoff sequence
 * and a row limit, and its rows use the same mapping.
 */
@Entity
@SqlResultSetMapping(name = "SGatewayActivationResultSet",
        classes = {
                @ConstructorResult(
                        targetClass = SGatewayActivation.class,
                        columns = {
                                @ColumnResult(name = "mac_address", type = String.class),
                                @ColumnResult(name = "type_code", type = String.class),
                                @ColumnResult(name = "short_address", type = Integer.class),
                                @ColumnResult(name = "attribute", type = String.class),
                                @ColumnResult(name = "handoff", type = Boolean.class),
                                @ColumnResult(name = "handoff_sequence", type = Long.class),
                                @ColumnResult(name = "update_time", type = String.class)
                        }
                )
        }
)
@NamedStoredProcedureQuery(
        name = "SGateway.loadHandoffActivations",
        procedureName = "load_handoff_sgateway_activations",
        hints = @QueryHint(name = "org.hibernate.callableFunction", value = "true"),
        resultSetMappings = "SGatewayActivationResultSet",
        parameters = {
                @StoredProcedureParameter(mode = ParameterMode.IN, name = "sgateway_id", type = Long.class),
                @StoredProcedureParameter(mode = ParameterMode.IN, name = "handoff_sequence", type = Long.class),
                @StoredProcedureParameter(mode = ParameterMode.IN, name = "load_limit", type = Integer.class)
        })
@NamedNativeQueries({
        // These queries use positional parameters ?1 and ?2. The first one filters only by MAC
        // address and handoff flag, not by gateway, so it can match rows of several gateways. The
        // index on (mac_address, handoff) serves it. The last query returns whole rows through the
        // constructor mapping.
        @NamedNativeQuery(
                name = "SGateway.findActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff",
                query = "SELECT update_time FROM sgateway_activation WHERE mac_address=?1 AND handoff=?2"
        ),
        @NamedNativeQuery(
                name = "SGateway.findActivationsAttributeByIdAndActivationsMacAddress",
                query = "SELECT attribute FROM sgateway_activation WHERE sgateway_id=?1 AND mac_address=?2"
        ),
        @NamedNativeQuery(
                name = "SGateway.findActivationsByIdAndActivationsMacAddress",
                query = "SELECT * FROM sgateway_activation WHERE sgateway_id=?1 AND mac_address=?2",
                resultSetMapping = "SGatewayActivationResultSet"
        )
})
public class SGateway extends com.obvetia.aims.core.entity.AccessPoint {

    private static final long serialVersionUID = 1L;

    // Stored as a clob in its own lazy group, so when Hibernate bytecode enhancement is active,
    // reading config does not also fetch status. It is serialized to JSON under the name
    // sGatewayConfig.
    @Column(columnDefinition = "clob")
    @Basic(fetch = FetchType.LAZY)
    @JsonProperty("sGatewayConfig")
    @LazyGroup("SGateway.config")
    private SGatewayConfig config = new SGatewayConfig();

    // In a separate lazy group from config, so each clob is loaded only when it is first accessed.
    @Column(columnDefinition = "clob")
    @Basic(fetch = FetchType.LAZY)
    @LazyGroup("SGateway.status")
    private SGatewayStatus status = new SGatewayStatus();

    // Keyed by device MAC address. Because the key column is neither insertable nor updatable,
    // Hibernate does not write mac_address from the map key when it saves this collection.
    @ElementCollection
    @CollectionTable(
            name = "sgateway_activation",
            joinColumns = { @JoinColumn(name = "sgateway_id") },
            indexes = {
                    @Index(name = "idx_sgateway_activation_handoff", columnList = "handoff"),
                    @Index(name = "idx_sgateway_activation_mac_address_handoff",
                            columnList = "mac_address, handoff")
            }
    )
    @MapKeyColumn(name = "mac_address", insertable = false, updatable = false)
    private Map<String, SGatewayActivation> activations = new HashMap<>();

    // Every new gateway starts with this fixed group id until a later setGroupId call replaces it.
    public SGateway() {
        super.setGroupId("1234");
    }

    // The argument must be an SGateway, or the cast throws ClassCastException. Base fields are
    // copied first, then this gateway takes the other gateway's config object itself rather than a
    // copy, so stamping the time also changes that config on the argument. Status and activations
    // are left as they are.
    @Override
    public void update(final com.obvetia.aims.core.entity.AccessPoint accessPoint) {
        super.update(accessPoint);
        config = ((SGateway)accessPoint).config;
        config.setConfigUpdateTime(new Date());
    }

    public SGatewayConfig getConfig() {
        return config;
    }

    public SGatewayStatus getStatus() {
        return status;
    }

    public Map<String, SGatewayActivation> getActivations() {
        return activations;
    }

    @JsonProperty("sGatewayConfig")
    public void setConfig(final SGatewayConfig config) {
        this.config = config;
    }

    public void setStatus(final SGatewayStatus status) {
        this.status = status;
    }

    public void setActivations(final Map<String, SGatewayActivation> activations) {
        this.activations = activations;
    }

    // Gateways are equal only when both sides accept each other through canEqual and the base
    // class equality holds. None of the fields declared here take part, which keeps equals
    // consistent with hashCode.
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SGateway)) return false;
        final SGateway other = (SGateway) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SGateway;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // Numeric result codes. Non-negative values report a state, and negative values report errors
    // grouped by tens, for example JSON problems at -10 to -15 and short-address problems at -40
    // to -45.
    public static enum ResultCode {
        NONE(0),
        SUCCESS(1),
        REBOOTING(3),
        NOT_READY(7),
        JSON_PARSE_ERROR(-10),
        POST_GW_CONFIG_JSON_MISSING(-11),
        JSON_STRING_VALUE_NULL(-12),
        JSON_KEY_MISSING(-13),
        JSON_ARRAY_SIZE_MISMATCH(-14),
        JSON_ARRAY_ITEM_NULL(-15),
        POST_GW_FW_VERSION_VALIDATION_FAIL(-16),
        POST_GW_FW_FILE_ERROR(-17),
        POST_TAG_FW_FILE_OPEN_ERROR(-18),
        SQL_EXEC_FAIL(-20),
        GET_CONFIG_MAC_ADDRESS_MISMATCH(-30),
        POST_DATA_SIZE_INVALID(-40),
        GET_POST_KEY_INVALID(-41),
        GET_POST_KEY_SHORT_SIZE(-42),
        POST_DATA_SIZE_ZERO(-43),
        SHORT_ADDR_NOT_SORTED(-44),
        SHORT_ADDR_DUPLICATED(-45),
        SIL_BUSY_RESPONSE(-50),
        MAC_ADDRESS_SIZE_MISMATCH(-60),
        TAG_TYPE_MISMATCH(- 61),
        UNDEFINED_METHOD(-100),
        UNDEFINED_GET_API_METHOD(-101),
        UNDEFINED_POST_API_METHOD(-102),
        ;

        private final int value;

        private ResultCode(final int value) {
            this.value = value;
        }

        /**
         * Does a linear search over the values and returns NONE for any integer that is not
         * listed. For example, parseInt(-45) returns SHORT_ADDR_DUPLICATED, while parseInt(2)
         * returns NONE, just as parseInt(0) does.
         */
        public static ResultCode parseInt(int intValue) {
            return Arrays.stream(ResultCode.values())
                    .filter(resultCode -> resultCode.value == intValue)
                    .findAny()
                    .orElse(ResultCode.NONE);
        }

        public int getValue() {
            return value;
        }
    }

    // Each constant pairs a request path with a priority. getPath returns the path unchanged, so
    // placeholders such as @URI_VERSION@ and {data} are still in the string it returns.
    public static interface RequestInfo extends com.obvetia.aims.core.entity.AccessPoint.LinkInfo {
        /**
         * Gateway-level requests. Every constant here has priority 0.
         */
        public static enum AccessPoint implements RequestInfo {
            ACTIVATE_ACS("/api/v4/gw/acs", 0),
            GET_CONFIG("/api/gw/config?data={data}", 0),
            POST_CONFIG("/api/v2/gw/config", 0), //Desc:sgateway config 설정 요청
            POST_IPADDRESS("/api/v2/gw/ipaddress", 0),
            POST_DHCP("/api/v2/gw/dhcp",0),
            POST_PEERS("/api/v2/gw/peers",0),
            REBOOT("/api/v2/gw/rb", 0), //Desc: sgateway reboot 요청
            FIRMWARE_UPGRADE("/api/v@URI_VERSION@/gw/fw", 0), //Desc: sgateway firmware upgrade 요청
            WAKEUP_ORDER("/api/v2/gw/wakeuporder", 0) //Desc: sgateway wakeuporder 요청
            ;

            private final String path;
            private final int priority;

            private AccessPoint(final String path, final int priority) {
                this.path = path;
                this.priority = priority;
            }

            public String getPath() {
                return path;
            }

            public int getPriority() {
                return priority;
            }
        }

        public static enum EndDevice implements RequestInfo {
            ALIVE_CHECK("/api/v@URI_VERSION@/tag/alive", 0),
            DELETE("/api/v@URI_VERSION@/tag/delete",0),
            FIRMWARE_UPGRADE("/api/v2/tag/fw", 0), //Desc: sgateway tag firmware upgrade 요청
            POST_ATTACHED("/api/v@URI_VERSION@/tag/attachtag", 0), //Desc: attached tag post 요청
            /**
             * BLINK_LED is the only request in either enum with a nonzero priority.
             */
            BLINK_LED("/api/v@URI_VERSION@/tag/blinkled", 1), //Desc: tag led blink 요청
            MULTI_UPDATE("/api/v@URI_VERSION@/tag/multiupdate", 0), //Desc: sgateway multi update 요청
            UNASSIGN("/api/v@URI_VERSION@/tag/unassign", 0),
            POST_SHORT_ADDRESS("/api/v2/tag/shortaddr",0),
            STATUS_RESEND("/api/v@URI_VERSION@/tag/reSendStatus",0)
            ;
            private final String path;
            private final int priority;

            private EndDevice(final String path, final int priority) {
                this.path = path;
                this.priority = priority;
            }

            public String getPath() {
                return path;
            }

            public int getPriority() {
                return priority;
            }
        }
    }
}
