/*
 * Manages stations: it registers and unregisters them, updates their fields, and maintains each
 * station's white list of end-device codes and MACs. When RabbitMQ is enabled, a topic exchange
 * named after the station code is declared on register and deleted on unregister. update loads the
 * stored station, merges the incoming one into it and runs processWhiteList, which replaces, adds
 * to or deletes from the list, builds it from the station's end devices when it is first enabled,
 * or switches it off. Calls to addWhiteList and deleteWhiteList go through the injected service
 * bean instead of this, so the Spring proxy gives each entry its own REQUIRES_NEW transaction.
 * When the list changes, the station's access points are told through accessPointService to
 * refetch the full list or to reinitialise.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.EndDevice.EndDeviceState;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.Station.WhiteListFetchType;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.property.RabbitMqProperties;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.repository.StationRepository;
import com.obvetia.aims.core.service.repository.projection.WhiteListEndDevice;
import com.obvetia.aims.core.service.repository.specification.StationSpecification;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("stationService")
@Transactional
public class StationServiceImpl extends AimsCoreServiceImpl<Station> implements StationService {
	private static final Logger log = LoggerFactory.getLogger(StationServiceImpl.class);

	@Autowired
	private StationRepository repository;
	@Autowired
	private StationService service;
	@Autowired
	private StationSpecification<Station> specification;
	@Autowired
	private AccessPointService<? extends AccessPoint> accessPointService;
	@Autowired
	private EndDeviceService<? extends EndDevice> endDeviceService;
	@Autowired(required = false)
	private Server aimsCoreServer;
	@Autowired(required = false)
	private AmqpAdmin amqpAdmin;
	@Autowired
	private RabbitMqProperties rabbitMqProperties;

	@Override
	public void unregister(long id) {
		// Teardown order: the station's end devices are removed, then its access points are
		// unregistered, then the exchange is deleted, and the station row goes last. An unknown id
		// only logs a warning and changes nothing.
		repository.findById(id).ifPresentOrElse(station -> {
			endDeviceService.removeByStationId(id);
			accessPointService.unregister(accessPointService.getIdByStationId(id));

			log.info("Station unregistered: {}", station);
			if (rabbitMqProperties.isEnabled()) {
				amqpAdmin.deleteExchange(station.getCode());
				log.info("Exchange deleted: [name={}]", station.getCode());
			}

			repository.deleteById(id);
		}, () -> log.warn("Station not found"));
	}

	@Override
	public void registerWhiteListById(long id, StationWhiteListElement whiteListElement) {
		// Inserts the element through a repository query instead of the entity's white-list map,
		// so the loaded Station is not modified.
		repository.insertWhiteListById(id, whiteListElement.getCode(), whiteListElement.getMac(), whiteListElement.getUpdateTime(),
				whiteListElement.getAddTime());
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Override
	public int adjustLatestAccessPointsUpdateTime(long id) {
		// Runs in its own transaction, so the update commits even if the caller later rolls back;
		// the result is the repository's affected-row count.
		return repository.updateAccessPointsUpdateTimeByIdAndAccessPointsUpdateTimeBefore(id, OffsetDateTime.now());
	}

	@Override
	public int removeWhiteListByIdAndWhiteListCode(long id, String whiteListCode) {
		return repository.deleteWhiteListByIdAndWhiteListCode(id, whiteListCode);
	}

	@Override
	public boolean existsWhiteListByIdAndWhiteListCode(long id, String code) {
		return repository.existsWhiteListByIdAndWhiteListCode(id, code);
	}

	@Override
	public OffsetDateTime getAccessPointsUpdateTimeById(long id) {
		return repository.findAccessPointsUpdateTimeById(id).getAccessPointsUpdateTime();
	}

	@Override
	public Station register(Station newStation) {
		String stationCode = newStation.getCode();
		// Fails with IllegalArgumentException before any lookup when the code is missing.
		Assert.notNull(stationCode, "Station code must not be null.");

		Station station = repository.findByCode(stationCode);
		// An existing station with the same code is returned unchanged; newStation is discarded
		// and no exchange is declared.
		if (station != null) {
			log.warn("Station already exists: {}", station);
		} else {
			// Falls back to this server's own IP address as the station's NTP server.
			if (newStation.getIpNtpServer() == null) newStation.setIpNtpServer(aimsCoreServer.getIpAddress());
			station = repository.save(newStation);

			log.info("Station registered: {}", station);
			if (rabbitMqProperties.isEnabled()) {
				// The exchange name is the station code, which is the same name unregister
				// deletes.
				amqpAdmin.declareExchange(new TopicExchange(station.getCode()));
				log.info("Exchange declared: [name={}, type=TOPIC]", station.getCode());
			}
		}

		return station;
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	@Override
	public Station update(Station updateStation) {
		// Runs in a fresh transaction and is retried through the interceptor bean named
		// retryInterceptor. The stored station is merged first, and the white list is then
		// processed against the incoming object.
		Station station = getById(updateStation.getId());
		station.update(updateStation);

		processWhiteList(station, updateStation);
		// processWhiteList sets initAccessPoints when the white list is switched on or off; in
		// that case every access point of the station gets init=false.
		if (station.isInitAccessPoints())
			accessPointService.setInitByStationId(station.getId(), false);

		return save(station);
	}

	@Transactional
	@Override
	public Collection<String> getWhiteListMacsById(long id) {
		return repository.findWhiteListMacsById(id);
	}

	@Transactional
	@Override
	public Collection<String> getWhiteListMacsByIdAndWhiteListUpdateTimeAfter(long id, Date updateTime) {
		return repository.findWhiteListMacsByIdAndWhiteListUpdateTimeAfter(id, updateTime);
	}

	@Transactional
	@Override
	public Collection<StationWhiteListElement> getWhiteListByIdAndWhiteListCode(long id, String whiteListCode) {
		return repository.findWhiteListByIdAndWhiteListCode(id, whiteListCode);
	}

	@Override
	public Page<Station> getByCountryAndRegionAndCity(Optional<String> country, Optional<String> region, Optional<String> city, Pageable pageable) {
		if (country.isPresent()) {
			if (region.isPresent() && city.isPresent()) {
				return repository.findAll(specification.countryEqualTo(country.get()).and(specification.regionEqualTo(region.get())).and(specification.cityEqualTo(city.get())), pageable);
			} else if (region.isPresent()) {
				return repository.findAll(specification.countryEqualTo(country.get()).and(specification.regionEqualTo(region.get())), pageable);
			} else if (city.isPresent()) {
				return repository.findAll(specification.countryEqualTo(country.get()).and(specification.cityEqualTo(city.get())), pageable);
			} else {
				return repository.findAll(specification.countryEqualTo(country.get()), pageable);
			}
		} else if (region.isPresent()) {
			if (city.isPresent()) {
				return repository.findAll(specification.regionEqualTo(region.get()).and(specification.cityEqualTo(city.get())), pageable);
			} else {
				return repository.findAll(specification.regionEqualTo(region.get()), pageable);
			}
		} else if (city.isPresent()) {
			return repository.findAll(specification.cityEqualTo(city.get()), pageable);
		} else {
			throw new IllegalArgumentException("Requires at least one of the parameters to get location information");
		}
	}

	/**
	 * Compares the incoming enable flag with the stored one: both on applies the fetch type, only
	 * the incoming one on builds a new list, and only the stored one on disables it. When both are
	 * off, nothing happens.
	 */
	public void processWhiteList(final Station station, final Station updateStation) {
		if (updateStation.isWhiteListEnabled()) {
			if (station.isWhiteListEnabled()) {
				switch (updateStation.getWhiteListFetchType()) {
				case FULL -> {
					// FULL replaces the whole map and marks every access point of the station to
					// fetch the full list.
					station.setWhiteList(updateStation.getWhiteList());
					accessPointService.setWhiteListFetchTypeByStationId(station.getId(), WhiteListFetchType.FULL);
				}
				case ADD -> {
					// One timestamp is shared by every entry added in this batch.
					final Date addTime = new Date();
					updateStation.getWhiteList().entrySet().forEach(entry -> service.addWhiteList(entry, station, updateStation, addTime));
				}
				case DELETE -> {
					// An empty DELETE list means remove every entry and reset the list update time
					// to null.
					if (updateStation.getWhiteList().isEmpty()) {
						station.getWhiteList().clear();
						station.setWhiteListUpdateTime(null);
						log.info("Delete All WhiteList from Station={}", station);
					} else {
						updateStation.getWhiteList().entrySet().forEach(entry -> service.deleteWhiteList(entry, station, updateStation));
					}
				}}
			} else {
				// Build the white list from the station's assigned end devices
				final Date updateTime = new Date();
				station.setWhiteListEnabled(true);
				// The map is keyed by device code and built from every end device of the station
				// that is not UNASSIGNED; a duplicate code would make Collectors.toMap throw
				// IllegalStateException. All elements share the same updateTime.
				station.setWhiteList(endDeviceService.getByStationIdAndStateNot(station.getId(), EndDeviceState.UNASSIGNED, WhiteListEndDevice.class).stream()
						.collect(Collectors.toMap(WhiteListEndDevice::getCode, whiteListEndDevice -> endDeviceService.toStationWhiteListElement(whiteListEndDevice, updateTime))));
				station.setWhiteListUpdateTime(updateTime);
				// Flags the change so that update resets the access points' init state.
				station.setInitAccessPoints(true);
				// UNASSIGNED devices are removed only after the list has been built from the other
				// devices.
				endDeviceService.removeByStationIdAndState(station.getId(), EndDeviceState.UNASSIGNED);
				log.info("Enable WhiteList(count={}) for Station={}", station.getWhiteList().size(), station);
			}
		} else if (station.isWhiteListEnabled()) {
			// Only the flag changes; the stored entries and their update time are left in place.
			station.setWhiteListEnabled(false);
			station.setInitAccessPoints(true);
			log.info("Disable WhiteList for Station={}", station);
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Override
	public void addWhiteList(final Entry<String, StationWhiteListElement> entry, final Station station, final Station updateStation, final Date addTime) {
		// A code that is already listed is skipped, so repeated adds are ignored and leave the
		// station's update time as it is.
		if (!existsWhiteListByIdAndWhiteListCode(station.getId(), entry.getKey())) {
			final StationWhiteListElement whiteListElement = entry.getValue();
			whiteListElement.setAddTime(addTime);
			registerWhiteListById(station.getId(), whiteListElement);
			station.setWhiteListUpdateTime(updateStation.getWhiteListUpdateTime());
			log.info("Add WhiteList=(code={}, mac={}, updateTime={}, addTime={}) to Station={}",
					whiteListElement.getCode(), whiteListElement.getMac(), whiteListElement.getUpdateTime(), addTime, station);
		}
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Override
	public void deleteWhiteList(final Entry<String, StationWhiteListElement> entry, final Station station, final Station updateStation) {
		// BooleanUtils.toBoolean returns true for any non-zero count, so the follow-up steps run
		// only if at least one row was deleted. They remove the UNASSIGNED end device with that
		// code, force access points to a FULL fetch and copy the incoming update time.
		if (BooleanUtils.toBoolean(removeWhiteListByIdAndWhiteListCode(station.getId(), entry.getKey()))) {
			endDeviceService.removeByCodeAndState(entry.getKey(), EndDeviceState.UNASSIGNED);
			accessPointService.setWhiteListFetchTypeByStationId(station.getId(), WhiteListFetchType.FULL);
			station.setWhiteListUpdateTime(updateStation.getWhiteListUpdateTime());
			log.info("Delete WhiteList=(code={}, mac={}, updateTime={}) from Station={}",
					entry.getValue().getCode(), entry.getValue().getMac(), entry.getValue().getUpdateTime(), station);
		}
	}
}
