/*
 * Sends the contracts built by SGatewayContractGenerator to each access point and settles the
 * queued generation content by each reply. transmit walks access point, message type and contract.
 * It stamps each contract with the access point's admin key and sends it. On success it removes
 * the messages under that contract's sequence; on the listed not-ready or busy codes it recovers
 * them; on any other code it leaves them and logs if isResult is false. It runs in a new
 * transaction under the retry interceptor, and recover takes the same contract map and recovers
 * every contract in it.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound;

import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.Recoverable;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointContractTransmitter;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ResultContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SGatewayContractTransmitter implements AccessPointContractTransmitter<SGateway>, Recoverable<Void> {

    private static final Logger log = LoggerFactory.getLogger(SGatewayContractTransmitter.class);
    @Autowired
    private SGatewayService service;
    @Autowired
    private SLabelService sLabelService;
    @Autowired
    private AimsCoreObjectMapper objectMapper;
    @Autowired
    private GenerationContentMessageQueue generationContentMessageQueue;

    @SuppressWarnings("unchecked")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public void transmit(final Object contracts) {
        // The argument must be the map returned by SGatewayContractGenerator.generate; any other
        // type fails here with ClassCastException.
        Map<Long, Map<AimsCoreMessage.MessageType, List<TransmissionContract>>> contractsMap = (Map<Long, Map<AimsCoreMessage.MessageType, List<TransmissionContract>>>) contracts;
        contractsMap.forEach((accessPointId, contractsByMessageType) -> {
            // Loaded once per access point and reused for every contract sent to it.
            LinkAccessPoint linkAccessPoint = service.getById(accessPointId, LinkAccessPoint.class);
            contractsByMessageType.forEach((messageType, transmissionContracts) ->
                    transmissionContracts.forEach(transmissionContract -> {
                        // The key comes from the access point record and is set on the contract
                        // just before sending.
                        transmissionContract.setKey(linkAccessPoint.getAdminKey());
                        ResultContract resultContract = service.transmitMessage(linkAccessPoint, transmissionContract);

                        switch (resultContract.getResultCode()) {
                            // These codes return the messages under the contract's sequence to the
                            // queue through recoverMessages instead of removing them.
                            case NONE, NOT_READY, SQL_EXEC_FAIL, SIL_BUSY_RESPONSE -> {
                                generationContentMessageQueue.recoverMessages(linkAccessPoint.getId(), transmissionContract.getTxSeq());
                                log.warn("Recovering operation: ResultCode={}, AccessPoint=[id={}, ipAddress={}], TransmissionSequence={}",
                                        resultContract.getResultCode(),
                                        linkAccessPoint.getId(),
                                        linkAccessPoint.getIpAddress(),
                                        transmissionContract.getTxSeq()
                                );
                            }
                            case SUCCESS -> {
                                // For a successful DELETE contract, each end device named in its
                                // MAC lists is unassigned once, even when several entries share
                                // it.
                                if (messageType == AimsCoreMessage.MessageType.DELETE) {
                                    transmissionContract.getDelete().forEach(jobContract ->
                                            jobContract.getMacList().stream()
                                                    .map(MacContract::getEndDeviceId)
                                                    .distinct()
                                                    .forEach(endDeviceId -> sLabelService.unassign(endDeviceId)));
                                }
                                // Runs after the unassign calls, so an exception there leaves the
                                // messages queued.
                                generationContentMessageQueue.removeMessages(linkAccessPoint.getId(), transmissionContract.getTxSeq());
                            }
                            // Any other code neither removes nor recovers the messages; the
                            // contract is serialized into the error log only when isResult is
                            // false.
                            default -> {
                                if (!resultContract.isResult())
                                    log.error("ResultCode={}, TransmissionConractString={}",
                                            resultContract.getResultCode(),
                                            objectMapper.writeValueAsString(transmissionContract)
                                    );
                            }
                        }
                    }));
        });
        // Empties the caller's map once every contract has been handled; an exception before this
        // point leaves it filled.
        contractsMap.clear();
    }

    @SuppressWarnings("unchecked")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public Void recover(final Object[] args, final Throwable cause) {
        // args[0] is the contract map that transmit received; the messages under each contract's
        // sequence that is still in the map are recovered.
        Map<Long, Map<AimsCoreMessage.MessageType, List<TransmissionContract>>> contractsMap = (Map<Long, Map<AimsCoreMessage.MessageType, List<TransmissionContract>>>) args[0];
        contractsMap.forEach((accessPointId, contractsByMessageType) ->
                contractsByMessageType.forEach((messageType, transmissionContracts) ->
                        transmissionContracts.forEach(transmissionContract -> {
                            generationContentMessageQueue.recoverMessages(accessPointId, transmissionContract.getTxSeq());
                            // The cause's message is logged with each sequence; the exception
                            // itself is not rethrown.
                            log.warn("Recovering operation: transmissionSequence={}, cause={}", transmissionContract.getTxSeq(), cause.getMessage());
                        })));

        return null;
    }
}
