/*
 * Manages the lifecycle of SGateway access points and the label activations they report.
 * Registration sets up a message queue or reads the device's own configuration, then posts a
 * default configuration and reboots the device. Initialization posts the configuration again and
 * marks the gateway ready to launch. Other methods build HTTP contracts for the device
 * (configuration, peers, short addresses, ACS, attach, transmission) and parse each reply into a
 * ResultContract. Inbound status contracts become job messages or updates to stored activation,
 * config and status. Calls made through the injected service field go through a Spring proxy, so
 * their REQUIRES_NEW and retry annotations apply; direct calls on this bypass proxy-based
 * annotations.
 */
package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.embeddable.StationConfig;
import com.obvetia.aims.core.entity.messaging.LinkerJobMessage;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.entity.util.VersionUtils;
import com.obvetia.aims.core.infrastructure.client.LinkClient;
import com.obvetia.aims.core.infrastructure.contract.OutboundContract;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessage;
import com.obvetia.aims.core.infrastructure.integration.GenerationContentMessageQueue;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.impl.AccessPointServiceImpl;
import com.obvetia.aims.core.service.repository.projection.AccessPointState;
import com.obvetia.aims.core.service.repository.projection.DecideLaunchAccessPoint;
import com.obvetia.aims.core.service.repository.projection.EndDeviceType;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PeerAccessPoint;
import com.obvetia.aims.core.service.repository.projection.StationId;
import com.obvetia.aims.core.service.repository.projection.UnregisterAccessPoint;
import com.obvetia.aims.core.service.repository.projection.WhiteListAccessPoint;
import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayActivation;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.entity.messaging.InboundLinkerJobMessage;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.inbound.InboundLinkerJobMessageEndPointChain;
import com.obvetia.aims.core.obvetia.infrastructure.batch.job.linker.outbound.OutboundLinkerJobMessageEndPointChain;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointConfigContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointConfigPostContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointDefaultConfigContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointPeersContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusInboundContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AcsContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AttachTagContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ContentContractGenerator;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ResultContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.ShortAddressesContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.TransmissionContract;
import com.obvetia.aims.core.obvetia.service.SGatewayService;
import com.obvetia.aims.core.obvetia.service.SLabelService;
import com.obvetia.aims.core.obvetia.service.repository.SGatewayRepository;
import com.obvetia.aims.core.obvetia.service.repository.projection.Config;
import com.obvetia.aims.core.obvetia.service.repository.projection.GenerateSLabel;
import com.obvetia.aims.core.obvetia.util.TimeZoneUtils;
import com.obvetia.aims.core.obvetia.util.ValidatorUtils;
import com.obvetia.aims.core.web.controller.response.WhiteListResponse;

import jakarta.annotation.Resource;
import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.StoredProcedureQuery;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestClientException;

@Service("sGatewayService")
@Transactional
public class SGatewayServiceImpl extends AccessPointServiceImpl<SGateway> implements SGatewayService
{
	/**
	 * Shared by every method for the info and warning trail of registration, configuration and
	 * transmission steps.
	 */
	private static final Logger log = LoggerFactory.getLogger(SGatewayServiceImpl.class);
	
	/**
	 * Repository for SGateway rows and their embedded activations, config and status, including
	 * the native-style upsert and delete queries used below.
	 */
	@Autowired
	private SGatewayRepository repository;
	/**
	 * Used instead of this for requireLaunch, saveActivationById, postDefaultConfiguration,
	 * setStateById and getById, so that those calls pass through the Spring proxy and get their
	 * own transaction and retry interception.
	 */
	@Autowired
	private SGatewayService service;
	
	/**
	 * Looks up label data (pages, short address, type) and detaches labels when a gateway is
	 * unregistered.
	 */
	@Autowired
	private SLabelService sLabelService;
	/**
	 * Supplies the generated content (contract template and checksum) and records the job number
	 * and transmission sequence a content was packed into.
	 */
	@Resource(name = "contentService")
	private ContentService<? extends Content> contentService;
	
	/**
	 * Optional bean: stays null when no matching bean exists, so every method that uses it relies
	 * on the deployment providing it.
	 */
	@Autowired(required = false)
	private GenerationContentMessageQueue generationContentMessageQueue;
	
	/**
	 * Optional bean that performs every HTTP exchange with the device; each post here passes the
	 * gateway or link projection so the client can build the target address.
	 */
	@Autowired(required = false)
	private LinkClient linkClient;
	/**
	 * Optional bean, used only when RabbitMQ is enabled, to declare, bind and delete the
	 * per-gateway queue.
	 */
	@Autowired(required = false)
	private AmqpAdmin amqpAdmin;
	/**
	 * Optional bean used to turn contracts into JSON for logging and requests, and to parse device
	 * replies.
	 */
	@Autowired(required = false)
	private AimsCoreObjectMapper objectMapper;
	
	/**
	 * Server description whose load-balancer IP, when present, switches every URL and SSL choice
	 * in postDefaultConfiguration from the core ports to the load-balancer port.
	 */
	@Autowired(required = false)
	private Server aimsCoreServer;
	
	/**
	 * Resolved by bean name and injected lazily; unregister asks this chain and the inbound one
	 * below to stop running jobs for the gateway.
	 */
	@Value("#{outboundLinkerJobMessageEndPointChain}")
	@Lazy
	private OutboundLinkerJobMessageEndPointChain outboundLinkerJobMessageEndPointChain;
	@Value("#{inboundLinkerJobMessageEndPointChain}")
	@Lazy
	private InboundLinkerJobMessageEndPointChain inboundLinkerJobMessageEndPointChain;
	
	/**
	 * Core port; parsed with Integer.parseInt in postDefaultConfiguration, so it must be numeric.
	 */
	@Value("${aims.core.url.port}")
	private String coreUrlPort;
	/**
	 * Path segment placed between the port and "/AccessPoints/" in the URLs sent to the device.
	 */
	@Value("${aims.core.url.path}")
	private String coreUrlPath;
	/**
	 * Scheme checked against "https" to set serverSsl when no load balancer is configured.
	 */
	@Value("${aims.core.url.scheme}")
	private String coreUrlScheme;
	
	/**
	 * When blank, postDefaultConfiguration drops the first character of tapAndGoUrl before
	 * appending it.
	 */
	@Value("${aims.portal.url.path}")
	private String portalUrlPath;
	/**
	 * Port used for the tap-and-go URL when no load balancer is configured.
	 */
	@Value("${aims.portal.url.port}")
	private String portalUrlPort;
	
	/**
	 * When true, initialize rejects gateways whose firmware version falls outside the inclusive
	 * range of their type.
	 */
	@Value("${aims.core.accessPoint.firmware.validation}")
	private boolean enableFirmwareValidation;
	/**
	 * Defaults to empty, in which case the type's own lower version bound is kept.
	 */
	@Value("${aims.core.accessPoint.firmware.minVersion:}")
	private String firmwareMinVersion;
	/**
	 * Defaults to empty; appended after the port in the gateway firmware URL, followed by "/" and
	 * the gMode unless the type is UNKNOWN.
	 */
	@Value("${aims.core.accessPoint.firmware.upgrade.url:}")
	private String firmwareUpgradeUrl;
	
