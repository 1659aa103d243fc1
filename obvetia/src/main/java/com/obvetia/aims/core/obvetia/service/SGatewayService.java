package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessage;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.WhiteListAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayActivation;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.entity.messaging.InboundLinkerJobMessage;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointConfigContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusInboundContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ResultContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract;
import com.obvetia.aims.core.obvetia.service.repository.projection.Config;
import com.obvetia.aims.core.web.controller.response.WhiteListResponse;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;

/**
 * S-Gateway Service
 */
public interface SGatewayService extends AccessPointService<SGateway> {


    /**
     * Implementations run each activation write in its own transaction, which commits
     * independently of the caller.
     */
    void recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(String macAddress, long handoffSequence);

    void removeActivationsByActivationsMacAddress(String macAddress);

    void removeActivationsByActivationsMacAddressAndActivationsHandoffSequence(String macAddress, long handoffSequence);

    /**
     * Adds one MacContract for the message's content to the builder. It uses the message's job
     * number, or serverJobNumber when that is 0. The message is dropped when the content is
     * missing or its checksum differs from the message's.
     */
    void generateTransmissionContract(Content.ContentType contentType, long serverJobNumber, GenerationContentMessage generationContentMessage,
                                      TransmissionContract.Builder contractBuilder);

    void processActivation(long id, SLabelStatus sLabelStatus);

    void processAccessPointConfigContract(long id, AccessPointConfigContract configContract);

    void processAccessPointStatusContract(long id, long stationId, AccessPointStatusContract accessPointStatusContract);

    /**
     * requireLaunch calls this with handoffSequence 0.
     */
    boolean existsByIdAndActivationsHandoffTrueAndHandoffSequence(long id, long handoffSequence);

    /**
     * Returns the number of affected rows.
     */
    int setActivationsHandoffByActivationsMacAddress(String macAddress, boolean handoff);

    /**
     * Returns the number of affected rows.
     */
    int setActivationsHandoffByIdAndActivationsMacAddress(long id, String macAddress, boolean handoff);

    /**
     * Upsert of the activation for this S-GW and its mac address. Returns the number of affected
     * rows and is retried by the retry interceptor.
     */
    int saveActivationById(long id, SGatewayActivation sGatewayActivation);

    /**
     * S-GW가 현재 가지고 있는 Configuration
     *
     * @param sGateway 하나의 {@code S-GW}
     * @return S-GW의 Configuration 정보
     */
    String getConfiguration(SGateway sGateway);

    /**
     * S-GW의 상태를 조회하는 메소드
     *
     * @param id S-GW의 id
     * @return S-GW의 상태 정보
     */
    SGatewayStatus getStatusById(long id);

    /**
     * S-GW에 ACS Activation 요청을 전송한다.
     *
     * @param id S-GW의 id
     * @return 결과 정보
     */
    ResultContract postAcsActivation(long id);

    /**
     * S-GW에 Attach Tag 정보를 전송한다.
     *
     * @param linkAccessPoint 전송 대상 AccessPoint
     * @param macContracts    MAC 정보 목록
     * @return 결과 정보
     */
    ResultContract postAttachTag(LinkAccessPoint linkAccessPoint, Collection<MacContract> macContracts);


    /**
     * S-GW에 Configuration을 설정한다.
     *
     * @param sGateway           The S-GW to configure
     * @param requestInfo        The S-GW configuration request
     * @return 결과 정보
     */
    ResultContract postConfiguration(SGateway sGateway, SGateway.RequestInfo requestInfo);

    /**
     * S-GW에 Default Configuration을 설정한다.
     *
     * @param id S-GW의 id
     * @param unregister true when the S-GW is being unregistered
     * @return 결과 정보
     */
    ResultContract postDefaultConfiguration(long id, boolean unregister);

    /**
     * S-GW에 Default Configuration을 설정한다.
     *
     * @param sGateway where to send
     * @param unregister true when the S-GW is being unregistered
     * @return 결과 정보
     */
    ResultContract postDefaultConfiguration(SGateway sGateway, boolean unregister);

    /**
     * S-GW에 Peer 정보를 설정한다.
     *
     * @param id        S-GW의 id
     * @param stationId Station id
     * @return 결과 정보
     */
    ResultContract postPeers(long id, long stationId);

    /**
     * S-GW의 Short Address를 재설정한다.
     *
     * @param sGateway where to send
     * @return 결과 정보
     */
    ResultContract postShortAddress(SGateway sGateway);

    /**
     * S-GW로 Message를 전송한다.
     *
     * @param linkAccessPoint 메시지를 전송할 AccessPoint
     * @param message 전송할 Contract
     * @return 결과 정보
     */
    ResultContract transmitMessage(LinkAccessPoint linkAccessPoint, TransmissionContract message);

    /**
     * Returns null when no AccessPoint other than an UNREGISTERED one has the contract's gwMac.
     * Tag statuses rejected by SLabelService.filterSLabelStatus are left out.
     */
    InboundLinkerJobMessage convertToJobMessage(AccessPointStatusInboundContract statusInboundContract);

    /**
     * Returns null when the mac address has no non-handoff activation, and in that case also
     * deletes the given activation's handoff sequence.
     */
    MacContract generateMacContract(SGatewayActivation activation);

    WhiteListResponse generateWhiteListResponse(WhiteListAccessPoint whiteListAccessPoint, Date applyTime);

    /**
     * Never returns null. An empty SGatewayActivation stands for no match.
     */
    SGatewayActivation getActivationsByIdAndActivationsMacAddress(long id, String macAddress);

    /**
     * When several S-GWs hold a non-handoff activation for the mac address, only the one last in
     * update-time order is kept and returned. The others' activations are deleted.
     */
    Id getIdByActivationsMacAddressAndActivationsHandoffFalse(String macAddress);

    /**
     * Returns null when no activation matches.
     */
    OffsetDateTime getMaxActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff(String macAddress, boolean handoff);

    Collection<String> getActivationsAttributeByIdAndActivationsMacAddress(long id, String macAddress);

    /**
     * Runs a stored procedure. loadLimit is passed to it unchanged.
     */
    Collection<SGatewayActivation> loadHandoffActivations(long id, long handoffSequence, int loadLimit);

    /**
     * Only S-GWs of the station that have a config are returned. Their channel data builds the
     * channel lists in ACS and default configuration.
     */
    Collection<Config> getConfigByStationIdAndConfigIsNotNull(long stationId);
}
