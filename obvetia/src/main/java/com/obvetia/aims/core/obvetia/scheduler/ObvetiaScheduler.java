package com.obvetia.aims.core.obvetia.scheduler;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.property.SchedulerProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.service.repository.projection.DisconnectedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.TimeoutContent;

import java.time.Instant;
import java.util.Date;
import java.util.stream.Stream;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

import static com.obvetia.aims.core.entity.AccessPoint.AccessPointState.DISCONNECTED;
import static com.obvetia.aims.core.entity.AccessPoint.AccessPointState.ONLINE;
import static com.obvetia.aims.core.entity.Content.ContentState.PROCESSING;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.groupingByConcurrent;
import static java.util.stream.Collectors.toSet;

/**
 * AIMS Core에서 진행되는 작업 중 일부를 스케줄링하는 클래스
 */
@Transactional
public class ObvetiaScheduler {

    private static final Logger log = LoggerFactory.getLogger(ObvetiaScheduler.class);

    @Autowired
    private SchedulerProperties properties;

    @Autowired
    private ServerService serverService;

    @Autowired
    private AccessPointService<? extends AccessPoint> accessPointService;

    @Autowired
    private EndDeviceService<? extends EndDevice> endDeviceService;

    @Autowired
    private ContentService<? extends Content> contentService;

    @Autowired
    private Server aimsCoreServer;

    @Autowired
    private JobMessageQueue jobMessageQueue;

    @Autowired
    private GenerationContentMessageQueue generationContentMessageQueue;

    /**
     * 주기적으로 현재 {@code AIMS Core}의 {@code Heart beat}를 처리하는 스케줄링 메소드
     */
    @Scheduled(fixedDelayString = "${aims-core.scheduler.timeout.server.fixed-delay}")
    public void processHeartBeat() {
        // 현재 서버가 등록되어 있지 않다면 현재 서버를 등록함
        if (!serverService.existsById(aimsCoreServer.getId())) {
            // The saved instance replaces the injected one, so later calls use the persisted
            // server.
            aimsCoreServer = serverService.save(aimsCoreServer);
        }

        // {@code Server}에 대한 timeout 기간을 기준으로 타임아웃 날짜를 산출함
        Date timeoutDate = Date.from(Instant.now().minus(properties.getTimeout().getServer().getTimeoutPeriod()));
        // 현재 서버가 유일하고 등록된 모든 서버들 중 disconnected 상태인 서버가 하나이상 존재하는 경우
        if (serverService.getCount() == 1L && !serverService.getDisconnectedServersByLastConnectionDateBefore(timeoutDate).isEmpty()) {
            // 현재 서버에 대한 메시지를 복구함
            generationContentMessageQueue.recoverMessages(aimsCoreServer.getId());
            // checkServerHealth skips the current server's id, so its own messages are recovered
            // only here. This must stay before the connection date is refreshed below. Otherwise a
            // lone server that timed out would no longer be found as disconnected.
            jobMessageQueue.recoverMessages(aimsCoreServer.getId());
        }

        // 현재 {@code Aims Core}의 연결 날짜를 현재 날짜로 설정
        serverService.setLastConnectionDateById(aimsCoreServer.getId());
    }

    /**
     * 주기적으로 {@code AIMS Core}가 동작하는 서버의 건강 상태를 체크하는 스케줄링 메소드
     */
    // heart beat 주기의 절반만큼 지연된 후부터 실행하고, 동시 실행이 불가능하도록 등록
    @Scheduled(fixedDelayString = "${aims-core.scheduler.timeout.server.fixed-delay}",
            initialDelayString = "#{T(java.lang.Long).parseLong(${aims-core.scheduler.timeout.server.fixed-delay}) / 2}")
    @SchedulerLock(name = "AimsCore_checkServerHealth")
    public void checkServerHealth() {
        // {@code Server}에 대한 timeout 기간을 기준으로 타임아웃 날짜를 산출함
        Date timeoutDate = Date.from(Instant.now().minus(properties.getTimeout().getServer().getTimeoutPeriod()));

        // 현재 서버를 제외하고 연결이 끊긴 모든 {@code Server} 정보에 대한 타임아웃 처리
        serverService.getDisconnectedServersByLastConnectionDateBefore(timeoutDate)
                .stream()
                .filter(disconnectedServerId -> disconnectedServerId.getId() != aimsCoreServer.getId())
                .forEach(disconnectedServerId -> {
                    // 연결이 끊긴 서버의 메시지를 복구함
                    generationContentMessageQueue.recoverMessages(disconnectedServerId.getId());
                    // Messages are moved off the timed-out server before it is shut down. The
                    // current server is never handled here because of the filter above.
                    jobMessageQueue.recoverMessages(disconnectedServerId.getId());

                    // 종료 로직 실행
                    serverService.shutdown(disconnectedServerId.getId());
                });
    }