	/**
	 * Blank value sends an empty tap-and-go URL to the device.
	 */
	@Value("${tapAndGo.url}")
	private String tapAndGoUrl;
	
	/**
	 * Port used for the "/lbs" URL when the station has LBS enabled and no load balancer is
	 * configured.
	 */
	@Value("${lbs.manager.url.port}")
	private String lbsManagerUrlPort;
	/**
	 * A JVM system property lb.scheme takes precedence over the lb.url.scheme setting; used for
	 * serverSsl when a load balancer IP is present.
	 */
	@Value("#{systemProperties['lb.scheme'] ?: '${lb.url.scheme}'}")
	private String lbUrlScheme;
	
	/**
	 * Defaults to empty, which sends an empty OTA manager URL.
	 */
	@Value("${ota.manager.url:}")
	private String otaManagerUrl;
	/**
	 * Port used for the OTA manager URL when no load balancer is configured.
	 */
	@Value("${ota.manager.url.port}")
	private String otaManagerUrlPort;
	
	/**
	 * May be absent; register in RabbitMQ mode then uses Integer.MAX_VALUE as the gateway's max
	 * launch value.
	 */
	@Value("${aims.core.accessPoint.maxLaunch:}")
	private Integer accessPointMaxLaunch;
	
	
	/**
	 * This and the two delegating methods below each run in a new transaction, so their activation
	 * change commits even if the caller's transaction later rolls back.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(String macAddress, long handoffSequence)
	{
		repository.recoverActivationByActivationsMacAddressAndActivationsHandoffSequence(macAddress, handoffSequence);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeActivationsByActivationsMacAddress(String macAddress)
	{
		repository.deleteActivationsByActivationsMacAddress(macAddress);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeActivationsByActivationsMacAddressAndActivationsHandoffSequence(String macAddress, long handoffSequence)
	{
		repository.deleteActivationsByActivationsMacAddressAndActivationsHandoffSequence(macAddress, handoffSequence);
	}
	
	/**
	 * Runs in its own transaction so the job number and sequence written to the content commit
	 * independently of the caller that is assembling the transmission.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void generateTransmissionContract(Content.ContentType contentType, long serverJobNumber, GenerationContentMessage message, TransmissionContract.Builder contractBuilder)
	{
		// A message whose content no longer exists is logged and dropped; nothing is added to the
		// builder.
		Optional.ofNullable(contentService.getGenerateContentById(message.getContentId()))
		        .ifPresentOrElse(generateContent -> {
			                         // Only content whose stored checksum equals the checksum
			                         // carried by the message is sent; on a mismatch the message
			                         // is logged and dropped.
			                         if(generateContent.getChecksum() == message.getChecksum())
			                         {
				                         // A message job number of 0 falls back to the server's
				                         // job number, e.g. message job 0 with server job 42 gives
				                         // 42, while message job 7 stays 7.
				                         long jobNumber = (message.getJobNumber() == 0) ? serverJobNumber : message.getJobNumber();
				                         GenerateSLabel generateSLabel = sLabelService.getGenerationSLabelById(message.getEndDeviceId());
					                         
				                         // The stored content contract is a template; the label's
				                         // current, return and exception pages are expanded into
				                         // it before it is parsed as a MacContract.
				                         String macContractString = ContentContractGenerator.expandParameters(generateContent.getContract(), generateSLabel.getCurrentPage(), generateSLabel.getReturnPage(),
				                                                                                              generateSLabel.getExceptionPage());
				                         MacContract macContract = objectMapper.readValue(macContractString, MacContract.class);
				                         // BooleanUtils.toInteger maps the send-new flag to 1 or
				                         // 0.
				                         macContract.setIsNew(BooleanUtils.toInteger(message.isSendNew()));
				                         macContract.setShortAddr(generateSLabel.getShortAddress());
				                         macContract.setEndDeviceId(message.getEndDeviceId());
				                         macContract.setContentId(message.getContentId());
				                         macContract.setContentType(contentType);
					                         
				                         // The content row is stamped with the job number and the
				                         // builder's current transmission sequence before the
				                         // contract is added, so the stored sequence matches the
				                         // transmission it joined.
				                         contentService.setJobNumberAndTransmissionSequenceById(message.getContentId(), jobNumber, contractBuilder.getTransmissionSequence());
				                         contractBuilder.addMacContract(jobNumber, macContract);
					                         
				                         log.info("Add to TransmissionContract: [jobNumber={}], {}", jobNumber, message);
			                         } else
			                         {
				                         log.info("Discard GenerationContentMessage (Checksum Mismatch): [checksum={}], {}", generateContent.getChecksum(), message);
			                         }
		                         },
		                         () -> log.info("Discard GenerationContentMessage (Content Unavailable): [contentId={}], {}", message.getContentId(), message));
	}
	
	/**
	 * Returns true only for a gateway that exists, is CONNECTED or NOT_READY and has been
	 * initialized, and that requireLaunch says has pending work; an unknown id or any other state
	 * gives false.
	 */
	@Override
	public boolean decideLaunch(long id)
	{
		boolean isLaunch = false;
		
		DecideLaunchAccessPoint decideLaunchAccessPoint = getById(id, DecideLaunchAccessPoint.class);
		if(decideLaunchAccessPoint != null)
		{
			switch(decideLaunchAccessPoint.getState())
			{
				case CONNECTED:
				case NOT_READY:
					if(decideLaunchAccessPoint.isInit())
						isLaunch = service.requireLaunch(id);
					break;
				default:
					break;
			}
			
			log.debug("Decide launch for AccessPoint(id={}, state={}): {}", id, decideLaunchAccessPoint.getState(), isLaunch);
		}
		
		return isLaunch;
	}
	
