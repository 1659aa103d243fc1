/*
 * Manages shelf labels as end devices: it applies status reports that access points forward,
 * picking-status reports, blink-LED and clear-alarm control requests and alive-check dispatch, and
 * it serves filtered, paged label queries. Status handling runs in two stages. filterSLabelStatus
 * decides whether a report is accepted at all, and processSLabelStatuses then applies one label's
 * accepted reports in time order through processSLabelStatus, letting the last activating report
 * drive activation bookkeeping in the gateway service. Several steps call back through the
 * injected self-reference `service` rather than `this`, so that their REQUIRES_NEW and retry
 * annotations take effect. LED sequence numbers tie the two picking halves together: the blink
 * path increments the stored sequence, and the picking-status path accepts a report only when it
 * carries that same number.
 */
package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.infrastructure.client.LinkClient;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.impl.EndDeviceServiceImpl;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PickingStatusEndDevice;
import com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint;
import com.obvetia.aims.core.service.repository.projection.WhiteListEnabled;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AliveCheckContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.BlinkLedContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;
import com.obvetia.aims.core.obvetia.service.ScheduleContentService;
import com.obvetia.aims.core.obvetia.service.repository.SLabelRepository;
import com.obvetia.aims.core.obvetia.service.repository.projection.FilterSLabel;
import com.obvetia.aims.core.obvetia.service.repository.projection.GenerateSLabel;
import com.obvetia.aims.core.obvetia.service.repository.specification.SLabelSpecification;
import com.obvetia.aims.core.obvetia.web.controller.request.AliveCheckRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.BlinkLedRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.ControlRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.CoreControlRequest;
import com.obvetia.aims.core.obvetia.web.controller.request.PickingStatusRequest;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.xml.bind.DatatypeConverter;

import lombok.Getter;
import lombok.Setter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("sLabelService")
@Transactional
public class SLabelServiceImpl extends EndDeviceServiceImpl<SLabel> implements SLabelService {
    private static final Logger log = LoggerFactory.getLogger(SLabelServiceImpl.class);

    @Autowired private SLabelRepository repository;
    @Autowired private SLabelService service;
    @Autowired private SLabelSpecification specification;
    @Autowired private StationService stationService;
    @Autowired private SGatewayService sGatewayService;
    @Autowired private ContentService<Content> contentService;
    @Autowired private ScheduleContentService scheduleContentService;
    /**
     * This field and the next two are optional beans and stay null when no bean exists. The
     * alive-check, delete, picking, blink and status paths dereference them, so those paths need
     * the beans to be present.
     */
    @Autowired(required = false) private LinkClient linkClient;
    @Autowired(required = false) private GenerationContentMessageQueue generationContentMessageQueue;
    @Autowired(required = false) private AimsCoreObjectMapper objectMapper;
    /**
     * Feeds the per-update-status counter recorded in filterSLabelStatus.
     */
    @Autowired private MeterRegistry meterRegistry;

    /**
     * Turns alarms off for the given button keys, then decides whether the label-level alarm may
     * go off. Only buttons in ALARM or SYNCLOSS_ALARM_1 mode are changed, and each index must be a
     * key present in the label's button map. Changes are made on the loaded entity; this method
     * does not call save.
     */
    @Override
    public void clearAlarm(final long id, final Iterable<Integer> indices) {
        final SLabel sLabel = getById(id);

        if (null != indices) {
            StreamSupport.stream(indices.spliterator(), false)
                    .map(index -> sLabel.getButtons().get(index))
                    .filter(sLabelButton -> sLabelButton.getMode() == SLabelButton.Mode.ALARM
                                    || sLabelButton.getMode() == SLabelButton.Mode.SYNCLOSS_ALARM_1)
                    .forEach(sLabelButton -> sLabelButton.setAlarmStatus(SLabel.AlarmStatus.OFF));
        }

        // The label alarm goes off when every alarm-mode button is OFF or when no indices were
        // given. Example: buttons 1 and 2 are ALARM and both ON, and indices=[1]. Button 1 turns
        // OFF but button 2 is still ON, so the label stays ON. With indices=null no button is
        // touched and the label turns OFF anyway. A label with no alarm-mode buttons also turns
        // OFF, because allMatch on an empty stream is true.
        if (sLabel.getButtons().values().stream()
                .filter(sLabelButton -> sLabelButton.getMode() == SLabelButton.Mode.ALARM
                        || sLabelButton.getMode() == SLabelButton.Mode.SYNCLOSS_ALARM_1)
                .allMatch(sLabelButton -> sLabelButton.getAlarmStatus() == SLabel.AlarmStatus.OFF)
                || null == indices) {
            sLabel.setAlarmStatus(SLabel.AlarmStatus.OFF);
        }
    }

    /**
     * Returns at once. The work runs on the common ForkJoin pool, and a failure only reaches the
     * log through exceptionally, never the caller.
     */
    @Override
    public void controlAliveCheck(final Optional<String> optStationCode, final AliveCheckRequest request) {
        CompletableFuture.runAsync(() -> {
            // Set from inside the lambda, hence atomic. Each access point that has contracts
            // overwrites it, so the final value reflects only the last post made; it stays false
            // when no access point had any contracts.
            AtomicBoolean result = new AtomicBoolean();
            optStationCode.ifPresentOrElse(stationCode ->
                            log.info("AliveCheckRequest{} for Station(code={})", request, stationCode),
                    () -> log.info("AliveCheckRequest{} for All Stations", request));

            // With a station code, only ONLINE access points of that station, looked up by code,
            // are targeted. Without one, every ONLINE access point is targeted.
            Collection<LinkAccessPoint> linkAccessPoints = optStationCode.isPresent()
                    ? sGatewayService.getLinkAccessPointByStationIdAndStateIn(
                    stationService.getByCode(optStationCode.get(), Id.class).getId(), AccessPoint.AccessPointState.ONLINE)
                    : sGatewayService.getLinkAccessPointByStateIn(AccessPoint.AccessPointState.ONLINE);

            // generateAliveCheckEndDevicesContracts returns null instead of an empty list, so
            // ofNullable skips the HTTP post for access points with nothing to check.
            linkAccessPoints.stream().filter(Objects::nonNull).forEach(linkAccessPoint ->
                    Optional.ofNullable(generateAliveCheckEndDevicesContracts(request, linkAccessPoint))
                            .ifPresent(alives -> result.set(Optional.ofNullable(linkClient.postForEntity(
                                    linkAccessPoint,
                                    SGateway.RequestInfo.EndDevice.ALIVE_CHECK,
                                    request.toContract(alives, linkAccessPoint),
                                    String.class)).isPresent())));

            if (!result.get()) {
                log.info("No AliveCheckEndDevice(s) available for AliveCheckRequest{}", request);
            }
        }).exceptionally(e -> {
            log.error("AliveCheckRequest{} failed", request, e);
            return null;
        });
    }

