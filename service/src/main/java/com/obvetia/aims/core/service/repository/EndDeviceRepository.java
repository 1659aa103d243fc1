/*
 * Spring Data repository for any EndDevice subtype, kept out of Spring Data REST. Its bulk update
 * and delete queries run straight against the database and return the number of affected rows,
 * without refreshing entities already loaded in the persistence context. Derived finders fetch
 * devices by MAC address, code, station or access point.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface EndDeviceRepository<T extends EndDevice> extends AimsCoreRepository<T> {

	/**
	 * Returns the number of rows changed: 1 on success, 0 when no device has the id.
	 */
	@Modifying
	@Query("UPDATE EndDevice endDevice SET endDevice.accessPoint=?2 WHERE endDevice.id=?1")
	int updateAccessPointById(long id, AccessPoint accessPoint);

	/**
	 * Moves every device attached to one access point over to the passed one, for example all
	 * devices on access point 3 to the given entity.
	 */
	@Modifying
	@Query("UPDATE EndDevice endDevice SET endDevice.accessPoint=?2 WHERE endDevice.accessPoint.id=?1")
	int updateAccessPointByAccessPointId(long accessPointId, AccessPoint accessPoint);

	/**
	 * Native SQL, so SpEL binds the enum's name string; the version is neither checked nor
	 * incremented.
	 */
	@Modifying
	@Query(value = "UPDATE enddevice SET state=:#{#state.name()} WHERE id=:id", nativeQuery = true)
	int updateStateById(@Param("id") long id, @Param("state") EndDevice.EndDeviceState state);

	/**
	 * Compare-and-set: updates the state and increments the version only while the stored version
	 * still equals the caller's, so 0 means the version changed or the id is gone.
	 */
	@Modifying
	@Query(value = "UPDATE enddevice SET state=:#{#state.name()}, version=version+1 WHERE id=:id AND version=:version", nativeQuery = true)
	int updateStateById(@Param("id") long id, @Param("state") EndDevice.EndDeviceState state, @Param("version") long version);

	@Modifying
	@Query("UPDATE EndDevice endDevice SET endDevice.state=?2, endDevice"
			+ ".statusUpdateTime=?3, endDevice.messageType=?4, endDevice.accessPoint=?5 WHERE endDevice.id=?1")
	int updateStateAndStatusUpdateTimeAndMessageTypeAndAccessPointById(long id, EndDevice.EndDeviceState state,
			OffsetDateTime statusUpdateTime, AimsCoreMessage.MessageType messageType, AccessPoint accessPoint);

	@Modifying
	@Query("DELETE FROM EndDevice endDevice WHERE endDevice.code=?1 AND endDevice.state=?2")
	int deleteByCodeAndState(String code, EndDevice.EndDeviceState state);

	@Modifying
	@Query("DELETE FROM EndDevice endDevice WHERE endDevice.station.id=?1")
	int deleteByStationId(long stationId);

	@Modifying
	@Query("DELETE FROM EndDevice endDevice WHERE endDevice.station.id=?1 AND endDevice.state=?2")
	int deleteByStationIdAndState(long stationId, EndDevice.EndDeviceState state);

	T findByIdAndMessageType(long id, AimsCoreMessage.MessageType messageType);

	<S> S findByMacAddress(String macAddress, Class<S> type);

	T findByCodeAndAccessPointCode(String code, String accessPointCode);

	T findByMacAddress(String macAddress);

	<S> Collection<S> findByStationIdAndStateNot(long stationId, EndDevice.EndDeviceState state, Class<S> type);

	Page<T> findByAccessPointId(long accessPointId, Pageable pageable);

}
