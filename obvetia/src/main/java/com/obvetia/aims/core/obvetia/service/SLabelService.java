package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AliveCheckContract;
import com.obvetia.aims.core.obvetia.service.repository.projection.FilterSLabel;
import com.obvetia.aims.core.obvetia.service.repository.projection.GenerateSLabel;
import com.obvetia.aims.core.obvetia.web.controller.request.AliveCheckRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.ControlRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.CoreControlRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.PickingStatusRequest;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * S-LABEL Service
 */
public interface SLabelService extends EndDeviceService<SLabel> {

    void clearAlarm(long id, Iterable<Integer> indices);

    void controlAliveCheck(Optional<String> stationCode, AliveCheckRequest aliveCheckRequest);

    /**
     * S-LABEL의 삭제를 처리한다.
     *
     * @param sLabel 삭제할 S-LABEL
     */
    void processDelete(SLabel sLabel);

    /**
     * Picking Status를 갱신한다.
     */
    void processPickingStatuses(List<PickingStatusRequest.PickingStatus> pickingStatuses);

    void processPickingStatus(PickingStatusRequest.PickingStatus pickingStatus);

    /**
     * Core Control 요청을 처리한다.
     */
    void processCoreControlRequest(CoreControlRequest coreControlRequest);

    void processBlinkLedRequest(List<ControlRequest> controlRequestList);

    void processClearAlarmRequest(List<ControlRequest> alarmClearRequestList);

    void processUnassigned(SLabel sLabel, SLabelStatus sLabelStatus, long accessPointId);

    /**
     * convertToJobMessage keeps only the statuses for which this returns true, so a false drops a
     * status before it reaches the inbound job.
     */
    boolean filterSLabelStatus(SLabelStatus sLabelStatus, PreLaunchAccessPoint accessPoint);

    boolean processSLabelStatus(SLabelStatus sLabelStatus, SLabel sLabel, long accessPointId, Set<Long> accessPointIds);

    int getLedSequenceById(long id);

    int setAttributeAndAccessPointIdAndShortAddressAndStatusUpdateTimeById(long id, String attribute,
                                                                            long accessPointId, int shortAddress, OffsetDateTime statusUpdateTime);

    int setLedSequenceAndPickingStatusById(long id, int ledSequence, SLabelPickingStatus pickingStatus);

    int setPickingStatusById(long id, SLabelPickingStatus pickingStatus);

    String getPickingStatusById(long id);

    /**
     * generateTransmissionContract reads the current, return and exception pages and the short
     * address from this. A null result there throws while building the MacContract.
     */
    GenerateSLabel getGenerationSLabelById(long id);

    FilterSLabel getFilterSLabelByMacAddress(String macAddress);

    /**
     * The return value is a set of ids; callers get no ordering from it.
     */
    Set<Long> processSLabelStatuses(Map.Entry<String, List<SLabelStatus>> statusEntrySet, long accessPointId);

    /**
     * One contract element is produced per end device of the request, addressed through the given
     * AccessPoint link data.
     */
    Collection<AliveCheckContract.AliveCheckEndDevicesContract> generateAliveCheckEndDevicesContracts(AliveCheckRequest aliveCheckRequest, LinkAccessPoint linkAccessPoint);

    /**
     * find SLabel by alarm status.
     *
     * @param stationCode Code of the Station
     * @param alarmStatus Alarm status of SLabel
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByAlarmStatus(Optional<String> stationCode, SLabel.AlarmStatus alarmStatus, Pageable pageable);

    /**
     * find SLabel by battery level.
     *
     * @param minBatteryLevel Minimum battery level
     * @param maxBatteryLevel Maximum battery level
     * @param stationIds Station List
     * @param accessPointId Access Point id
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByBatteryLevelBetween(Optional<String> minBatteryLevel, Optional<String> maxBatteryLevel, Optional<List<Long>> stationIds, Optional<Long> accessPointId, Pageable pageable);

    /**
     * find SLabel by button mode.
     *
     * @param buttonMode Mode of SLabel button
     * @param code Code of SLabel
     * @param stationCode Code of the Station
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByButtonMode(SLabelButton.Mode buttonMode, Optional<String> code, Optional<String> stationCode, Pageable pageable);

    /**
     * find SLabel by channel rssi between.
     *
     * @param channel SLabel uses Channel type
     * @param minRssi The minimum RSSI
     * @param maxRssi The maximum RSSI
     * @param stationIds Station List
     * @param accessPointId Access Point id
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByChannelRssiBetween(SLabelStatus.Channel channel, Optional<Integer> minRssi, Optional<Integer> maxRssi, Optional<List<Long>> stationIds, Optional<Long> accessPointId, Pageable pageable);

    /**
     * find SLabel by battery level between in state.
     *
     * @param state Status of SLabel
     * @param minBatteryLevel Minimum battery level
     * @param maxBatteryLevel Maximum battery level
     * @param stationIds Station List
     * @param accessPointId Access Point id
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByStateInAndBatteryLevelBetween(Collection<AimsCoreEntity.State> state, Optional<String> minBatteryLevel, Optional<String> maxBatteryLevel, Optional<List<Long>> stationIds, Optional<Long> accessPointId, Pageable pageable);

    /**
     * find SLabel by channel rssi between in state.
     *
     * @param state Status of SLabel
     * @param channel SLabel uses Channel type
     * @param minRssi The minimum RSSI
     * @param maxRssi The maximum RSSI
     * @param stationIds Station List
     * @param accessPointId Access Point id
     * @param pageable Paging information
     * @return filtered SLabel list
     */
    Page<SLabel> getByStateInAndChannelRssiBetween(Collection<AimsCoreEntity.State> state, SLabelStatus.Channel channel, Optional<Integer> minRssi, Optional<Integer> maxRssi, Optional<List<Long>> stationIds, Optional<Long> accessPointId, Pageable pageable);
}
