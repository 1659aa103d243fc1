/*
 * Data access for SLabel end devices. JPQL and native updates write the attribute, gateway link,
 * short address, picking status and LED sequence, each returning its affected row count. Derived
 * finders read single columns, projections and alarm-filtered pages.
 */
package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.service.repository.EndDeviceRepository;
import com.obvetia.aims.core.service.repository.projection.AliveCheckEndDevice;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.service.repository.projection.FilterSLabel;
import com.obvetia.aims.core.obvetia.service.repository.projection.GenerateSLabel;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Not exposed as a Spring Data REST endpoint.
 */
@RepositoryRestResource(exported = false)
public interface SLabelRepository extends EndDeviceRepository<SLabel> {
    /**
     * Moves the label to another gateway by setting the association id, all in one statement
     * without loading either entity.
     */
    @Modifying
    @Query("UPDATE SLabel s SET s.attribute=?2, s.accessPoint.id=?3, s.shortAddress=?4, s.statusUpdateTime=?5 WHERE s.id=?1")
    int updateAttributeAndAccessPointIdAndShortAddressAndStatusUpdateTimeById(long id, String attribute, long accessPointId,
            int shortAddress, OffsetDateTime statusUpdateTime);

    @Modifying
    @Query(value = "UPDATE slabel SET picking_status=?2 WHERE id=?1", nativeQuery = true)
    int updatePickingStatusById(long id, String pickingStatus);

    /**
     * Writes both columns in one statement.
     */
    @Modifying
    @Query(value = "UPDATE slabel SET led_sequence=?2, picking_status=?3 WHERE id=?1", nativeQuery = true)
    int updateLedSequenceAndPickingStatusById(long id, int ledSequence, String pickingStatus);

    /**
     * Primitive return, so a missing id cannot come back as null.
     */
    int findLedSequenceById(long id);

    String findPickingStatusById(long id);

    GenerateSLabel findGenerateSLabelById(long id);

    FilterSLabel findFilterSLabelByMacAddress(String macAddress);

    AliveCheckEndDevice findAliveCheckEndDeviceByCodeAndAccessPointIdAndStateIn(String code, long accessPointId,
            Collection<EndDevice.EndDeviceState> state);

    /**
     * Labels on a gateway, in the given states, whose last status update is older than the cutoff.
     */
    Collection<AliveCheckEndDevice> findAliveCheckEndDeviceByAccessPointIdAndStateInAndStatusUpdateTimeBefore(long accessPointId,
            Collection<EndDevice.EndDeviceState> state, OffsetDateTime statusUpdateTimeBefore);

    Page<SLabel> findByAlarmStatus(SLabel.AlarmStatus alarmStatus, Pageable pageable);

    Page<SLabel> findByAlarmStatusAndStationId(SLabel.AlarmStatus alarmStatus, long stationId, Pageable pageable);
}