    /**
     * Clears the gateway activations keyed by the label's MAC and its queued content-generation
     * messages first, then removes the label itself. Both clean-up calls read the MAC and id from
     * the entity before it is removed.
     */
    @Override
    public void processDelete(final SLabel sLabel) {
        sGatewayService.removeActivationsByActivationsMacAddress(sLabel.getMacAddress());
        generationContentMessageQueue.removeMessagesByEndDeviceId(sLabel.getId());
        remove(sLabel);
    }

    /**
     * An LED sequence of 0 is rejected up front. Each remaining status is handed to the proxy, so
     * each one commits in its own transaction. An exception from one call ends the loop, but
     * statuses processed before it stay committed.
     */
    @Override
    public void processPickingStatuses(final List<PickingStatusRequest.PickingStatus> pickingStatuses) {
        pickingStatuses.stream()
                .filter(pickingStatus -> {
                    if (pickingStatus.getLedSeq() == 0) {
                        log.warn("Invalid LED sequence: Requested={}, EndDevice=[mac={}]",
                                pickingStatus.getLedSeq(), pickingStatus.getMac());
                        return false;
                    }

                    return true;
                })
                .forEach(pickingStatus -> service.processPickingStatus(pickingStatus));
    }

    /**
     * Applies one picking report to the label found by MAC. The report is accepted only when its
     * LED sequence equals the stored one, which is the number last assigned by
     * convertBlinkLedRequestToMacContract. The reads go through the proxy in separate
     * transactions, while the final write joins this method's own new transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void processPickingStatus(final PickingStatusRequest.PickingStatus status) {
        // An 8-digit MAC is only the device part; prepend the fixed vendor prefix
        final String macAddress = EndDeviceUtils.hyphenateMacAddress((8 == status.getMac().length() ? EndDeviceUtils.MAC_ADDRESS_PREFIX : "") + status.getMac());

        // If no label has this MAC, only a warning is logged.
        Optional.ofNullable(getByMacAddress(macAddress, PickingStatusEndDevice.class))
                .ifPresentOrElse(pickingStatusEndDevice -> {
                    // Example: a blink request raised the stored sequence to 8. A report with
                    // ledSeq 7 is then logged as a mismatch and ignored, while one with ledSeq 8
                    // is applied.
                    int ledSequence = service.getLedSequenceById(pickingStatusEndDevice.getId());

                    if (status.getLedSeq() == ledSequence) {
                        try {
                            // The stored picking status is JSON text. If it deserializes to null,
                            // a fresh status carrying the label code is used instead.
                            SLabelPickingStatus sLabelPickingStatus = Optional.ofNullable(
                                    objectMapper.readValue(service.getPickingStatusById(pickingStatusEndDevice.getId()), SLabelPickingStatus.class))
                                    .orElse(new SLabelPickingStatus(pickingStatusEndDevice.getCode()));

                            // The report's status text must be a decimal integer;
                            // PickingLinkStatus.parse maps that integer to a link status.
                            SLabel.PickingLinkStatus pickingLinkStatus = SLabel.PickingLinkStatus.parse(Integer.parseInt(status.getStatus()));
                            sLabelPickingStatus.setPickingLinkStatus(pickingLinkStatus);
                            // When epochUpdateTime is 0, the text updateTime is parsed as
                            // "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. Any other value
                            // is taken as seconds since the epoch. A ParseException from the text
                            // form is caught below, and the label is skipped.
                            sLabelPickingStatus.setPickingDate(0L == status.getEpochUpdateTime()
                                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(status.getUpdateTime())
                                    : Date.from(Instant.ofEpochSecond(status.getEpochUpdateTime())));

                            // setPickingStatusById has no REQUIRES_NEW, so the write joins this
                            // method's new transaction and commits with it.
                            service.setPickingStatusById(pickingStatusEndDevice.getId(), sLabelPickingStatus);

                            log.info("{}: EndDevice=[id={}, macAddress={}]",
                                    pickingLinkStatus,
                                    pickingStatusEndDevice.getId(),
                                    macAddress);
                        } catch (ParseException e) {
                            log.error("ParseException: Skipping EndDevice=[id={}, macAddress={}], cause={}",
                                    pickingStatusEndDevice.getId(),
                                    macAddress,
                                    e);
                        }
                    } else {
                        log.warn("LED sequence mismatch: Requested={}, Current={}, EndDevice=[id={}, macAddress={}]",
                                status.getLedSeq(),
                                ledSequence,
                                pickingStatusEndDevice.getId(),
                                macAddress);
                    }
                }, () -> log.warn("EndDevice not available for PickingStatus: {}", status));
    }

    /**
     * Returns at once and splits the batch by request type on the common pool. Each type's list
     * goes through the proxy, so every type commits in its own transaction. Only BLINK_LED and
     * CLEAR_ALARM are handled; other types are dropped without a log. The order in which types are
     * processed follows the concurrent map and is not fixed.
     */
    @Override
    public void processCoreControlRequest(final CoreControlRequest request) {
        CompletableFuture.runAsync(() ->
                request.getRequests().stream()
                        .collect(Collectors.groupingByConcurrent(ControlRequest::getType))
                        .forEach((type, controlRequests) -> {
                            switch (type) {
                                case BLINK_LED:
                                    service.processBlinkLedRequest(controlRequests);
                                    break;
                                case CLEAR_ALARM:
                                    service.processClearAlarmRequest(controlRequests);
                                    break;
                                default:
                                    break;
                            }
                        })).exceptionally(e -> {
                            log.error("CoreControlRequest failed", e);
                            return null;
                        });
    }

