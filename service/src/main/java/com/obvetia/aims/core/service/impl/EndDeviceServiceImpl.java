/*
 * Manages end devices as a Spring service: it sets a device's state from its contents, handles
 * timeouts and unassignment, and reads or changes devices through a repository, JPA specifications
 * and one native query. processTimeout first loads a small projection with
 * getTimeoutEndDeviceById. A device in UNASSIGNING is then removed or reset. Any other device has
 * its contents checked by the content service and may be marked TIMEOUT, with a version check
 * through setStateById. processState and unassign each run in a new transaction and are retried
 * through the "retryInterceptor" bean. Lookups that take an optional station code narrow by
 * station with specifications, and fall back to plain repository finders when no code is given.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AimsCoreEntity.State;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.EndDevice.EndDeviceState;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage.MessageType;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.service.AccessPointService;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.service.EndDeviceService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.repository.EndDeviceRepository;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.TimeoutEndDevice;
import com.obvetia.aims.core.service.repository.projection.WhiteListEndDevice;
import com.obvetia.aims.core.service.repository.specification.EndDeviceSpecification;

import jakarta.annotation.Resource;
import jakarta.persistence.Query;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("endDeviceService")
@Transactional
@Primary
public class EndDeviceServiceImpl<T extends EndDevice> extends AimsCoreServiceImpl<T> implements EndDeviceService<T> {

	private static final Logger log = LoggerFactory.getLogger(EndDeviceServiceImpl.class);

	@Resource(name = "endDeviceRepository")
	private EndDeviceRepository<T> repository;

	@Resource(name = "endDeviceSpecification")
	private EndDeviceSpecification<T> specification;

	@Autowired
	private StationService stationService;

	@Autowired
	private AccessPointService<? extends AccessPoint> accessPointService;

	@Autowired
	private ContentService<? extends Content> contentService;

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public void processState(T endDevice) {
		// Devices being unassigned keep their state. Any other device takes the content state with
		// the highest enum ordinal, mapped by name, so EndDeviceState needs a constant for every
		// content state name or valueOf throws. A device with no contents keeps its state. Only
		// the passed entity is changed here, and no save call is made.
		if (endDevice.getState() != EndDeviceState.UNASSIGNING) {
			this.contentService.getContentStateByEndDeviceId(endDevice.getId()).stream()
					.max(Comparator.comparing(Enum::ordinal)).ifPresent(
							contentState -> endDevice.setState(EndDevice.EndDeviceState.valueOf(contentState.toString())));
			log.info("Set EndDevice State: id={}, macAddress={}, code={}, state={}", endDevice.getId(),
					endDevice.getMacAddress(), endDevice.getCode(), endDevice.getState());
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void processTimeout(long id, Set<Long> contentIds, Date updateTime, Date timeoutTime) {
		TimeoutEndDevice timeoutEndDevice = getTimeoutEndDeviceById(id);
		// Because the query joins station, a device whose id or station row is missing ends up
		// here too, and nothing is done.
		if (timeoutEndDevice == null) {
			return;
		}
		switch (timeoutEndDevice.getState()) {
		case UNASSIGNING:
			// When the station's white list is on and the code is not on it, the row is deleted.
			// Otherwise it is reset to UNASSIGNED with a null status time and access point, a
			// DELETE message type, and its contents removed. In both cases the AP activations for
			// its MAC address are removed afterwards.
			if (timeoutEndDevice.isStationWhiteListEnabled() && !this.stationService
					.existsWhiteListByIdAndWhiteListCode(timeoutEndDevice.getStationId(), timeoutEndDevice.getCode())) {
				// 화이트 리스트가 활성화 되어있고 등록되지 않은 디바이스일 경우 제거
				remove(timeoutEndDevice.getId());
			} else {
				// 미할당
				setStateAndStatusUpdateTimeAndMessageTypeAndAccessPointById(timeoutEndDevice.getId(),
						EndDeviceState.UNASSIGNED, null, MessageType.DELETE, null);
				this.contentService.removeByEndDeviceId(timeoutEndDevice.getId());
			}
			// 엔드디바이스에 연결된 AP 데이터 삭제
			this.accessPointService.removeActivationsByActivationsMacAddress(timeoutEndDevice.getMacAddress());
			log.info("TIMEOUT(UNASSIGNING) EndDevice(id={}, macAddress={})", timeoutEndDevice.getId(),
					timeoutEndDevice.getMacAddress());
			break;
		default:
			// The content service returns a Boolean, and BooleanUtils turns null into false, so
			// only an explicit true marks the device TIMEOUT. Passing the version read earlier
			// makes that update depend on the row not having changed since.
			if (BooleanUtils
					.toBoolean(this.contentService.processTimeout(contentIds, updateTime, timeoutTime)) == true) {
				// 타임아웃
				setStateById(timeoutEndDevice.getId(), EndDeviceState.TIMEOUT, timeoutEndDevice.getVersion());
				log.info("TIMEOUT(PROCESSING) EndDevice(id={}, macAddress={})", timeoutEndDevice.getId(),
						timeoutEndDevice.getMacAddress());
			}
			break;
		}

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeByStationId(long stationId) {
		// Runs in its own transaction, so the delete commits apart from the caller;
		// removeByStationIdAndState below joins the caller's transaction instead.
		this.repository.deleteByStationId(stationId);
	}

	@Override
	public void removeByStationIdAndState(long stationId, EndDeviceState state) {
		this.repository.deleteByStationIdAndState(stationId, state);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Retryable(interceptor = "retryInterceptor")
	public void unassign(long id) {
		// Only a device whose message type is DELETE is handled; if none matches, nothing happens.
		// It uses the same white-list rule as processTimeout, but here the entity is loaded and
		// saved, and AP activations are not touched.
		Optional.ofNullable(this.repository.findByIdAndMessageType(id, MessageType.DELETE)).ifPresent(endDevice -> {
			if (endDevice.getStation().isWhiteListEnabled()
					&& !this.stationService.existsWhiteListByIdAndWhiteListCode(endDevice.getStation().getId(),
							endDevice.getCode())) {
				remove(endDevice);
			} else {
				this.contentService.removeByEndDeviceId(id);
				endDevice.setState(EndDeviceState.UNASSIGNED);
				save(endDevice);
			}
			log.info("UNASSIGNED EndDevice={}", endDevice);
		});
	}

	@Override
	public int setAccessPointById(long id, AccessPoint accessPoint) {
		return this.repository.updateAccessPointById(id, accessPoint);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public int setAccessPointByAccessPointId(long accessPointId, AccessPoint accessPoint) {
		return this.repository.updateAccessPointByAccessPointId(accessPointId, accessPoint);
	}

	@Override
	public int setStateById(long id, EndDeviceState state, long...version) {
		// Without a version the update is unconditional. With one, only the first vararg is used,
		// and the row count goes to the superclass versioned check along with a label. For
		// example, setStateById(5, TIMEOUT, 3) is labelled "...setStateById(5, TIMEOUT, 3)".
		if(version.length == 0) {			
			return this.repository.updateStateById(id, state);
		} else {
			return super.versioned(this.repository.updateStateById(id, state, version[0]), getClass().getSimpleName() + ".setStateById(" + id + ", " + state + ", " + version[0] + ")");
		}
	}

	@Override
	public int setStateAndStatusUpdateTimeAndMessageTypeAndAccessPointById(long id, EndDeviceState state,
			OffsetDateTime statusUpdateTime, MessageType messageType, AccessPoint accessPoint) {
		// One bulk update sets all four columns at once and returns the affected row count.
		return this.repository.updateStateAndStatusUpdateTimeAndMessageTypeAndAccessPointById(id, state,
				statusUpdateTime, messageType, accessPoint);
	}

	@Override
	public long removeByCodeAndState(String code, EndDeviceState state) {
		return this.repository.deleteByCodeAndState(code, state);
	}

	@Override
	public TimeoutEndDevice getTimeoutEndDeviceById(long id) {
		// Each result row is passed as returned to the TimeoutEndDevice constructor, so this
		// select list and that constructor must agree in column order.
		Query query = super.createNativeQuery(
				"SELECT e.id, e.code, e.mac_address, e.state, e.station_id, s.white_list_enabled, e.version "
						+ "FROM enddevice e INNER JOIN station s ON e.station_id=s.id WHERE e.id=?1")
				.setParameter(1, id);
		// Only the first row is used; no match gives null, which processTimeout checks for.
		return (TimeoutEndDevice) query.getResultStream().findFirst().map(TimeoutEndDevice::new).orElse(null);
	}

	@Override
	public StationWhiteListElement toStationWhiteListElement(WhiteListEndDevice whiteListEndDevice, Date updateTime) {
		StationWhiteListElement whiteListElement = new StationWhiteListElement();
		whiteListElement.setCode(whiteListEndDevice.getCode());
		// The MAC is formatted from both the address and the device type, and the add time and
		// update time get the same value.
		whiteListElement.setMac(EndDeviceUtils.getMacByMacAddressAndType(whiteListEndDevice.getMacAddress(),
				whiteListEndDevice.getType()));
		whiteListElement.setUpdateTime(updateTime);
		whiteListElement.setAddTime(updateTime);
		return whiteListElement;
	}

	@Override
	public T getByMacAddress(String macAddress) {
		return this.repository.findByMacAddress(macAddress);
	}

	@Override
	public <S> S getByMacAddress(String macAddress, Class<S> classType) {
		return this.repository.findByMacAddress(macAddress, classType);
	}

	@Override
	public T getByCodeAndAccessPointCode(Optional<String> optStationCode, String code, String accessPointCode) {
		// With a station code, the match is on code, the access point id looked up from its code,
		// and the station id. Without one, the repository finder matches code and access point
		// code across all stations.
		return optStationCode.isPresent()
				? this.repository
						.findOne(this.specification.codeEqualTo(code)
								.and(this.specification.accessPointIdEqualTo(
										this.accessPointService.getByCode(accessPointCode, Id.class).getId()))
								.and(this.specification.stationIdEqualTo(getStationId(optStationCode.get()))))
						.orElse(null)
				: this.repository.findByCodeAndAccessPointCode(code, accessPointCode);
	}

	@Override
	public T getByMacAddress(Optional<String> optStationCode, String macAddress) {
		// A station code restricts the MAC match to that station; without one, the match is on MAC
		// address alone.
		return optStationCode.isPresent() ? this.repository.findOne(this.specification.macAddressEqualTo(macAddress)
				.and(this.specification.stationIdEqualTo(getStationId(optStationCode.get())))).orElse(null)
				: this.repository.findByMacAddress(macAddress);
	}

	@Override
	public <S> Collection<S> getByStationIdAndStateNot(long stationId, EndDeviceState state, Class<S> classType) {
		return this.repository.findByStationIdAndStateNot(stationId, state, classType);
	}

	@Override
	public Page<T> getByAccessPointId(long accessPointId, Pageable pageable) {
		return this.repository.findByAccessPointId(accessPointId, pageable);
	}

	@Override
	public Page<T> getByAccessPointIdAndStateIn(long accessPointId, Collection<State> states, Pageable pageable) {
		return this.repository.findAll(this.specification.accessPointIdEqualTo(accessPointId)
				.and(this.specification.stateIn(states)), pageable);
	}

	@Override
	public Page<T> getByStateInAndStatusUpdateTimeBetween(Collection<State> states, Optional<Long> instantGe,
			Optional<Long> instantLe, Optional<List<Long>> stationIds, Pageable pageable) {
		// Epoch milliseconds become an OffsetDateTime in the JVM's default zone; for example, 0
		// becomes 1970-01-01T00:00 at that zone's offset. A missing bound stays empty and is
		// passed to statusUpdateTimeBetween as it is.
		Optional<OffsetDateTime> optGe = instantGe.map(
				ge -> OffsetDateTime.ofInstant(Instant.ofEpochMilli(ge), ZoneId.systemDefault()));
		Optional<OffsetDateTime> optLe = instantLe.map(
				le -> OffsetDateTime.ofInstant(Instant.ofEpochMilli(le), ZoneId.systemDefault()));
		// The station filter is added only when a station id list is given.
		return stationIds.isPresent()
				? this.repository.findAll(this.specification.stateIn(states)
						.and(this.specification.statusUpdateTimeBetween(optGe, optLe))
						.and(this.specification.stationIdIn(stationIds.get())), pageable)
				: this.repository.findAll(this.specification.stateIn(states)
						.and(this.specification.statusUpdateTimeBetween(optGe, optLe)), pageable);
	}

}