    /**
     * 주기적으로 타임아웃된 {@code AccessPoint}를 {@code DISCONNECTED} 상태로 처리하는 스케줄링 메소드
     */
    @Scheduled(fixedDelayString = "${aims-core.scheduler.timeout.access-point.fixed-delay}")
    @SchedulerLock(name = "AimsCore_processAccessPointDisconnection")
    @Transactional
    public void processAccessPointDisconnection() {
        // {@code AccessPoint}에 대한 timeout 기간을 기준으로 타임아웃 날짜를 산출함
        Date timeoutDate = Date.from(Instant.now().minus(properties.getTimeout().getAccessPoint().getTimeoutPeriod()));

        // 최종 연결 날짜가 타임아웃 날짜 이전인 {@code ONLINE} 상태의 {@code AccessPoint}를 {@code DISCONNECTED}로 처리
        try (Stream<DisconnectedAccessPoint> accessPointStream = this.accessPointService.getDisconnectedAccessPointByStateInAndLastConnectionDateBefore(ONLINE, timeoutDate)) {
            // The repository stream is only read inside this try, which closes it. Streaming query
            // results need the surrounding transaction to stay open while they are consumed.
            accessPointStream.forEach(disconnectedAccessPoint -> {
                // Each timed-out AccessPoint is updated on its own, so one failing update stops
                // the rest of this run.
                accessPointService.setStateById(disconnectedAccessPoint.getId(), DISCONNECTED);
                log.warn("AccessPoint(id={}, macAddress={}, ipAddress={}, lastConnectionDate={}) is DISCONNECTED",
                        disconnectedAccessPoint.getId(),
                        disconnectedAccessPoint.getMacAddress(),
                        disconnectedAccessPoint.getIpAddress(),
                        disconnectedAccessPoint.getLastConnectionDate());
            });
        }
    }

    /**
     * 주기적으로 해당 작업 진행 상태에서 타임아웃된 {@code Content}를 처리하는 스케줄링 메소드
     */
    @Scheduled(fixedDelayString = "${aims-core.scheduler.timeout.content.fixed-delay}")
    @SchedulerLock(name = "AimsCore_processContentTimeout")
    @Transactional
    public void processContentTimeout() {
        // 프로세스 타임아웃 날짜를 체크하기 위한 시간에 대한 정보를 가져옴
        Instant currentInstant = Instant.now();
        // Cutoff is now minus the configured period. For example, a period of 5 minutes marks
        // content last updated more than 5 minutes ago.
        Instant timeoutInstant = currentInstant.minus(properties.getTimeout().getContent().getTimeoutPeriod());

        // {@code Content}에 대한 timeout 기간을 기준으로 타임아웃 기준 날짜 및 현재 날짜를 산출함
        Date currentDate = Date.from(currentInstant);
        // Both dates come from one Instant, so processTimeout gets a consistent pair.
        Date timeoutDate = Date.from(timeoutInstant);

        // {@code Content} 상태가 {@code Processing} 전송 처리 중인 데이터 중 타임아웃 날짜 이전에 처리가 완료되지 않는 데이터를 타임아웃 처리
        try (Stream<TimeoutContent> contentStream = contentService.getTimeoutContentByStateAndProcessUpdateTimeBefore(
                PROCESSING,
                timeoutDate,
                properties.getTimeout().getContent().getTimeoutSize())) {
            // Groups content ids per EndDevice, so processTimeout runs once per device. The sets
            // drop duplicate ids. The third query argument is the configured timeout size.
            contentStream.collect(groupingByConcurrent(
                    TimeoutContent::getEndDeviceId,
                    collectingAndThen(toSet(),
                            timeoutContents -> timeoutContents.stream().map(Id::getId).collect(toSet()))))
                    .forEach((endDeviceId, contentIds) ->
                            // 전송 및 처리 대상을 가지는 {@code EndDevice}에 대해 타임아웃 처리 작업 요청을 전송
                            endDeviceService.processTimeout(endDeviceId, contentIds, currentDate, timeoutDate));
        }
    }
}