    /**
     * Each element is cast to BlinkLedRequest. The caller groups by type, so only BLINK_LED
     * requests should arrive here, and any other subtype would fail the cast.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void processBlinkLedRequest(final List<ControlRequest> controlRequests) {
        controlRequests.stream()
                .map(controlRequest -> (BlinkLedRequest) controlRequest)
                .filter(blinkLedRequest -> {
                    // A request passes only if its label exists, is in one of the ONLINE states
                    // and is attached to an access point. The resolved label is stored on the
                    // request, because the grouping key and the MAC converter below both read it
                    // from there.
                    SLabel sLabel = getByCode(blinkLedRequest.getCode());

                    if (null == sLabel) {
                        log.warn("Skipping BlinkLed: EndDevice(code={}) not found", blinkLedRequest.getCode());
                        return false;
                    }

                    if (!EndDevice.EndDeviceState.ONLINE.contains(sLabel.getState())) {
                        log.warn("Skipping BlinkLed: EndDevice(code={}) is in {} state", sLabel.getCode(), sLabel.getState());
                        return false;
                    }

                    if (null == sLabel.getAccessPoint()) {
                        log.warn("Skipping BlinkLed: EndDevice(code={}) is detached from the AccessPoint", sLabel.getCode());
                        return false;
                    }

                    blinkLedRequest.setSLabel(sLabel);
                    return true;
                })
                .collect(Collectors.groupingBy(
                        blinkLedRequest -> blinkLedRequest.getSLabel().getAccessPoint(),
                        Collectors.collectingAndThen(Collectors.toList(), blinkLedRequests -> blinkLedRequests.stream()
                                .map(this::convertBlinkLedRequestToMacContract)
                                .toList())))
                .forEach((accessPoint, macContracts) -> {
                    // Each contract carries the gateway's admin key and a single job with job
                    // number 0 and the IMAGE category.
                    BlinkLedContract contract = new BlinkLedContract();
                    contract.setKey(accessPoint.getAdminKey());

                    TransmissionContract.JobContract jobContract = new TransmissionContract.JobContract();
                    jobContract.setJobNumber(0L);
                    jobContract.setTagCategory(EndDevice.EndDeviceType.Category.IMAGE.getValue());
                    jobContract.setMacList(macContracts);

                    contract.setLed(Collections.singletonList(jobContract));

                    // The JSON string is used only for logging; postForEntity receives the
                    // contract object itself.
                    String contractString = objectMapper.writeValueAsString(contract);

                    log.info("Transmit BlinkLedContract: AccessPoint(id={}, ipAddress={}), contractString={}",
                            accessPoint.getId(),
                            accessPoint.getIpAddress(),
                            contractString);

                    ResponseEntity<String> responseEntity = linkClient.postForEntity(
                            accessPoint,
                            SGateway.RequestInfo.EndDevice.BLINK_LED,
                            contract,
                            String.class);

                    // A non-2xx response is logged with the contract and not retried. The LED
                    // sequences were already committed during conversion.
                    if (responseEntity.getStatusCode().is2xxSuccessful()) {
                        log.info("BlinkLed: AccessPoint{}, ResponseMessage={}", accessPoint, responseEntity.getBody());
                    } else {
                        log.warn("BlinkLed failed (HttpStatus={}): AccessPoint{}, BlinkLedContract={}",
                                responseEntity.getStatusCode(),
                                accessPoint,
                                contractString);
                    }
                });
    }

    /**
     * Sets only the label-level alarm to OFF and saves it; button alarms stay unchanged, unlike
     * clearAlarm. Unknown codes are logged and skipped, and the whole list shares one new
     * transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void processClearAlarmRequest(final List<ControlRequest> controlRequests) {
        controlRequests.forEach(controlRequest -> Optional.ofNullable(getByCode(controlRequest.getCode()))
                .ifPresentOrElse(sLabel -> {
                    sLabel.setAlarmStatus(SLabel.AlarmStatus.OFF);
                    save(sLabel);
                }, () -> log.warn("Skipping ClearAlarm: EndDevice(code={}) not found", controlRequest.getCode())));
    }

    /**
     * Decides whether an incoming status is processed at all, and returns false to drop it. A
     * known MAC must belong to the reporting access point's station, unless the label is
     * UNASSIGNED. A code on the status must match the stored code and pass the station whitelist
     * when that is enabled. After these checks the update status itself is screened.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean filterSLabelStatus(final SLabelStatus status, final PreLaunchAccessPoint preLaunchAccessPoint) {
        if (null == status) {
            return false;
        }

        // This lookup runs in the transaction that already wraps this call.
        final FilterSLabel filterSLabel = getFilterSLabelByMacAddress(status.getMacAddress());

        if (null != filterSLabel) {
            // The stored id is copied onto the status for known labels even when the status is
            // rejected further down.
            status.setId(filterSLabel.getId());

            if (filterSLabel.getState() != EndDevice.EndDeviceState.UNASSIGNED
                    && preLaunchAccessPoint.getStationId() != filterSLabel.getStationId()) {
                log.warn("Skipping status: Station mismatch: EndDevice(id={}, code={}, stationId={}), AccessPoint(id={}, stationId={})",
                        filterSLabel.getId(),
                        filterSLabel.getCode(),
                        filterSLabel.getStationId(),
                        preLaunchAccessPoint.getId(),
                        preLaunchAccessPoint.getStationId());
                return false;
            }

            // The stored code is compared only when the status carries a code. A different code
            // for the same MAC is treated as a duplicated MAC and rejected.
            if (null != status.getCode()) {
                if (!status.getCode().equals(filterSLabel.getCode())) {
                    log.warn("Skipping status: Duplicated macAddress={}, Code mismatch: EndDevice(id={}, code={}), Status=[code={}], AccessPoint(id={}, stationId={})",
                            status.getMacAddress(),
                            filterSLabel.getId(),
                            filterSLabel.getCode(),
                            status.getCode(),
                            preLaunchAccessPoint.getId(),
                            preLaunchAccessPoint.getStationId());
                    return false;
                }

                // For a known label the whitelist check is waived when its message type is
                // UNASSIGN. In the branch below, an unknown MAC with a code is rejected whenever
                // the whitelist is enabled and lacks the code.
                if (stationService.getById(preLaunchAccessPoint.getStationId(), WhiteListEnabled.class).isWhiteListEnabled()
                        && !stationService.existsWhiteListByIdAndWhiteListCode(preLaunchAccessPoint.getStationId(), status.getCode())
                        && filterSLabel.getMessageType() != AimsCoreMessage.MessageType.UNASSIGN) {
                    log.warn("Skipping status: Does not exist in the WhiteList: EndDevice(code={}), AccessPoint(id={}, stationId={})",
                            status.getCode(),
                            preLaunchAccessPoint.getId(),
                            preLaunchAccessPoint.getStationId());
                    return false;
                }
            }
        } else if (null != status.getCode()
                && stationService.getById(preLaunchAccessPoint.getStationId(), WhiteListEnabled.class).isWhiteListEnabled()
                && !stationService.existsWhiteListByIdAndWhiteListCode(preLaunchAccessPoint.getStationId(), status.getCode())) {
            log.warn("Skipping status: Does not exist in the WhiteList: EndDevice(code={}), AccessPoint(id={}, stationId={})",
                    status.getCode(),
                    preLaunchAccessPoint.getId(),
                    preLaunchAccessPoint.getStationId());
            return false;
        }

        // Counts only the statuses that passed the identity checks above, tagged by update status.
        meterRegistry.counter("enddevice.update.status.count",
                "update.status", status.getUpdateStatus().toString()).increment();

        // SUCCESS and PACKET_TX_SUCCESS always pass. INVALID_CRC passes only for a nonzero index.
        // The three failure codes are dropped. Every other status passes unless it is stale, that
        // is strictly older than the stored statusUpdateTime. Example: stored epoch second 100 and
        // incoming 95 means the status is skipped; an incoming 100 passes, because isBefore is
        // strict. Unknown labels and labels without a stored time skip the stale check.
        switch (status.getUpdateStatus()) {
            case SUCCESS:
            case PACKET_TX_SUCCESS:
                break;
            case INVALID_CRC:
                if (0 != status.getIndex()) {
                    break;
                }

                log.info("Skipping status: EndDevice(macAddress={}, index=0, jobNumber={}, updateTime={}), UpdateStatus=INVALID_CRC",
                        status.getMacAddress(),
                        status.getJobNumber(),
                        status.getUpdateTime());
                return false;
            case PACKET_TX_FAIL:
            case PARTIAL_PACKET_FAIL:
            case HDR_FAIL:
                return false;
            default:
                if (null == filterSLabel || null == filterSLabel.getStatusUpdateTime()) {
                    break;
                }

                if (status.getUpdateTime().toInstant().isBefore(filterSLabel.getStatusUpdateTime().toInstant())) {
                    log.info("Skipping Stale status: EndDevice(id={}, code={}, updateTime={}, epochSecond={}), Incoming Status=[updateTime={}, epochSecond={}, updateStatus={}]",
                            filterSLabel.getId(),
                            filterSLabel.getCode(),
                            filterSLabel.getStatusUpdateTime(),
                            filterSLabel.getStatusUpdateTime().toInstant().getEpochSecond(),
                            status.getUpdateTime(),
                            status.getUpdateTime().toInstant().getEpochSecond(),
                            status.getUpdateStatus());
                    return false;
                }

                break;
        }

        return true;
    }

    /**
     * Builds the alive-check payload for one access point, with one contract per device category,
     * each listing MAC contracts. It returns null when nothing qualifies, and the caller relies on
     * that to skip the post.
     */
    @Override
    public Collection<AliveCheckContract.AliveCheckEndDevicesContract> generateAliveCheckEndDevicesContracts(final AliveCheckRequest request, final LinkAccessPoint linkAccessPoint) {
        // Example: a request at time T with a 5-minute timeout period gives a threshold of T minus
        // 5 minutes.
        final OffsetDateTime timeoutDateTime = request.getRequestDateTime().minus(request.getTimeoutPeriod());

        // An empty code list selects every ONLINE label on this access point whose
        // statusUpdateTime is before the threshold. Explicit codes are looked up one by one,
        // limited to this access point and ONLINE states but with no time filter. Codes that are
        // not found come back null and are filtered out.
        List<AliveCheckContract.AliveCheckEndDevicesContract> alives =
                (request.getRequests().isEmpty()
                        ? repository.findAliveCheckEndDeviceByAccessPointIdAndStateInAndStatusUpdateTimeBefore(
                        linkAccessPoint.getId(), EndDevice.EndDeviceState.ONLINE, timeoutDateTime).stream()
                        : request.getRequests().stream()
                        .map(code -> repository.findAliveCheckEndDeviceByCodeAndAccessPointIdAndStateIn(
                                code,
                                linkAccessPoint.getId(),
                                EndDevice.EndDeviceState.ONLINE)))
                        .filter(Objects::nonNull)
                        .collect(Collectors.groupingByConcurrent(
                                aliveCheckEndDevice -> aliveCheckEndDevice.getType().getCategory(),
                                Collectors.collectingAndThen(Collectors.toList(), aliveCheckEndDevices -> aliveCheckEndDevices.stream()
                                        .map(request::toMacContract).toList())))
                        .entrySet().stream()
                        .map(AliveCheckContract.AliveCheckEndDevicesContract::new)
                        .toList();

        return alives.isEmpty() ? null : alives;
    }