	/**
	 * True when the content queue holds entries for this gateway with transmission sequence 0, or
	 * when the gateway has a handoff activation with handoff sequence 0.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean requireLaunch(long id)
	{
		return generationContentMessageQueue.existsByAccessPointIdAndTransmissionSequence(id, 0)
		       || existsByIdAndActivationsHandoffTrueAndHandoffSequence(id, 0);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean existsByIdAndActivationsHandoffTrueAndHandoffSequence(long id, long handoffSequence)
	{
		return repository.existsByIdAndActivationsHandoffTrueAndHandoffSequence(id, handoffSequence);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public int setActivationsHandoffByActivationsMacAddress(String macAddress, boolean handoff)
	{
		return repository.updateActivationsHandoffByActivationsMacAddress(macAddress, handoff);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public int setActivationsHandoffByIdAndActivationsMacAddress(long id, String macAddress, boolean handoff)
	{
		return repository.updateActivationsHandoffByIdAndActivationsMacAddress(id, macAddress, handoff);
	}
	
	/**
	 * Retried through the retryInterceptor bean on failure; the insert-or-update keys on gateway
	 * id and the activation fields passed below.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public int saveActivationById(long id, SGatewayActivation activation)
	{
		// The update time is stored as ISO-8601 offset text;
		// getMaxActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff parses it back
		// with the same formatter.
		return repository.upsertActivationById(id, activation.getMacAddress(), activation.getTypeCode(), activation.getShortAddress(), activation.getAttribute(), activation.isHandoff(),
		                                       activation.getUpdateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
	}
	
	/**
	 * Configures a gateway from an inbound job message and returns whether it ended up
	 * initialized. The message must be an InboundLinkerJobMessage, otherwise the cast fails.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public boolean initialize(LinkerJobMessage linkerJobMessage)
	{
		InboundLinkerJobMessage inboundLinkerJobMessage = (InboundLinkerJobMessage) linkerJobMessage;
		SGateway sGateway = getById(inboundLinkerJobMessage.getAccessPointId());
			
		// set or update SGateway configuration
		AccessPointConfigContract configContract = Optional.ofNullable(inboundLinkerJobMessage.getGwConfig()).orElse(objectMapper.readValue(getConfiguration(sGateway), AccessPointConfigContract.class));
		// Optional.orElse evaluates its argument first, so the device configuration is fetched and
		// parsed on every call even when the message carries one. With RabbitMQ disabled, a
		// missing or failed contract stops here; with it enabled, processing goes on even with no
		// contract.
		if(!rabbitMqProperties.isEnabled() && (configContract == null || !configContract.isResult()))
		{
			log.warn("Configuration not set: AccessPoint={}, ConfigContract={}", sGateway, configContract);
		}
		else
		{
			if(configContract != null)
			{
				// The existing config object is updated in place, or a new one is created when
				// none is stored yet.
				SGatewayConfig config = Optional.ofNullable(sGateway.getConfig()).orElseGet(SGatewayConfig::new);
				// BeanUtils copies each same-named readable and writable property from the
				// contract, overwriting the stored value.
				BeanUtils.copyProperties(configContract, config);
					
				// The device's gMode decides the gateway type; API version and firmware version
				// come from the same contract.
				sGateway.setType(AccessPoint.AccessPointType.parseInt(configContract.getGMode()));
				sGateway.setApiVersion(configContract.getApiCompatibility());
				sGateway.setFirmwareVersion(configContract.getVerDaemon());
				sGateway.setConfig(config);
			}
				
			// the configured minimum firmware version, if set, replaces the lower limit of the type's version range
			String[] sGatewayVersionRange = sGateway.getType().getVersionRange();
			// The range array is then passed to VersionUtils.isBetween with its inclusive range.
			sGatewayVersionRange[0] = firmwareMinVersion.isEmpty() ? sGatewayVersionRange[0] : firmwareMinVersion;
				
			// An UNKNOWN type, or a version outside the range while validation is enabled, is only
			// logged; the init flag is left as it was and the gateway is saved unchanged.
			if(sGateway.getType() == AccessPoint.AccessPointType.UNKNOWN || (enableFirmwareValidation
			                                                           && !VersionUtils.isBetween(VersionUtils.Range.INCLUSIVE, sGateway.getFirmwareVersion(), sGatewayVersionRange)))
			{
				log.warn("Unsupported AccessPoint: version={}, AccessPoint={}", sGateway.getFirmwareVersion(), sGateway);
					
				// Logs the supported version range of every type whose gMode is greater than
				// SIMPLEX's gMode, as guidance in the warning.
				Arrays.stream(AccessPoint.AccessPointType.values())
				      .filter(sGatewayType -> AccessPoint.AccessPointType.SIMPLEX.getGMode() < sGatewayType.getGMode())
				      .forEach(sGatewayType -> log.warn("{}: v{}-v{}", sGatewayType, sGatewayType.getVersionRange()[0], sGatewayType.getVersionRange()[1]));
			}
			else
			{
				// Posted with unregister false, so the full station settings are sent.
				ResultContract resultContract = postDefaultConfiguration(sGateway, false);
				// A failed post with RabbitMQ disabled leaves init untouched; with RabbitMQ
				// enabled the steps below run even when the post failed.
				if(!resultContract.isResult() && !rabbitMqProperties.isEnabled())
				{
					// configuration unsuccessful and RabbitMQ disabled: leave the AccessPoint uninitialized
				}
				else
				{
					// Types whose names start with N_SYSTEM skip the queue registration below.
					if(!sGateway.getType().toString().startsWith("N_SYSTEM"))
					{
						// initialize TransmissionSequence for the non-reactive SLabels of this AccessPoint
						Collection<Id> contentIds = contentService.getIdByTypeInAndEndDeviceReactiveAndEndDeviceAccessPointId(Arrays.asList(Content.ContentType.IMAGE,
						                                                                                                                    Content.ContentType.SEGMENT,
						                                                                                                                    Content.ContentType.MULTI_SEGMENT),
						                                                                                                      false, sGateway.getId());
						// Only image, segment and multi-segment content of non-reactive labels on
						// this gateway is registered, and only when there is at least one.
						if(!contentIds.isEmpty())
						{
							generationContentMessageQueue.registerMessages(contentIds.stream()
							                                                         .map(Id::getId)
							                                                         .collect(Collectors.toSet()),
							                                               sGateway.getId());
							
							log.info("Initialize TransmissionSequence for non-reactive EndDevices: AccessPoint={}, InitializedContentCount={}", sGateway, contentIds.size());
						}
					}

					// AccessPoint is rebooting to apply the configuration: mark it DISCONNECTED and stop here
					if(resultContract.getResultCode() == SGateway.ResultCode.REBOOTING)
					{
						// Returning false here skips setting init, so the gateway is initialized
						// on a later run after the reboot.
						sGateway.setState(AccessPoint.AccessPointState.DISCONNECTED);
						save(sGateway);
							
						log.warn("Configuration not set (REBOOT in process): AccessPoint={}, ConfigContract={}", sGateway, configContract);
						return false;
					}
						
					// post short addresses of SLabels if API version is 0
					if(sGateway.getApiVersion() == 0)
					{
						// A failed short-address post returns false without saving the gateway.
						ResultContract shortAddressResultContract = postShortAddress(sGateway);
						if(!shortAddressResultContract.isResult())
						{
							log.warn("Configuration not set: AccessPoint={}, ConfigContract={}", sGateway, configContract);
							return false;
						}
						
						log.info("Post ShortAddress: AccessPoint={}, ResultCode={}", sGateway, shortAddressResultContract.getResultCode());
					}
					// Reached only after the configuration was applied and, for API version 0, the
					// short addresses were accepted.
					sGateway.setInit(true);
					log.info("Configuration set successful: AccessPoint={}, ConfigContract={}", sGateway, configContract);
				}
			}
		}
		
		// Saves every change made above, including the config and type copied from the contract,
		// and reports the persisted init flag.
		return save(sGateway).isInit();
	}
	
	/**
	 * Extends the base registration: a gateway left in state UNREGISTERED is then configured for
	 * this server and rebooted. Returns null when the device cannot be read or refuses the
	 * configuration.
	 */
	@Override
	public SGateway register(SGateway sGateway)
	{
		sGateway = super.register(sGateway);

		// if successfully registered, set config data
		if(sGateway.getState() == AccessPoint.AccessPointState.UNREGISTERED)
		{
			// With RabbitMQ enabled, the gateway gets its own queue and is configured and rebooted
			// without first reading its configuration.
			if(rabbitMqProperties.isEnabled())
			{
				// Names follow station and gateway codes, e.g. station "S1" and gateway "ABC" give
				// queue "ABC", exchange "S1" and routing key "S1.ABC".
				String queueName = sGateway.getCode();
				String exchangeName = sGateway.getStation().getCode();
				String routingKey = exchangeName + "." + sGateway.getCode();
					
				// A classic queue type setting or a priority gateway gets a durable queue with max
				// priority 1; otherwise a durable quorum queue is declared.
				Queue queue = (rabbitMqProperties.getQueue().getType().equalsIgnoreCase("classic") || sGateway.isPriorityQueue())
				              ? QueueBuilder.durable(queueName).maxPriority(1).build()
				              : QueueBuilder.durable(queueName).quorum().build();
				amqpAdmin.declareQueue(queue);
				amqpAdmin.declareBinding(new Binding(queueName, Binding.DestinationType.QUEUE, exchangeName, routingKey, null));
					
				log.info("Queue declared: Queue=[name={}] bound to Exchange=[name={}] with RoutingKey={}", queueName, exchangeName, routingKey);
					
				// configure and reboot
				sGateway.setMaxLaunch(Optional.ofNullable(accessPointMaxLaunch).orElse(Integer.MAX_VALUE));
				// The result of this post is not checked in this branch; reboot follows
				// regardless.
				postDefaultConfiguration(sGateway, false);
				// reboot marks the gateway DISCONNECTED, sets launched to 0 and saves it before
				// sending the command.
				reboot(sGateway);
				
				// Bumps the station's access point update time, which
				// processAccessPointStatusContract compares against each gateway's peer update
				// time.
				stationService.adjustLatestAccessPointsUpdateTime(sGateway.getStation().getId());
				log.info("AccessPoint registered: {}", save(sGateway));
			}
			else
			{
				try
				{
					// A failed read surfaces here as a RestClientException or as a
					// NullPointerException, for example when the contract or its MAC is missing;
					// both make registration return null.
					AccessPointConfigContract configContract = objectMapper.readValue(getConfiguration(sGateway), AccessPointConfigContract.class);
					
					// check for an AccessPoint already registered with the same mac address
					String code = configContract.getMac().toUpperCase();
					// The upper-cased MAC becomes the gateway code; an existing gateway with that
					// code raises EntityExistsException, which the catch below does not handle.
					AccessPoint foundAccessPoint = getByCode(code);
					if(foundAccessPoint != null)
						throw new EntityExistsException("AccessPoint already registered: " + foundAccessPoint);
					
					sGateway.setCode(code);
					sGateway.setType(AccessPoint.AccessPointType.parseInt(configContract.getGMode()));
					// A device max launch of 0 keeps the value already set on the gateway.
					sGateway.setMaxLaunch((configContract.getMaxLaunch() == 0) ? sGateway.getMaxLaunch() : configContract.getMaxLaunch());
					sGateway.setApiVersion(configContract.getApiCompatibility());
				} catch(RestClientException | NullPointerException e)
				{
					log.error("AccessPoint registraion failed: AccessPoint={}. Please check the connection", sGateway);
					return null;
				}
				
				// A rejected default configuration makes the method return null, so nothing
				// further is saved in this branch.
				ResultContract resultContract = postDefaultConfiguration(sGateway, false);
				if(!resultContract.isResult())
				{
					log.warn("AccessPoint registraion failed: AccessPoint={}. Please register again", sGateway);
					sGateway = null;
				}
				else
				{
					// if the AccessPoint is already rebooting, only change the state to DISCONNECTED
					if(resultContract.getResultCode() == SGateway.ResultCode.REBOOTING)
						sGateway.setState(AccessPoint.AccessPointState.DISCONNECTED);
					else
						reboot(sGateway);
					
					// Reached only after a successful post; the gateway is saved here or, via
					// reboot, earlier as well.
					stationService.adjustLatestAccessPointsUpdateTime(sGateway.getStation().getId());
					log.info("AccessPoint registered: {}", save(sGateway));
				}
			}
		}
		
		return sGateway;
	}
	
