/*
 * Builds transmission contracts for a set of access points from their queued generation content,
 * in its own new transaction. For each id with queued content it takes a new transmission
 * sequence, works out a load limit, loads that id's messages under the sequence, and turns each
 * message type and category group into one contract. The result maps access point id to message
 * type to contract list. When an id yields no contract, the messages loaded under its sequence are
 * removed. When loading fails with a data access, persistence or transaction error, they are
 * recovered and the remaining ids are still processed.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound;

import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointContractGenerator;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContractGenerator;

import jakarta.persistence.PersistenceException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SGatewayContractGenerator implements AccessPointContractGenerator<SGateway> {

    private static final Logger log = LoggerFactory.getLogger(SGatewayContractGenerator.class);

    @Autowired
    private ServerService serverService;
    @Autowired
    private BatchProperties batchProperties;
    @Autowired
    private AimsCoreObjectMapper objectMapper;
    @Autowired
    private TransmissionContractGenerator contractGenerator;
    @Autowired
    private GenerationContentMessageQueue generationContentMessageQueue;

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public Map<Long, ?> generate(final Set<Long> ids) {
        // Ids missing from the result had no first contract size, produced no contract, or failed
        // with one of the caught exceptions.
        Map<Long, Map<AimsCoreMessage.MessageType, List<TransmissionContract>>> contracts = new ConcurrentHashMap<>();
        // Ids without a first message contract size are skipped entirely: no sequence is assigned
        // and nothing is loaded.
        ids.forEach(id -> generationContentMessageQueue.getFirstMessageContractSizeByAccessPointId(id).ifPresent(firstContractSize -> {
            Map<AimsCoreMessage.MessageType, List<TransmissionContract>> contractsByMessageType = new ConcurrentHashMap<>();

            // transmission contract generation
            long transmissionSequence = serverService.assignTransmissionSequence();
            // The byte budget is split evenly across all requested ids, then divided by the size
            // of the first queued contract to get a message count, which is capped by the
            // configured maximum count. Example: 10,485,760 bytes, 4 ids and a first size of 1,024
            // give 2,560, so a cap of 1,000 yields 1,000. Integer division rounds down, so very
            // large contracts can give 0.
            int loadLimit = (int) Math.min(batchProperties.getOutboundLinkerJob().getMaxContractSize().toBytes() / ids.size() / firstContractSize.intValue(), batchProperties.getOutboundLinkerJob().getMaxContractCount());
            try {
                // The same transmissionSequence is stored in every contract built here, so later
                // remove and recover calls can address exactly this batch of messages.
                generationContentMessageQueue.loadMessages(id, transmissionSequence, loadLimit).forEach((messageType, messagesByCategory) -> {
                    // One contract per category within a message type; contractGenerator may
                    // return null, and nulls are dropped.
                    List<TransmissionContract> transmissionContracts = messagesByCategory.entrySet().stream()
                            .map(entrySet ->
                                    contractGenerator.generate(
                                            TransmissionContract.builder(objectMapper)
                                                    .generationContentMessages(entrySet.getValue())
                                                    .accessPointId(id)
                                                    .transmissionSequence(transmissionSequence)
                                                    .category(entrySet.getKey())
                                                    .messageType(messageType)
                                    )
                            )
                            .filter(Objects::nonNull)
                            .toList();
                    // Message types that yield no contract are left out, so no empty list reaches
                    // the transmitter.
                    if (!transmissionContracts.isEmpty())
                        contractsByMessageType.put(messageType, transmissionContracts);
                });

                if (!contractsByMessageType.isEmpty())
                    contracts.put(id, contractsByMessageType);
                else {
                    log.info("Generate Contract (Empty Contract): AccessPoint(id={}), TransmissionSequence={}", id, transmissionSequence);
                    // Nothing will be sent under this sequence, so the messages loaded with it are
                    // removed now.
                    generationContentMessageQueue.removeMessages(id, transmissionSequence);
                }

            } catch (DataAccessException | PersistenceException | TransactionException e) {
                log.warn("{}: Recover from loading GenerationContents with AccessPointId={}, TransmissionSequence={}", e.getClass().getSimpleName(), id, transmissionSequence);
                // Only these three exception types are caught per id; the messages under this
                // sequence are recovered and the loop moves on to the next id, while any other
                // exception ends the whole call.
                generationContentMessageQueue.recoverMessages(id, transmissionSequence);
            }
        }));

        return contracts;
    }
}