    /**
     * Filters by station only when a station code is given; the code is looked up to the station's
     * id first.
     */
    @Override
    public Page<SLabel> getByAlarmStatus(final Optional<String> optStationCode, final SLabel.AlarmStatus alarmStatus, final Pageable pageable) {
        return optStationCode.isPresent()
                ? repository.findByAlarmStatusAndStationId(alarmStatus, stationService.getByCode(optStationCode.get(), Id.class).getId(), pageable)
                : repository.findByAlarmStatus(alarmStatus, pageable);
    }

    /**
     * The four branches just AND the optional station-id and access-point filters onto the
     * battery-level range. An absent Optional drops its filter, so with both absent only the range
     * applies.
     */
    @Override
    public Page<SLabel> getByBatteryLevelBetween(final Optional<String> optGe,
                                                 final Optional<String> optLe,
                                                 final Optional<List<Long>> stationIds,
                                                 final Optional<Long> accessPointId,
                                                 final Pageable pageable) {
        return stationIds.isPresent()
                ? accessPointId.isPresent()
                ? repository.findAll(specification.batteryLevelBetween(optGe, optLe)
                .and(specification.stationIdIn(stationIds.get()))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.batteryLevelBetween(optGe, optLe)
                .and(specification.stationIdIn(stationIds.get())), pageable)
                : accessPointId.isPresent()
                ? repository.findAll(specification.batteryLevelBetween(optGe, optLe)
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.batteryLevelBetween(optGe, optLe), pageable);
    }

