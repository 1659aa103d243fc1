/*
 * Consumes access point status messages from a queue whose name and queue type come from
 * configuration. The queue is declared if absent. Failures are routed to the named error handler
 * bean. Only contracts whose gateway MAC and IP pass the gateway service's filter are converted
 * and registered as inbound linker job messages.
 */
package com.obvetia.aims.core.obvetia.infrastructure.rabbitmq;

import com.obvetia.aims.core.infrastructure.integration.JobMessageQueue;
import com.obvetia.aims.core.infrastructure.rabbitmq.AimsCoreRabbitListener;
import com.obvetia.aims.core.property.BatchProperties.JobName;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusInboundContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Argument;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;

public class InboundLinkerJobRabbitListener implements AimsCoreRabbitListener<AccessPointStatusInboundContract> {

	private static final Logger log = LoggerFactory.getLogger(InboundLinkerJobRabbitListener.class);

	@Autowired
	private SGatewayService sGatewayService;
	@Autowired
	private JobMessageQueue jobMessageQueue;

	@Override
	@RabbitListener(
			queuesToDeclare = @Queue(
					name = "${aims-core.rabbitmq.queue.routing-key.inbound-linker-job}",
					arguments = @Argument(name = "x-queue-type", value = "${aims-core.rabbitmq.queue.type}")),
			errorHandler = "inboundLinkerJobRabbitListenerErrorHandler")
	public void processMessage(AccessPointStatusInboundContract contract) {
		// Rejected contracts are dropped without logging or error, and they never reach the job
		// queue.
		if (sGatewayService.filterAccessPoint(contract.getGwMac(), contract.getGwIp())) {
			log.debug("AccessPointStatusInboundContract={}", contract);
			jobMessageQueue.registerMessage(JobName.INBOUNDLINKERJOB, sGatewayService.convertToJobMessage(contract));
		}
	}

}
