/*
 * Data access for SGateway access points and their activation rows, each tying a device MAC
 * address to a gateway with a handoff flag, handoff sequence and update time. Native SQL
 * statements work directly on the sgateway_activation table, JPQL updates change config, state and
 * status, and the remaining finders are derived by Spring Data from their method names. The
 * modifying methods need a transaction opened by the caller.
 */
package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.service.repository.AccessPointRepository;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.PeerAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayActivation;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;
import com.obvetia.aims.core.obvetia.service.repository.projection.Config;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.query.Procedure;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * SGateway
 */

@RepositoryRestResource(exported = false)
public interface SGatewayRepository extends AccessPointRepository<SGateway> {
    /**
     * Resets the sequence to 0 only while the stored value still equals the given one; with 5
     * stored, a call passing 4 changes nothing, so a stale caller cannot undo a newer handoff.
     */
    @Modifying
    @Query(value = "UPDATE sgateway_activation SET handoff_sequence=0 WHERE mac_address=?1 AND handoff_sequence=?2", nativeQuery = true)
    void recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(String macAddress,  long handoffSequence);

    /**
     * Removes the MAC's activations on every gateway, unlike the next delete, which is limited to
     * one gateway and one handoff flag.
     */
    @Modifying
    @Query(value = "DELETE FROM sgateway_activation WHERE mac_address=?1", nativeQuery = true)
    void deleteActivationsByActivationsMacAddress(String macAddress);

    @Modifying
    @Query(value = "DELETE FROM sgateway_activation WHERE sgateway_id=?1 AND mac_address=?2 AND handoff=?3", nativeQuery = true)
    void deleteActivationsByIdAndActivationsMacAddressAndActivationsHandoff(long id, String macAddress, boolean handoff);

    /**
     * Also matches the sequence, so only the activation tied to that handoff is removed.
     */
    @Modifying
    @Query(value = "DELETE FROM sgateway_activation WHERE mac_address=?1 AND handoff_sequence=?2", nativeQuery = true)
    void deleteActivationsByActivationsMacAddressAndActivationsHandoffSequence(String mac, long handoffSequence);

    /**
     * The EXISTS check is wrapped in CASE so the query returns exactly one value whether zero or
     * many rows match.
     */
    @Query(value = "SELECT CASE WHEN EXISTS(SELECT * FROM sgateway_activation WHERE sgateway_id=?1 AND handoff='TRUE' AND handoff_sequence=?2) THEN 'TRUE' ELSE 'FALSE' END", nativeQuery = true)
    boolean existsByIdAndActivationsHandoffTrueAndHandoffSequence(long id, long handoffSequence);

    /**
     * Returns the number of updated rows, so 0 means no gateway has that id.
     */
    @Modifying
    @Query(value = "UPDATE SGateway s SET s.config=?2 WHERE s.id=?1")
    int updateConfigById(long id, SGatewayConfig config);

    /**
     * Changes the flag on every activation of the MAC across all gateways; the count shows how
     * many rows were touched.
     */
    @Modifying
    @Query(value = "UPDATE sgateway_activation SET handoff=?2 WHERE mac_address=?1", nativeQuery = true)
    int updateActivationsHandoffByActivationsMacAddress(String mac, boolean handoff);

    @Modifying
    @Query(value = "UPDATE sgateway_activation SET handoff=?3 WHERE sgateway_id=?1 AND mac_address=?2", nativeQuery = true)
    int updateActivationsHandoffByIdAndActivationsMacAddress(long id, String mac, boolean handoff);

    @Modifying
    @Query(value = "UPDATE SGateway s SET s.state=?2, s.status=?3 WHERE s.id=?1")
    int updateStateAndStatusById(long id, AccessPoint.AccessPointState state, SGatewayStatus status);

    /**
     * Calls a stored procedure that inserts or updates one activation for a gateway and MAC; the
     * parameter names must match the procedure's, and its affected_row_count output becomes the
     * return value.
     */
    @Procedure(procedureName = "sgateway_upsert_activation_by_id", outputParameterName = "affected_row_count")
    int upsertActivationById(@Param("activation_sgateway_id") long sgatewayId, @Param("activation_mac_address") String macAddress,
            @Param("activation_type_code") String typeCode, @Param("activation_short_address") int shortAddress,
            @Param("activation_attribute") String attribute, @Param("activation_handoff") boolean handoff,
            @Param("activation_update_time") String updateTime);

    @Query(value = "SELECT s.config FROM SGateway s where s.id=?1")
    SGatewayConfig findConfigById(long id);

    @Query(value = "SELECT s.status FROM SGateway s where s.id=?1")
    SGatewayStatus findStatusById(long id);

    /**
     * Single result, so Spring Data throws if more than one gateway holds a non-handoff activation
     * for the MAC.
     */
    Id findIdByActivationsMacAddressAndActivationsHandoffFalse(String macAddress);

    Collection<SGatewayActivation> findActivationsByIdAndActivationsMacAddress(long id, String macAddress);

    Collection<Config> findConfigByStationIdAndConfigIsNotNull(long stationId);

    Collection<String> findActivationsAttributeByIdAndActivationsMacAddress(long id, String macAddress);

    /**
     * A returned Stream must be consumed inside a transaction and closed after use.
     */
    Stream<String> findActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff(String macAddress, boolean handoff);

    Stream<PeerAccessPoint> findPeerAccessPointByStationId(long stationId);

    /**
     * Same filter as the single-id finder but allows several gateways, sorted by activation update
     * time ascending, oldest first.
     */
    List<Id> findIdByActivationsMacAddressAndActivationsHandoffFalseOrderByActivationsUpdateTime(String macAddress);
}