    /**
     * A label code takes precedence, and the station code is ignored when both are given. Every
     * branch also requires a non-null picking status.
     */
    @Override
    public Page<SLabel> getByButtonMode(final SLabelButton.Mode buttonMode, final Optional<String> optCode, final Optional<String> optStationCode, final Pageable pageable) {
        return optCode.isPresent()
                ? repository.findAll(specification.codeEqualTo(optCode.get())
                .and(specification.pickingStatusIsNotNull())
                .and(specification.buttonModeEqualTo(buttonMode)), pageable)
                : optStationCode.isPresent()
                ? repository.findAll(specification.stationIdEqualTo(super.getStationId(optStationCode.get()))
                .and(specification.pickingStatusIsNotNull())
                .and(specification.buttonModeEqualTo(buttonMode)), pageable)
                : repository.findAll(specification.pickingStatusIsNotNull()
                .and(specification.buttonModeEqualTo(buttonMode)), pageable);
    }

    /**
     * Has the same optional station and access-point narrowing as the battery query, applied to
     * one channel's RSSI range.
     */
    @Override
    public Page<SLabel> getByChannelRssiBetween(final SLabelStatus.Channel channel,
                                                final Optional<Integer> optGe,
                                                final Optional<Integer> optLe,
                                                final Optional<List<Long>> stationIds,
                                                final Optional<Long> accessPointId,
                                                final Pageable pageable) {
        return stationIds.isPresent()
                ? accessPointId.isPresent()
                ? repository.findAll(specification.channelRssiBetween(channel, optGe, optLe)
                .and(specification.stationIdIn(stationIds.get()))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.channelRssiBetween(channel, optGe, optLe)
                .and(specification.stationIdIn(stationIds.get())), pageable)
                : accessPointId.isPresent()
                ? repository.findAll(specification.channelRssiBetween(channel, optGe, optLe)
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.channelRssiBetween(channel, optGe, optLe), pageable);
    }

    /**
     * Adds a state filter ahead of the battery range; the optional filters are combined as in the
     * methods above.
     */
    @Override
    public Page<SLabel> getByStateInAndBatteryLevelBetween(final Collection<AimsCoreEntity.State> states,
                                                           final Optional<String> optGe,
                                                           final Optional<String> optLe,
                                                           final Optional<List<Long>> stationIds,
                                                           final Optional<Long> accessPointId,
                                                           final Pageable pageable) {
        return stationIds.isPresent()
                ? accessPointId.isPresent()
                ? repository.findAll(specification.stateIn(states)
                .and(specification.batteryLevelBetween(optGe, optLe))
                .and(specification.stationIdIn(stationIds.get()))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.stateIn(states)
                .and(specification.batteryLevelBetween(optGe, optLe))
                .and(specification.stationIdIn(stationIds.get())), pageable)
                : accessPointId.isPresent()
                ? repository.findAll(specification.stateIn(states)
                .and(specification.batteryLevelBetween(optGe, optLe))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.stateIn(states)
                .and(specification.batteryLevelBetween(optGe, optLe)), pageable);
    }

    /**
     * Adds a state filter ahead of the channel RSSI range; the optional filters are combined as in
     * the methods above.
     */
    @Override
    public Page<SLabel> getByStateInAndChannelRssiBetween(final Collection<AimsCoreEntity.State> states,
                                                          final SLabelStatus.Channel channel,
                                                          final Optional<Integer> optGe,
                                                          final Optional<Integer> optLe,
                                                          final Optional<List<Long>> stationIds,
                                                          final Optional<Long> accessPointId,
                                                          final Pageable pageable) {
        return stationIds.isPresent()
                ? accessPointId.isPresent()
                ? repository.findAll(specification.stateIn(states)
                .and(specification.channelRssiBetween(channel, optGe, optLe))
                .and(specification.stationIdIn(stationIds.get()))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.stateIn(states)
                .and(specification.channelRssiBetween(channel, optGe, optLe))
                .and(specification.stationIdIn(stationIds.get())), pageable)
                : accessPointId.isPresent()
                ? repository.findAll(specification.stateIn(states)
                .and(specification.channelRssiBetween(channel, optGe, optLe))
                .and(specification.accessPointIdEqualTo(accessPointId.get())), pageable)
                : repository.findAll(specification.stateIn(states)
                .and(specification.channelRssiBetween(channel, optGe, optLe)), pageable);
    }

    /**
     * REQUIRES_NEW makes this read run in its own transaction, separate from the caller's, so
     * picking and blink code read the sequence there.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int getLedSequenceById(final long id) {
        return repository.findLedSequenceById(id);
    }

    /**
     * Passes through the repository's int result for the combined field update, in its own
     * transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setAttributeAndAccessPointIdAndShortAddressAndStatusUpdateTimeById(final long id,
                                                                                  final String attribute,
                                                                                  final long accessPointId,
                                                                                  final int shortAddress,
                                                                                  final OffsetDateTime statusUpdateTime) {
        return repository.updateAttributeAndAccessPointIdAndShortAddressAndStatusUpdateTimeById(
                id, attribute, accessPointId, shortAddress, statusUpdateTime);
    }

    /**
     * Stores the sequence and the JSON form of the picking status together, so a picking report
     * can later be matched to the request that set this sequence.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int setLedSequenceAndPickingStatusById(final long id, final int ledSequence, final SLabelPickingStatus pickingStatus) {
        return repository.updateLedSequenceAndPickingStatusById(
                id, ledSequence, objectMapper.writeValueAsString(pickingStatus));
    }

    /**
     * With no REQUIRES_NEW here, the JSON write joins the caller's transaction;
     * processPickingStatus relies on that to commit it with its own work.
     */
    @Override
    public int setPickingStatusById(final long id, final SLabelPickingStatus pickingStatus) {
        return repository.updatePickingStatusById(id, objectMapper.writeValueAsString(pickingStatus));
    }

