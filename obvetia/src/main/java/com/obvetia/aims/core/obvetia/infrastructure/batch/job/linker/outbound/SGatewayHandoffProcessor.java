/*
 * Pushes pending handoff activations to each access point and settles them by the reply, in a new
 * transaction under the retry interceptor. For each id that has handoff activations at handoff
 * sequence 0, it assigns a new handoff sequence, loads up to the configured maximum under it, and
 * sends their MAC contracts in one attach call. A SUCCESS reply removes those activations. Any
 * other reply or any exception recovers them, calls processLaunchedById with false and drops the
 * id from the returned set. Ids that fail the first check or yield no contracts stay in the
 * result.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound;

import com.obvetia.aims.core.infrastructure.batch.job.linker.AccessPointHandoffProcessor;
import com.obvetia.aims.core.property.BatchProperties;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SGatewayHandoffProcessor implements AccessPointHandoffProcessor<SGateway> {

    private static final Logger log = LoggerFactory.getLogger(SGatewayHandoffProcessor.class);
    @Autowired
    private SGatewayService service;
    @Autowired
    private ServerService serverService;
    @Autowired
    private BatchProperties batchProperties;

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public Set<Long> process(final Set<Long> ids) {
        // Starts with every input id; only failed attach attempts are taken out, so the result is
        // the input minus those ids.
        Set<Long> processedIds = new HashSet<>(ids);
        // Ids whose handoff activations already carry a nonzero handoff sequence are not handled
        // in this pass.
        ids.stream().filter(id -> service.existsByIdAndActivationsHandoffTrueAndHandoffSequence(id, 0L)).forEach(id -> {
            // Each id gets its own sequence, which the remove and recover calls below use to
            // address exactly the activations loaded here.
            long handoffSequence = serverService.assignHandoffSequence();
            // At most getMaxHandoffCount activations are loaded; those generateMacContract turns
            // into null are dropped.
            Collection<MacContract> macContracts = service.loadHandoffActivations(id, handoffSequence, batchProperties.getOutboundLinkerJob().getMaxHandoffCount()).stream()
                    .map(service::generateMacContract)
                    .filter(Objects::nonNull)
                    .toList();

            // With no contracts nothing is sent, no activation is removed or recovered, and the id
            // stays in processedIds.
            if (!macContracts.isEmpty())
                try {
                    LinkAccessPoint linkAccessPoint = service.getById(id, LinkAccessPoint.class);
                    // All MAC contracts go to the access point in one postAttachTag call; only
                    // SUCCESS counts as delivered.
                    switch (service.postAttachTag(linkAccessPoint, macContracts).getResultCode()) {
                        case SUCCESS -> {
                            log.info("Clearing handoff information (count={}, handoffSequence={}): AccessPoint=[id={}, code={}, ipAddress={}]",
                                    macContracts.size(), handoffSequence, linkAccessPoint.getId(), linkAccessPoint.getCode(), linkAccessPoint.getIpAddress()
                            );
                            macContracts.forEach(macContract -> {
                                // Removal is keyed by MAC address and this sequence, so
                                // activations for the same MAC under another sequence are kept.
                                service.removeActivationsByActivationsMacAddressAndActivationsHandoffSequence(macContract.getMacAddress(), handoffSequence);
                                log.info("Clearing handoff information (handoffSequence={}): EndDevice=[macAddress={}]",
                                        handoffSequence, macContract.getMacAddress()
                                );
                            });
                        }
                        default -> {
                            // Removing the id tells the caller this access point was not
                            // processed.
                            processedIds.remove(linkAccessPoint.getId());
                            service.processLaunchedById(linkAccessPoint.getId(), false);

                            log.info("Unable to clear handoff information (handoffSequence={}): AccessPoint=[id={}, code={}, ipAddress={}, resultCode=NONE]",
                                    handoffSequence, linkAccessPoint.getId(), linkAccessPoint.getCode(), linkAccessPoint.getIpAddress()
                            );
                            macContracts.forEach(macContract -> {
                                // Each loaded activation is recovered by the same MAC address and
                                // sequence pair used to load it.
                                service.recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(macContract.getMacAddress(), handoffSequence);
                                log.info("Unable to clear handoff information (handoffSequence={}): EndDevice=[macAddress={}]",
                                        handoffSequence, macContract.getMacAddress()
                                );
                            });
                        }
                    }
                } catch (Exception e) {
                    // Every exception from getById, postAttachTag or the remove calls is caught
                    // here, so the retry interceptor only sees failures from the first check, the
                    // sequence assignment or the load.
                    processedIds.remove(id);
                    service.processLaunchedById(id, false);
                    log.warn("{}: Unable to clear handoff information (handoffSequence={}): AccessPoint=[id={}]", e.getClass().getSimpleName(), handoffSequence, id);
                    macContracts.forEach(macContract -> {
                        service.recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(macContract.getMacAddress(), handoffSequence);
                        log.warn("{}: Unable to clear handoff information (handoffSequence={}): EndDevice=[macAddress={}]", e.getClass().getSimpleName(), handoffSequence, macContract.getMacAddress());
                    });
                }
        });

        return processedIds;
    }
}
