/*
 * Turns a builder's pending generation messages into one transmission contract inside a new
 * transaction that suspends any caller's transaction. Messages are grouped by type, then by index.
 * Each group draws one fresh server job number, and every message in that group is handed to the
 * gateway service with that number and the shared builder. The result of build() may be null.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import static java.util.stream.Collectors.groupingByConcurrent;

import com.obvetia.aims.core.infrastructure.batch.ContractGenerator;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessage;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract.Builder;
import com.obvetia.aims.core.obvetia.service.SGatewayService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TransmissionContractGenerator
		implements ContractGenerator<Builder, TransmissionContract> {

	@Autowired
	private ServerService serverService;
	@Autowired
	private SGatewayService sGatewayService;

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public TransmissionContract generate(Builder contractBuilder) {
		contractBuilder
				.getGenerationContentMessages().stream()
				.collect(groupingByConcurrent(GenerationContentMessage::getType,
						groupingByConcurrent(GenerationContentMessage::getIndex)))
				.forEach((type, messagesByIndex) -> messagesByIndex
						.forEach((index, messages) -> {
							// One number per type and index group, so messages sharing both share
							// a job; concurrent grouping gives no fixed order in which groups draw
							// numbers.
							long serverJobNumber = serverService.assignJobNumber();
							messages.forEach(message -> sGatewayService.generateTransmissionContract(type,
									serverJobNumber, message, contractBuilder));
						}));

		return contractBuilder.build();
	}

}