    /**
     * Returns the raw stored JSON; processPickingStatus deserializes it.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String getPickingStatusById(final long id) {
        return repository.findPickingStatusById(id);
    }

    /**
     * Reads the generation projection in a transaction of its own.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public GenerateSLabel getGenerationSLabelById(final long id) {
        return repository.findGenerateSLabelById(id);
    }

    @Override
    public FilterSLabel getFilterSLabelByMacAddress(final String macAddress) {
        return repository.findFilterSLabelByMacAddress(macAddress);
    }

    /**
     * Applies all queued statuses of one MAC (the entry key) and returns the ids of access points
     * the label was handed off from. A MAC with no stored label starts from a new SLabel.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Set<Long> processSLabelStatuses(final Map.Entry<String, List<SLabelStatus>> statusEntrySet, final long accessPointId) {
        Set<Long> accessPointIds = new HashSet<>();

        SLabel sLabel = Optional.ofNullable(getByMacAddress(statusEntrySet.getKey()))
                .orElseGet(SLabel::new);

        // Sorting by update time makes older reports apply first, so each stale check compares
        // against the time set by the previous report. Because reduce consumes the whole stream,
        // processSLabelStatus runs for every status, and only the last one it accepted drives the
        // block below.
        statusEntrySet.getValue().stream()
                .sorted(Comparator.comparing(SLabelStatus::getUpdateTime))
                .filter(status -> service.processSLabelStatus(status, sLabel, accessPointId, accessPointIds))
                .reduce((first, next) -> next)
                .ifPresent(status -> {
                    // For an UNASSIGNED label the last report registers it and clears its
                    // activations by MAC before the activation is recorded.
                    if (sLabel.getState() == EndDevice.EndDeviceState.UNASSIGNED) {
                        processUnassigned(sLabel, status, accessPointId);
                        sGatewayService.removeActivationsByActivationsMacAddress(status.getMacAddress());
                    }

                    sGatewayService.processActivation(accessPointId, status);
                });

        // Only labels that are not UNASSIGNED get state processing and an explicit save here;
        // processUnassigned saves the others itself.
        if (sLabel.getState() != EndDevice.EndDeviceState.UNASSIGNED) {
            service.processState(sLabel);
            save(sLabel);
        }

        return accessPointIds;
    }

    /**
     * Applies one status to the label in memory and returns true only when the report activates
     * the label. For ALIVE_REPORT and the ACTIVATION codes, the label's access point becomes the
     * reporting one. For an UNASSIGNED label it returns true without changes, so every report
     * passes and the last one drives registration.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public boolean processSLabelStatus(SLabelStatus status, final SLabel sLabel, final long accessPointId, final Set<Long> accessPointIds) {
        boolean isActivation = false;

        if (sLabel.getState() == EndDevice.EndDeviceState.UNASSIGNED) {
            return true;
        }

        // Only SUCCESS and PACKET_TX_SUCCESS may be older than the stored statusUpdateTime. Any
        // other older report is dropped, and the stored time is left unchanged.
        if (status.getUpdateStatus() != EndDevice.UpdateStatus.SUCCESS
                && status.getUpdateStatus() != EndDevice.UpdateStatus.PACKET_TX_SUCCESS
                && Objects.nonNull(sLabel.getStatusUpdateTime())
                && status.getUpdateTime().toInstant().isBefore(sLabel.getStatusUpdateTime().toInstant())) {
            log.info("Skipping Stale status: EndDevice=[id={}, code={}, updateTime={}, epochSecond={}], Incoming Status=[updateTime={}, epochSecond={}, updateStatus={}]",
                    sLabel.getId(),
                    sLabel.getCode(),
                    sLabel.getStatusUpdateTime(),
                    sLabel.getStatusUpdateTime().toInstant().getEpochSecond(),
                    status.getUpdateTime(),
                    status.getUpdateTime().toInstant().getEpochSecond(),
                    status.getUpdateStatus());
            return false;
        }

        switch (status.getUpdateStatus()) {
            case ALIVE_REPORT:
                // An alive report sets the attribute from the info text. If the label is attached
                // to a different access point, that is a handoff: the activations are flagged, the
                // old access point id is recorded for the caller, and the label's contents are
                // reactivated and queued for generation on the new gateway.
                SGateway sGateway = sGatewayService.getById(accessPointId);
                sLabel.setAttribute(status.getInfo());

                if (null != sLabel.getAccessPoint() && sGateway.getId() != sLabel.getAccessPoint().getId()) {
                    sGatewayService.setActivationsHandoffByActivationsMacAddress(sLabel.getMacAddress(), true);
                    accessPointIds.add(sLabel.getAccessPoint().getId());

                    generationContentMessageQueue.registerMessages(
                            contentService.activateContents(sLabel, status.isSendNew(), status.getUpdateTime()),
                            sGateway.getId());

                    log.info("ALIVE_REPORT: Handing off EndDevice={}: FROM AccessPoint={} -> TO AccessPoint={}]", sLabel, sLabel.getAccessPoint(), sGateway);
                }

                if (sLabel.getState() != EndDevice.EndDeviceState.TIMEOUT) {
                    // The sixth comma-separated field of the info carries the update status in hex
                    EndDevice.UpdateStatus updateStatus = EndDevice.UpdateStatus.parseInt(Integer.parseInt(status.getInfo().split(",")[5], 16));

                    // A display, panel, decompression, NFC or image-size failure found in the info
                    // puts the content with the reported job number back to PROCESSING, and the
                    // label as well, when such content exists. Example for the hex parse above: a
                    // sixth field of 1A gives 26.
                    if (Set.of(
                            EndDevice.UpdateStatus.EPD_DISP_FAIL,
                            EndDevice.UpdateStatus.EPD_PANEL_CRACK,
                            EndDevice.UpdateStatus.DECOMPRESSION_FAIL,
                            EndDevice.UpdateStatus.NFC_WRITE_FAIL,
                            EndDevice.UpdateStatus.INVALID_IMG_SIZE).contains(updateStatus)) {
                        Optional.ofNullable(contentService.getIdByEndDeviceAndJobNumber(sLabel, status.getJobNumber()))
                                .ifPresent(id -> {
                                    contentService.setStateAndStatusUpdateTimeById(id.getId(), Content.ContentState.PROCESSING, status.getUpdateTime());
                                    sLabel.setState(EndDevice.EndDeviceState.PROCESSING);

                                    log.info("ALIVE_REPORT: EndDevice={}, UpdateStatus={}", sLabel, updateStatus);
                                });
                    }
                }

                sLabel.setAccessPoint(sGateway);
                isActivation = true;

                break;
            case SUCCESS:
            case PACKET_TX_SUCCESS:
                // A success report may also carry button alarms. The content is then resolved by
                // job number: UNASSIGN content is turned into a DELETE, reset to job number 0 and
                // re-queued. Otherwise, and only for SUCCESS, a schedule content with no schedules
                // left is removed and any other content is marked SUCCESS.
                processAlarmStatus(status, sLabel);

                SGateway gateway = sGatewayService.getById(accessPointId);

                try {
                    Optional.ofNullable(contentService.getResolveContentByEndDeviceAndJobNumber(sLabel, status.getJobNumber()))
                            .ifPresentOrElse(resolveContent -> {
                                if (resolveContent.getMessageType() == AimsCoreMessage.MessageType.UNASSIGN) {
                                    sLabel.setMessageType(AimsCoreMessage.MessageType.DELETE);
                                    contentService.setStateAndMessageTypeAndJobNumberAndStatusUpdateTimeById(
                                            resolveContent.getId(),
                                            Content.ContentState.PROCESSING,
                                            AimsCoreMessage.MessageType.DELETE,
                                            0L,
                                            status.getUpdateTime());
                                    generationContentMessageQueue.registerMessages(Collections.singleton(resolveContent.getId()), gateway.getId());
                                } else if (status.getUpdateStatus() != EndDevice.UpdateStatus.PACKET_TX_SUCCESS) {
                                    if (Set.of(Content.ContentType.SCHEDULE, Content.ContentType.REPEATABLE_SCHEDULE)
                                            .contains(resolveContent.getType())
                                            && 0 == scheduleContentService.getScheduleCountById(resolveContent.getId()).getCount()) {
                                        contentService.remove(resolveContent.getId());
                                    } else {
                                        log.info("Set ContentState.SUCCESS: contentId={}, index={}, updateTime={}",
                                                resolveContent.getId(),
                                                status.getIndex(),
                                                status.getUpdateTime());
                                        contentService.setStateAndStatusUpdateTimeById(resolveContent.getId(), Content.ContentState.SUCCESS, status.getUpdateTime());
                                    }
                                }
                            }, () -> log.info("No Content to process for UpdateStatus.SUCCESS: EndDevice={}, AccessPoint={}, sLabelStatus={}", sLabel, gateway, status));
                } catch (IncorrectResultSizeDataAccessException e) {
                    handleDuplicatedJobNumber(sLabel, status, accessPointId);
                }

                break;
            case INVALID_CRC:
                // An invalid CRC is handled as a duplicate only when more than one content shares
                // the job number.
                if (1 < contentService.countIdByEndDeviceAndJobNumber(sLabel, status.getJobNumber())) {
                    handleDuplicatedJobNumber(sLabel, status, accessPointId);
                }

                break;
            case BUTTON_REPORT:
                processAlarmStatus(status, sLabel);
                break;
            case ENDDEVICE_TIMEOUT:
                // The label is detached only from the access point that reported the timeout; an
                // attachment to another access point stays. The activation for this access point
                // and MAC is flagged for handoff.
                Optional.ofNullable(sLabel.getAccessPoint())
                        .filter(accessPoint -> accessPointId == accessPoint.getId())
                        .ifPresent(accessPoint -> sLabel.setAccessPoint(null));
                sGatewayService.setActivationsHandoffByIdAndActivationsMacAddress(accessPointId, sLabel.getMacAddress(), true);

                log.info("Timing out EndDevice={}", sLabel);
                break;
            case ACTIVATION_FAIL_0:
            case ACTIVATION_FAIL_6:
            case ACTIVATION_SUCCESS_2:
            case ACTIVATION_SUCCESS_5:
            case ACTIVATION_SUCCESS_7:
                // Activation reports set the attribute and compare the reporting access point with
                // the current one. A different one is a handoff: an active handoff removes the
                // MAC's activations, otherwise they are flagged, and the old id is recorded. The
                // same id is a reactivation, and no access point at all means the label just
                // joined.
                final SGateway newAccessPoint = sGatewayService.getById(accessPointId);
                sLabel.setAttribute(status.getInfo());

                Optional.ofNullable(sLabel.getAccessPoint()).ifPresentOrElse(sLabelAccessPoint -> {
                            if (newAccessPoint.getId() != sLabelAccessPoint.getId()) {
                                if (status.isActiveHandoff()) {
                                    sGatewayService.removeActivationsByActivationsMacAddress(status.getMacAddress());
                                } else {
                                    sGatewayService.setActivationsHandoffByActivationsMacAddress(sLabel.getMacAddress(), true);
                                }

                                accessPointIds.add(sLabelAccessPoint.getId());
                                log.info("{}Handing off EndDevice={}: FROM AccessPoint={}, Station={} -> TO AccessPoint={}, Station={}",
                                        status.isActiveHandoff() ? "Active " : "",
                                        sLabel,
                                        sLabelAccessPoint,
                                        sLabel.getStation(),
                                        newAccessPoint,
                                        newAccessPoint.getStation());
                            } else {
                                log.info("Reactivating EndDevice={}", sLabel);
                            }
                        },
                        () -> log.info("Newly joined EndDevice={}", sLabel));

                // Every activation, including a reactivation, reactivates the label's contents and
                // queues them for generation on the reporting access point.
                generationContentMessageQueue.registerMessages(
                        contentService.activateContents(sLabel, status.isSendNew(), status.getUpdateTime()),
                        newAccessPoint.getId());

                sLabel.setAccessPoint(newAccessPoint);

                isActivation = true;

                break;
            default:
                // Any other report moves SUCCESS content with this job number back to PROCESSING,
                // and a SUCCESS label to PROCESSING, which marks the display as unsettled.
                Optional.ofNullable(contentService.getResolveContentByEndDeviceAndJobNumber(sLabel, status.getJobNumber()))
                        .ifPresent(resolveContent -> {
                            if (resolveContent.getState() == Content.ContentState.SUCCESS) {
                                contentService.setStateAndStatusUpdateTimeById(resolveContent.getId(), Content.ContentState.PROCESSING, status.getUpdateTime());
                            }

                            if (sLabel.getState() == EndDevice.EndDeviceState.SUCCESS) {
                                sLabel.setState(EndDevice.EndDeviceState.PROCESSING);
                            }
                        });

                log.info("EndDevice={}, UpdateStatus={}", sLabel, status.getUpdateStatus());
                break;
        }

        // Every report that was not dropped as stale records its time and status here; the next
        // status's stale check compares against this time.
        sLabel.setStatusUpdateTime(status.getUpdateTime());
        sLabel.setStatus(status);

        return isActivation;
    }

    /**
     * Registers a label only when the status carries a type code or the label already has a code.
     * The code from the status wins when present, and the type is derived from the resulting code.
     * The label is attached to the reporting access point and its station, and saved.
     */
    @Override
    public void processUnassigned(final SLabel sLabel, final SLabelStatus status, final long accessPointId) {
        if (null != status.getTypeCode() || null != sLabel.getCode()) {
            AccessPoint accessPoint = sGatewayService.getById(accessPointId);

            sLabel.setCode(null == status.getCode() ? sLabel.getCode() : status.getCode());
            sLabel.setMacAddress(status.getMacAddress());
            sLabel.setType(EndDeviceUtils.getEndDeviceType(sLabel.getCode()));
            sLabel.setStatusUpdateTime(status.getUpdateTime());
            sLabel.setStatus(status);

            sLabel.setAccessPoint(accessPoint);
            sLabel.setStation(accessPoint.getStation());

            save(sLabel);
        }
    }