	/**
	 * Posts an unregister configuration to a connected gateway, marks it UNREGISTERED, then, once
	 * its linker jobs have stopped, detaches its labels and deletes it. Throws
	 * EntityNotFoundException for an unknown id.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void unregister(long id)
	{
		AccessPointState accessPointState = getById(id, AccessPointState.class);
		if(accessPointState == null)
			throw new EntityNotFoundException("Unregistration unsuccessful: Unavailable AccessPoint=[id=" + id + "]");
		
		// A DISCONNECTED gateway gets no configuration post; for the others a failed post is only
		// logged.
		if(accessPointState.getState() != AccessPoint.AccessPointState.DISCONNECTED)
		{
			// Goes through the proxy so the post runs in a new transaction with the gateway
			// reloaded by id, and unregister true sends loopback addresses and zeroed codes.
			if(!service.postDefaultConfiguration(id, true).isResult())
				log.warn("Configuration for unregistering AccessPoint=[id={}] was unsuccessful. However, proceeding with the unregistration.", id);
		}
			
		// Read before removal so its id, code, station and address stay available for logging,
		// station update and queue deletion after the row is gone.
		UnregisterAccessPoint unregisterAccessPoint = getById(id, UnregisterAccessPoint.class);
		log.info("AccessPoint unregistration in process: [id={}, macAddress={}, ipAddress={}, name={}]",
		         unregisterAccessPoint.getId(), unregisterAccessPoint.getMacAddress(), unregisterAccessPoint.getIpAddress(), unregisterAccessPoint.getName());
			
		// Set through the proxy in a new transaction, so the UNREGISTERED state is committed
		// before jobs are stopped.
		service.setStateById(id, AccessPoint.AccessPointState.UNREGISTERED);
		
		// Cleanup runs only after both chains report their jobs stopped, and join blocks the
		// caller until it finishes; a failure in any step is rethrown by join wrapped in a
		// CompletionException.
		CompletableFuture.allOf(
			// stop jobs for outbound and inbound chains
			outboundLinkerJobMessageEndPointChain.stopRunningJobExecutions(id),
			inboundLinkerJobMessageEndPointChain.stopRunningJobExecutions(id)
		        ).thenRun(() -> {
			        // detach all SLabels and remove their ids from message queue under AccessPoint specified by 'id' parameter
			        sLabelService.setAccessPointByAccessPointId(id, null);
			        // Removes queued content entries for this gateway so they are not transmitted
			        // after the labels are detached.
			        generationContentMessageQueue.removeMessagesByAccessPointId(id);
				        
					stationService.adjustLatestAccessPointsUpdateTime(unregisterAccessPoint.getStationId());
					// Removes this gateway's pending ACS request before the gateway row itself is
					// removed.
					removeAcsRequest(id);
					remove(id);
				        
					log.info("AccessPoint unregistered: [id={}, macAddress={}, ipAddress={}, name={}]",
					         unregisterAccessPoint.getId(), unregisterAccessPoint.getMacAddress(), unregisterAccessPoint.getIpAddress(), unregisterAccessPoint.getName());
				        
			        if(rabbitMqProperties.isEnabled())
			        {
				        // The queue name is the gateway code, matching the queue declared in
				        // register.
				        amqpAdmin.deleteQueue(unregisterAccessPoint.getCode());
				        log.info("Queue deleted: [name={}]", unregisterAccessPoint.getCode());
			        }
		        }).join();
	}
	
	/**
	 * Moves this gateway's ACS request to active when the station's request list allows it and
	 * posts the activation; otherwise it reports REQUESTING. Retried by retryInterceptor on
	 * failure.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public Station.AcsState activateAcsRequest(long id)
	{
		// The station is loaded through getForUpdateById from the gateway's station id.
		Station station = stationService.getForUpdateById(getById(id, StationId.class).getStationId());
		// Only when activateRequest accepts this id is the device contacted; the returned state
		// tells the caller which happened.
		if(station.getAcsRequestList().activateRequest(id))
		{
			log.info("Activating AcsRequest: AccessPointId={}", id);
			postAcsActivation(id);
			return Station.AcsState.ACTIVATED;
		}
		return Station.AcsState.REQUESTING;
	}
	
	/**
	 * Sends the admin key and a 96-bit map of the channels used by the station's gateways.
	 */
	@Override
	public ResultContract postAcsActivation(long id)
	{
		SGateway sGateway = service.getById(id);
		
		AcsContract contract = new AcsContract();
		contract.setKey(sGateway.getAdminKey());
		
		// 96 bits give 12 bytes, i.e. a 24-character hex channel list.
		int bitNum = 96;
		BitSet chListBitSet = new BitSet(bitNum);
		
		// Channel numbers start at 1: chData n sets bit n-1, and chData 0 or less is skipped. Bits
		// at 96 or above are set but never written by bitSetToHexString.
		getConfigByStationIdAndConfigIsNotNull(sGateway.getStation().getId()).stream()
		                                                                     .map(Config::getConfig)
		                                                                     .map(SGatewayConfig::getChData)
		                                                                     .filter(chData -> 0 < chData)
		                                                                     .forEach(chData -> chListBitSet.set(chData - 1));
		
		// build channel list to AcsContract
		contract.setChannelList(bitSetToHexString(chListBitSet, bitNum));
		
		log.info("Post ACS activation: AccessPoint={}, contractString={}", sGateway, objectMapper.writeValueAsString(contract));
		// The reply body is parsed as a ResultContract; a null parse result becomes an empty
		// ResultContract, the same pattern every post in this class uses.
		ResponseEntity<String> responseEntity = linkClient.postForEntity(sGateway, SGateway.RequestInfo.AccessPoint.ACTIVATE_ACS, contract, String.class);
		
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Groups the MAC contracts by the category of each label's device type and sends one attach
	 * entry per category.
	 */
	@Override
	public ResultContract postAttachTag(LinkAccessPoint linkAccessPoint, Collection<MacContract> macContracts)
	{
		AttachTagContract requestContract = new AttachTagContract();
		requestContract.setKey(linkAccessPoint.getAdminKey());
			
		// Each MAC is looked up through sLabelService, so every MAC must belong to a known label.
		macContracts.stream()
		            .collect(Collectors.groupingBy(macContract -> sLabelService.getByMacAddress(macContract.getMacAddress(),
		                                                                                                EndDeviceType.class).getType().getCategory()))
		            .forEach((category, contracts) -> {
			            AttachTagContract.AttachContract attachContract = new AttachTagContract.AttachContract();
				            
			            // The same fixed gwMac value is sent for every category entry.
			            attachContract.setGwMac("FFFFFFFFFFFFFFFF");
			            attachContract.setTagCategory(category.getValue());
			            attachContract.setMacList(contracts);
				            
			            requestContract.getAttach().add(attachContract);
		            });
			
		log.info("Post attach tag: AccessPoint=[id={}], contractString={}", linkAccessPoint.getId(), objectMapper.writeValueAsString(requestContract));
		ResponseEntity<String> responseEntity = linkClient.postForEntity(linkAccessPoint, SGateway.RequestInfo.EndDevice.POST_ATTACHED, requestContract, String.class);
		
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Runs in a new transaction. POST_IPADDRESS sends only IP, subnet mask and default gateway
	 * from the stored config; any other request info sends every property copied from the stored
	 * config.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ResultContract postConfiguration(SGateway sGateway, SGateway.RequestInfo requestInfo)
	{
		AccessPointConfigPostContract configContract = new AccessPointConfigPostContract();
		configContract.setKey(sGateway.getAdminKey());
		configContract.setSiteCode(sGateway.getGroupId());
		
		if(requestInfo == SGateway.RequestInfo.AccessPoint.POST_IPADDRESS)
		{
			configContract.setIpAddress(sGateway.getConfig().getIp());
			configContract.setSubnetMask(sGateway.getConfig().getNetmask());
			configContract.setDefaultGateway(sGateway.getConfig().getIpDefGw());
		} else
		{
			// Requires a stored config; all same-named config properties are copied onto the
			// contract.
			BeanUtils.copyProperties(sGateway.getConfig(), configContract);
		}
				
		log.info("Post configuration: AccessPoint={}, contractString={}", sGateway, objectMapper.writeValueAsString(configContract));
		// The request info passed in decides which device endpoint receives the contract.
		ResponseEntity<String> responseEntity = linkClient.postForEntity(sGateway, requestInfo, configContract, String.class);
				
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Loads the gateway by id inside a new transaction; unregister reaches this overload through
	 * the proxy.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public ResultContract postDefaultConfiguration(long id, boolean unregister)
	{
		return postDefaultConfiguration(getById(id), unregister);
	}
	
	/**
	 * Builds the default configuration from the station, this server and the properties, then
	 * posts it. With unregister true, division, API version and whitelist are sent as 0 and the
	 * server and time server as loopback addresses.
	 */
	@Override
	public ResultContract postDefaultConfiguration(SGateway sGateway, boolean unregister)
	{
		Station station = sGateway.getStation();
		AccessPointDefaultConfigContract configContract = new AccessPointDefaultConfigContract();
		
		configContract.setKey(sGateway.getAdminKey());
		configContract.setStoreCode(station.getCode());
		configContract.setSiteCode(sGateway.getGroupId());
		configContract.setDivisionCode((!unregister) ? station.getDivisionCode() : 0);
		configContract.setApiVersion((!unregister) ? sGateway.getApiVersion() : 0);
		// The load-balancer IP wins over the server IP when present.
		configContract.setIpServer(!unregister ? (aimsCoreServer.getLbIpAddress() == null ? aimsCoreServer.getIpAddress() : aimsCoreServer.getLbIpAddress()) : "127.0.0.1");
		configContract.setIpTimeServer((unregister) ? "127.0.0.1" : station.getIpNtpServer());
		
		// URLs carry only ":port/..." and no host, e.g. core port "8080", path "core" and code
		// "ABC" give ":8080/core/AccessPoints/ABC". The port comes from the core port unless a
		// load-balancer IP is set, in which case the load-balancer port is used.
		String accessPointBaseUrl = ":" + (aimsCoreServer.getLbIpAddress() == null ? Integer.parseInt(coreUrlPort) : aimsCoreServer.getLbPort()) + "/" + coreUrlPath +
		                            "/AccessPoints/" + sGateway.getCode();
		// API version 1 gets the bare base URL; other versions get "/inbound" and "/picking"
		// suffixes.
		configContract.setIpServerUrl(accessPointBaseUrl + (sGateway.getApiVersion() == 1 ? "" : "/inbound"));
		configContract.setPickingUrl(accessPointBaseUrl + (sGateway.getApiVersion() == 1 ? "" : "/picking"));
		// A blank tapAndGoUrl sends an empty string; otherwise its first character is dropped when
		// the portal path is blank.
		configContract.setTapGoUrl(tapAndGoUrl.isBlank() ? "" : ":" + (aimsCoreServer.getLbIpAddress() == null ? portalUrlPort : aimsCoreServer.getLbPort()) + tapAndGoUrl.substring(portalUrlPath.isBlank() ? 1 : 0));
		configContract.setLbsUrl(station.isLbsEnabled() ? ":" + (aimsCoreServer.getLbIpAddress() == null ? lbsManagerUrlPort : aimsCoreServer.getLbPort()) + "/lbs" : "");
		configContract.setOtaManagerUrl(otaManagerUrl.isBlank() ? "" : ":" + (aimsCoreServer.getLbIpAddress() == null ? otaManagerUrlPort : aimsCoreServer.getLbPort()) + otaManagerUrl);
		// The firmware URL always carries a port, then firmwareUpgradeUrl, then "/gMode" unless
		// the type is UNKNOWN.
		configContract.setGatewayFwUrl(":" + (aimsCoreServer.getLbIpAddress() == null ? coreUrlPort : aimsCoreServer.getLbPort()) + firmwareUpgradeUrl + (sGateway.getType() == AccessPoint.AccessPointType.UNKNOWN ? "" : "/" + sGateway.getType().getGMode()));
		configContract.setInboundLinkerJobQueueRoutingKey(rabbitMqProperties.getQueue().getRoutingKey().getInboundLinkerJob());
		
		// The time zone is derived from the station's zone id with TimeZoneUtils.getGmt.
		configContract.setTimeZone(TimeZoneUtils.getGmt(station.getZoneId(), true));
		configContract.setEnableStatus7(1);
		
		// Only chData above 10 counts, with chData n setting bit n-11, so chData 11 gives "0001",
		// 15 gives "0010" and both give "0011". This map is least-significant-bit first, unlike
		// the ACS map.
		BitSet chListBitSet = new BitSet(16);
		getConfigByStationIdAndConfigIsNotNull(station.getId()).stream()
		                                                       .map(Config::getConfig)
		                                                       .map(SGatewayConfig::getChData)
		                                                       .filter(chData -> 10 < chData)
		                                                       .forEach(chData -> chListBitSet.set(chData - 11));
		
		// The first 64-bit word is written in hex and left-padded to four digits; an empty set
		// gives "0000".
		configContract.setChannelList(StringUtils.leftPad(Long.toHexString(chListBitSet.isEmpty() ? 0 : chListBitSet.toLongArray()[0]), 4, "0"));
		
		// serverSsl is 1 when the effective scheme (core without load balancer, lb with it) is
		// "https", else 0.
		configContract.setServerSsl(BooleanUtils.toInteger("https".equalsIgnoreCase(aimsCoreServer.getLbIpAddress() == null ? coreUrlScheme : lbUrlScheme)));
		// A valid IP address sends an empty host name; any other value of the gateway's address is
		// sent as the host name.
		configContract.setHostName(ValidatorUtils.isValidIP(sGateway.getIpAddress()) ? "" : sGateway.getIpAddress());
		
		configContract.setWhiteListEnabled((!unregister) ? BooleanUtils.toInteger(station.isWhiteListEnabled()) : 0);
		// Set on the entity from the station even when unregistering; it is persisted only when
		// the caller saves the gateway.
		sGateway.setWhiteListFetchType((station.isWhiteListEnabled()) ? Station.WhiteListFetchType.FULL : Station.WhiteListFetchType.NONE);
		
		// Copied last, so station config properties with matching names override values set above.
		BeanUtils.copyProperties(objectMapper.readValue(station.getStationConfig(), StationConfig.class), configContract);
		
		log.info("Post default configuration: AccessPoint={}, contractString={}", sGateway, objectMapper.writeValueAsString(configContract));
		ResponseEntity<String> responseEntity = linkClient.postForEntity(sGateway, SGateway.RequestInfo.AccessPoint.POST_CONFIG, configContract, String.class);
				
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Sends the gateway a map from peer code to IP address for the station, skipping peers with
	 * the same IP as the target, and stamps it with the current epoch second.
	 */
	@Override
	public ResultContract postPeers(long id, long stationId)
	{
		LinkAccessPoint linkAccessPoint = service.getById(id, LinkAccessPoint.class);
		
		AccessPointPeersContract contract = new AccessPointPeersContract();
		contract.setKey(linkAccessPoint.getAdminKey());
		// This timestamp is what the gateway later reports as peersUpdateTime, which
		// processAccessPointStatusContract compares with the station's update time.
		contract.setUpdateTime(OffsetDateTime.now().toEpochSecond());
		
		// Collectors.toMap throws IllegalStateException when two peers share a code.
		contract.setPeers(repository.findPeerAccessPointByStationId(stationId)
		                            .filter(peerAccessPoint -> !peerAccessPoint.getIpAddress().equals(linkAccessPoint.getIpAddress()))
		                            .collect(Collectors.toMap(PeerAccessPoint::getCode, PeerAccessPoint::getIpAddress)));
			
		ResponseEntity<String> responseEntity = linkClient.postForEntity(linkAccessPoint, SGateway.RequestInfo.AccessPoint.POST_PEERS, contract, String.class);
		
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Sends only the admin key to the short-address endpoint; initialize calls it for API version
	 * 0 gateways.
	 */
	@Override
	public ResultContract postShortAddress(SGateway sGateway)
	{
		ShortAddressesContract contract = new ShortAddressesContract();
		contract.setKey(sGateway.getAdminKey());
		
		ResponseEntity<String> responseEntity = linkClient.postForEntity(sGateway, SGateway.RequestInfo.EndDevice.POST_SHORT_ADDRESS, contract, String.class);
		
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Chooses the endpoint from the message type: ASSIGN goes to MULTI_UPDATE, UNASSIGN to
	 * UNASSIGN and DELETE to DELETE.
	 */
	@Override
	public ResultContract transmitMessage(LinkAccessPoint linkAccessPoint, TransmissionContract contract)
	{
		SGateway.RequestInfo.EndDevice requestInfo = switch(contract.getMessageType())
		                                             {
			                                             case ASSIGN -> SGateway.RequestInfo.EndDevice.MULTI_UPDATE;
			                                             case UNASSIGN -> SGateway.RequestInfo.EndDevice.UNASSIGN;
			                                             case DELETE -> SGateway.RequestInfo.EndDevice.DELETE;
		                                             };
		
		log.debug("TransmitMessage: AccessPoint=[id={}], contractString={}", linkAccessPoint.getId(), objectMapper.writeValueAsString(contract));
		ResponseEntity<String> responseEntity = linkClient.postForEntity(linkAccessPoint, requestInfo, contract, String.class);
		
		// Only 2xx replies are logged, but the body is parsed for every status.
		if(responseEntity.getStatusCode().is2xxSuccessful())
			log.info("MessageType={}, AccessPoint=[id={}, ipAddress={}], TransmissionSequence={}, ResponseString={}", contract.getMessageType(), linkAccessPoint.getId(), linkAccessPoint.getIpAddress(),
			         contract.getTxSeq(), responseEntity.getBody());
		
		return Optional.ofNullable(objectMapper.readValue(responseEntity.getBody(), ResultContract.class)).orElseGet(ResultContract::new);
	}
	
	/**
	 * Builds an inbound job message for the gateway whose code equals the reported gateway MAC and
	 * whose state is not UNREGISTERED; returns null when there is none. Retried by
	 * retryInterceptor.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public InboundLinkerJobMessage convertToJobMessage(AccessPointStatusInboundContract contract)
	{
		return Optional.ofNullable(getPreLaunchAccessPointByCodeAndStateNot(contract.getGwMac(), AccessPoint.AccessPointState.UNREGISTERED))
		               .map(preLaunchAccessPoint -> {
			               InboundLinkerJobMessage jobMessage = new InboundLinkerJobMessage();
			               
			               jobMessage.setStationId(preLaunchAccessPoint.getStationId());
			               jobMessage.setAccessPointId(preLaunchAccessPoint.getId());
			               
			               jobMessage.setGwStatus(contract.getGwStatus());
			               jobMessage.setGwConfig(contract.getGwConfig());
			               
			               // Each tag status is converted and kept only if
			               // sLabelService.filterSLabelStatus accepts it for this gateway.
			               jobMessage.setSLabelStatuses(contract.getTagStatus().stream()
			                                                    .map(AccessPointStatusInboundContract.EndDeviceStatusContract::getSLabelStatus)
			                                                    .filter(status -> sLabelService.filterSLabelStatus(status, preLaunchAccessPoint))
			                                                    .toList());
			
			               return jobMessage;
		               })
		               .orElse(null);
	}
	
	/**
	 * Fetches the device's configuration as raw JSON, sending the admin key as a serialized
	 * request parameter.
	 */
	@Override
	public String getConfiguration(SGateway sGateway)
	{
		OutboundContract requestContract = new OutboundContract();
		requestContract.setKey(sGateway.getAdminKey());
		
		String configString = null;
		try
		{
			configString = linkClient.getForObject(sGateway, SGateway.RequestInfo.AccessPoint.GET_CONFIG, String.class, objectMapper.writeValueAsString(requestContract));
		} catch(RestClientException e)
		{
			// Client errors are logged and turn into a null result, so callers must handle a
			// missing configuration.
			log.error("{}: {}", e.getClass().getSimpleName(), e.getMessage());
		}
		
		return configString;
	}
	
	/**
	 * Reads the embedded status; processAccessPointStatusContract treats null as no status stored
	 * yet.
	 */
	@Override
	public SGatewayStatus getStatusById(long id)
	{
		return repository.findStatusById(id);
	}
	
	@Override
	public Collection<String> getActivationsAttributeByIdAndActivationsMacAddress(long id, String macAddress)
	{
		return repository.findActivationsAttributeByIdAndActivationsMacAddress(id, macAddress);
	}
	
	/**
	 * Builds the MAC contract for a label activation, or returns null after deleting the
	 * activation when the MAC has no non-handoff activation left. Retried by retryInterceptor.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public MacContract generateMacContract(SGatewayActivation activation)
	{
		String macAddress = activation.getMacAddress();
		
		// The latest update time among the MAC's non-handoff activations becomes the attached
		// date.
		OffsetDateTime attachedDate = getMaxActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff(macAddress, false);
		if(attachedDate == null)
		{
			// no non-handoff activation left for this mac address: discard the activation
			removeActivationsByActivationsMacAddressAndActivationsHandoffSequence(macAddress, activation.getHandoffSequence());
			return null;
		}
		
		// The type code decides whether the label is an N_SYSTEM device.
		boolean isNSystem = EndDeviceUtils.isNSystem(activation.getTypeCode());
		MacContract macContract = new MacContract();
		
		// Dashes are stripped; N_SYSTEM labels keep hex characters 8 to 15, e.g.
		// "00-11-22-33-44-55-66-77" gives "44556677", so their MAC needs at least 16 hex digits.
		macContract.setMac(isNSystem ? macAddress.replace("-", "").substring(8, 16) : macAddress.replace("-", ""));
		// Non-N_SYSTEM labels get tag class -1.
		macContract.setTagClass(isNSystem ? EndDevice.EndDeviceType.ClassType.N_SYSTEM.getValue() : -1);
		macContract.setShortAddr(activation.getShortAddress());
		macContract.setAttachedDate(attachedDate);
		
		return macContract;
	}
	
	/**
	 * Answers a gateway whitelist request and updates the fetch type that its next request will
	 * get.
	 */
	@Override
	public WhiteListResponse generateWhiteListResponse(WhiteListAccessPoint whiteListAccessPoint, Date updateTime)
	{
		WhiteListResponse response = new WhiteListResponse();
		
		// A station without a whitelist update time answers NOT_READY with no MACs and sets the
		// gateway to FULL.
		if(whiteListAccessPoint.getStationWhiteListUpdateTime() == null)
		{
			response.setFetchType(Station.WhiteListFetchType.NOT_READY);
			
			setWhiteListFetchTypeById(whiteListAccessPoint.getId(), Station.WhiteListFetchType.FULL);
		} else
		{
			// after responding, the AccessPoint's fetch type is set to ADD so that following requests get only additions
			response.setFetchType((updateTime == null) ? Station.WhiteListFetchType.FULL : whiteListAccessPoint.getWhiteListFetchType());
			// The station update time is sent as epoch milliseconds in text form.
			response.setUpdateTime(String.valueOf(whiteListAccessPoint.getStationWhiteListUpdateTime().toInstant().toEpochMilli()));
			// FULL sends every whitelisted MAC of the station; any other type sends only MACs
			// updated after the caller's updateTime.
			response.setMacs((response.getFetchType() == Station.WhiteListFetchType.FULL) ?
			                 stationService.getWhiteListMacsById(whiteListAccessPoint.getStationId()) :
			                 stationService.getWhiteListMacsByIdAndWhiteListUpdateTimeAfter(whiteListAccessPoint.getStationId(), updateTime));

			setWhiteListFetchTypeById(whiteListAccessPoint.getId(), Station.WhiteListFetchType.ADD);
		}
		
		return response;
	}
	
	/*#######################################################################
		#
		#		Command
		#
		#######################################################################*/
	@Override
	public void reboot(SGateway sGateway)
	{
		// State, launched count and save happen before the command is posted; the device reply is
		// not read.
		sGateway.setState(AccessPoint.AccessPointState.DISCONNECTED);
		sGateway.setLaunched(0);
		log.info("Rebooting AccessPoint={}", save(sGateway));
		
		OutboundContract requestContract = new OutboundContract();
		requestContract.setKey(sGateway.getAdminKey());
		
		linkClient.postForEntity(sGateway, SGateway.RequestInfo.AccessPoint.REBOOT, requestContract, String.class);
	}
	
	/*#######################################################################
		#
		#		Callback
		#
		#######################################################################*/
	@Override
	public void processActivation(long id, SLabelStatus sLabelStatus)
	{
		// Turns a reported label status into an activation of this gateway and stores it through
		// the proxy with a new transaction and retry.
		SGatewayActivation activation = new SGatewayActivation();
		
		activation.setMacAddress(sLabelStatus.getMacAddress());
		activation.setTypeCode(sLabelStatus.getTypeCode());
		activation.setShortAddress(sLabelStatus.getShortAddress());
		// Statuses whose name starts with ACTIVATION store the reported info; others keep the
		// greatest non-null stored attribute for this gateway and MAC in natural order, or null
		// when none exists.
		activation.setAttribute(sLabelStatus.getUpdateStatus().toString().startsWith("ACTIVATION") ? sLabelStatus.getInfo() :
		                        getActivationsAttributeByIdAndActivationsMacAddress(id, sLabelStatus.getMacAddress())
			                        .stream()
			                        .filter(Objects::nonNull)
			                        .max(Comparator.naturalOrder())
			                        .orElse(null));
		// Handoff is true only for an ENDDEVICE_TIMEOUT status on a label that is not in active
		// handoff.
		activation.setHandoff(!sLabelStatus.isActiveHandoff() && sLabelStatus.getUpdateStatus() == EndDevice.UpdateStatus.ENDDEVICE_TIMEOUT);
		activation.setUpdateTime(sLabelStatus.getUpdateTime());
		
		service.saveActivationById(id, activation);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processAccessPointConfigContract(long id, AccessPointConfigContract configContract)
	{
		// A fresh config is built, so properties missing from the contract are stored with their
		// default values rather than kept.
		SGatewayConfig config = new SGatewayConfig();
		BeanUtils.copyProperties(configContract, config);
		
		repository.updateConfigById(id, config);
	}
	
	/**
	 * Records a reported gateway status, derives its state, and re-posts peers when the gateway's
	 * peer map is older than the station's access point changes.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processAccessPointStatusContract(long id, long stationId, AccessPointStatusContract contract)
	{
		// A missing status starts from a new object so earlier fields like acs parse from
		// defaults.
		SGatewayStatus status = Optional.ofNullable(getStatusById(id)).orElseGet(SGatewayStatus::new);
		
		status.setNtp(contract.getNtp());
		status.setTml(contract.getTml());
		status.setReboot(contract.getReboot());
		// The ACS state is computed by the base class from the stored state and the reported one,
		// and stored as its int value.
		status.setAcs(super.processAutoChannelSelection(id, Station.AcsState.parseInt(status.getAcs()), contract.getAcs()).getValue());
		// A reported peersUpdateTime of 0 stores null; otherwise the epoch second is converted in
		// the system zone.
		status.setPeersUpdateTime((contract.getPeersUpdateTime() == 0) ? null : OffsetDateTime.ofInstant(Instant.ofEpochSecond(contract.getPeersUpdateTime()), ZoneId.systemDefault()));
		
		// CONNECTED requires both ntp and tml equal to 1, otherwise the state is NOT_READY.
		// Afterwards postPeers runs when activeHandoff is 1 and the reported peer time is older,
		// e.g. reported 100 against station 150 re-posts, 150 against 150 does not.
		repository.updateStateAndStatusById(id, (contract.getNtp() == 1 && contract.getTml() == 1) ? AccessPoint.AccessPointState.CONNECTED : AccessPoint.AccessPointState.NOT_READY, status);
		
		// Update SGateway's peer map if activeHandoff is enabled and peers have changed since its last update.
		if(repository.findConfigById(id).getActiveHandoff() == 1 && contract.getPeersUpdateTime() < stationService.getAccessPointsUpdateTimeById(stationId).toEpochSecond())
			postPeers(id, stationId);
	}
	
	/**
	 * Finds the gateway holding a non-handoff activation for the MAC, or null. When several
	 * gateways hold one, all but the last in the ordered list lose that activation and the last id
	 * is returned.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Id getIdByActivationsMacAddressAndActivationsHandoffFalse(String macAddress)
	{
		Id id = null;
		
		try
		{
			// A single-result query throws IncorrectResultSizeDataAccessException when more than
			// one row matches, which starts the cleanup below.
			id = repository.findIdByActivationsMacAddressAndActivationsHandoffFalse(macAddress);
		} catch(IncorrectResultSizeDataAccessException e)
		{
			// if there are more than one SGateways detected a SLabel with same activation mac address
			List<Id> ids = repository.findIdByActivationsMacAddressAndActivationsHandoffFalseOrderByActivationsUpdateTime(macAddress);
			
			for(int index = 0; index < ids.size(); index++)
			{
				// With gateways A, B, C listed, A's and B's non-handoff activations for the MAC
				// are deleted and C's id is returned.
				if(index == ids.size() - 1)
					id = ids.get(index); // return last of the list
				else
					repository.deleteActivationsByIdAndActivationsMacAddressAndActivationsHandoff(ids.get(index).getId(), macAddress, false);
			}
		}
		
		return id;
	}
	
	@Override
	public SGatewayActivation getActivationsByIdAndActivationsMacAddress(long id, String macAddress)
	{
		Collection<SGatewayActivation> activations = repository.findActivationsByIdAndActivationsMacAddress(id, macAddress);
		// An empty result gives a new, empty activation rather than null; with several matches the
		// first returned is used.
		return (activations.isEmpty()) ? new SGatewayActivation() : activations.iterator().next();
	}
	
	@Override
	public OffsetDateTime getMaxActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff(String macAddress, boolean handoff)
	{
		// Stored ISO-8601 offset strings are parsed and the latest is returned, or null when there
		// are none.
		return repository.findActivationsUpdateTimeByActivationsMacAddressAndActivationsHandoff(macAddress, handoff)
		                 .map(updateTime -> OffsetDateTime.parse(updateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME))
		                 .max(Comparator.naturalOrder())
		                 .orElse(null);
	}
	
	/**
	 * Gateways of the station that have a config; both channel maps are built from it.
	 */
	@Override
	public Collection<Config> getConfigByStationIdAndConfigIsNotNull(long stationId)
	{
		return repository.findConfigByStationIdAndConfigIsNotNull(stationId);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Collection<SGatewayActivation> loadHandoffActivations(long id, long handoffSequence, int loadLimit)
	{
		// Calls the named stored procedure with the gateway id, handoff sequence and load limit,
		// and returns its result rows as activations.
		StoredProcedureQuery query = entityManager.createNamedStoredProcedureQuery("SGateway.loadHandoffActivations");
		query.setParameter("sgateway_id", id);
		query.setParameter("handoff_sequence", handoffSequence);
		query.setParameter("load_limit", loadLimit);
		
		log.info("Load Handoff SGatewayActivations=[accessPointId={}, handoffSequence={}, loadLimit={}]", id, handoffSequence, loadLimit);
		return query.getResultList();
	}
	
	// converts the bit set to hex bytes, the lowest bit index of each byte being its MSB
	private String bitSetToHexString(BitSet bitSet, final int bitNum)
	{
		StringBuilder result = new StringBuilder();
		
		// Writes bitNum / 8 bytes, so trailing bits of a bitNum that is not a multiple of 8 are
		// ignored.
		for(int byteNum = 0; byteNum < bitNum / 8; byteNum++)
		{
			byte b = 0;
			// Masks 0x80 down to 0x01 map bit offsets 0 to 7 of the byte, so bit 0 is the byte's
			// high bit, e.g. bit 11 sets mask 0x10 of byte 1.
			for(int i = 0, mask = 0x80; 1 <= mask; i++, mask >>= 1)
			{
				if(bitSet.get(byteNum * 8 + i))
					b |= mask;
			}
			
			// A byte formatted with %02X prints as two unsigned hex digits, so 0x80 gives "80".
			result.append(String.format("%02X", b));
		}
		
		return result.toString();
	}
}