    /**
     * Example: a stored sequence of 7 becomes 8. The new sequence and a picking status built from
     * the request commit in a new transaction before any contract is posted. The request's label
     * carries 8 when toMacContract builds the MAC entry.
     */
    private MacContract convertBlinkLedRequestToMacContract(final BlinkLedRequest blinkLedRequest) {
        SLabel sLabel = blinkLedRequest.getSLabel();
        sLabel.setLedSequence(service.getLedSequenceById(sLabel.getId()) + 1);

        service.setLedSequenceAndPickingStatusById(sLabel.getId(), sLabel.getLedSequence(), new SLabelPickingStatus(blinkLedRequest));
        blinkLedRequest.getSLabel().setLedSequence(sLabel.getLedSequence());

        return blinkLedRequest.toMacContract();
    }

    /**
     * Looks up the content at the status's index for this label, sets its job number to 0 and
     * queues it for regeneration on the reporting access point.
     */
    private void handleDuplicatedJobNumber(final SLabel sLabel, final SLabelStatus status, final long accessPointId) {
        final Id contentId = contentService.getByEndDeviceAndIndex(sLabel, status.getIndex(), Id.class);

        contentService.setJobNumberById(contentId.getId(), 0L);
        generationContentMessageQueue.registerMessages(Collections.singleton(contentId.getId()), accessPointId);
        log.warn("Duplicated JobNumber=[{}]: Initializing JobNumber for Content(id={})", status.getJobNumber(), contentId.getId());
    }

    /**
     * Any button event turns the label alarm ON. Each reporting button gets its counter, alarm ON
     * and the status time as its alarm-on date. The button map must contain keys 1 to 4 for every
     * reported index.
     */
    private void processAlarmStatus(final SLabelStatus status, final SLabel sLabel) {
        SLabelInformation sLabelInformation = new SLabelInformation(sLabel, status);

        if (!sLabelInformation.getButtons().isEmpty()) {
            sLabel.setAlarmStatus(SLabel.AlarmStatus.ON);

            sLabelInformation.getButtons().forEach((index, counter) -> {
                SLabelButton button = sLabel.getButtons().get(index);
                button.setCounter(counter);
                button.setAlarmStatus(SLabel.AlarmStatus.ON);
                button.setAlarmOnDate(status.getUpdateTime());

                log.info("Alarm is set: EndDevice={}, buttonIndex={}", sLabel, index);
            });
        }
    }

    /**
     * Decodes which buttons fired and their counters into a map keyed by button number 1 to 4.
     * Labels that match neither format, and those whose info is shorter than 30 hex characters,
     * produce an empty map and zero counters.
     */
    @Getter
    @Setter
    private static final class SLabelInformation {
        /**
         * The internal, external and blinking counters are each read from a pair of little-endian
         * bytes; they are filled only for the info-based format.
         */
        private int internalCounter;
        private int externalCounter;
        private int blinkingCounter;
        /**
         * Maps a button number to its unsigned 8-bit counter. It holds only the buttons whose
         * event bit is set.
         */
        private Map<Integer, Integer> buttons = new HashMap<>(4);

        // Decodes button counters and the button event bit mask from the label status
        private SLabelInformation(SLabel sLabel, SLabelStatus status) {
            // For N_SYSTEM labels the event mask is the low 8 bits of buttonEvent, and
            // buttonCounters holds one hex byte per button. Example: an event value of 5 (binary
            // 0101) sets bits 0 and 2, so buttons 1 and 3 get counters bytes[0] and bytes[2]. The
            // counter string needs a byte for every set bit among the first four.
            if (sLabel.getType().getClassType() == EndDevice.EndDeviceType.ClassType.N_SYSTEM) {
                byte[] bytes = DatatypeConverter.parseHexBinary(status.getButtonCounters());
                BitSet buttonEvent = BitSet.valueOf(new byte[]{(byte) status.getButtonEvent()});

                IntStream.range(0, 4)
                        .filter(buttonEvent::get)
                        .forEach(index -> buttons.put(index + 1, bytes[index] & 0xFF));
            } else if (30 <= status.getInfo().length()) {
                // 30 hex characters decode to 15 bytes, enough for the highest index read here,
                // byte 11.
                byte[] bytes = DatatypeConverter.parseHexBinary(status.getInfo());
                // Byte 11 is the event mask. Bits 0 to 3 select buttons 1 to 4, whose counters sit
                // in bytes 7 to 10.
                BitSet buttonEvent = BitSet.valueOf(new byte[]{bytes[11]});

                // Low byte first: bytes[1]=0x34 and bytes[2]=0x12 give 0x1234, which is 4660.
                // Masking with 0xFF keeps sign extension out of the shifted high byte.
                setInternalCounter(((bytes[2] & 0xFF) << 8) + (bytes[1] & 0xFF));
                setExternalCounter(((bytes[4] & 0xFF) << 8) + (bytes[3] & 0xFF));
                setBlinkingCounter(((bytes[6] & 0xFF) << 8) + (bytes[5] & 0xFF));

                IntStream.range(0, 4)
                        .filter(buttonEvent::get)
                        .forEach(index -> buttons.put(index + 1, bytes[index + 7] & 0xFF));
            }
        }
    }
}
