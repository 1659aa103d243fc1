/*
 * Spring Data repository for access points, not exported over REST. Its modifying queries change
 * single columns by access-point id or by station id, and its derived finders return projections
 * or streams. The launched counter is changed by the two native updates, which only apply when the
 * given current launched value and version still match the row.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AccessPoint.AccessPointState;
import com.obvetia.aims.core.entity.Station.WhiteListFetchType;
import com.obvetia.aims.core.service.repository.projection.DisconnectedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.Launched;
import com.obvetia.aims.core.service.repository.projection.LaunchedAccessPoint;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)

public interface AccessPointRepository<T extends AccessPoint> extends AimsCoreRepository<T> {
	@Modifying
	@Query("UPDATE AccessPoint a SET a.init=?2 WHERE a.id=?1")
	int updateInitById(long id, boolean init);

	@Modifying
	@Query("UPDATE AccessPoint a SET a.init=?2 WHERE a.station.id=?1")
	int updateInitByStationId(long stationId, boolean init);

	@Modifying
	@Query("UPDATE AccessPoint a SET a.maxLaunch=?2 WHERE a.id=?1")
	int updateMaxLaunchById(long id, int maxLaunch);

	/**
	 * The SpEL expression binds the enum by its name, so the native column receives a string such
	 * as the constant's name.
	 */
	@Modifying
	@Query(value = "UPDATE accesspoint SET state=:#{#state.name()} WHERE id=:id", nativeQuery = true)
	int updateStateById(@Param("id") long id, @Param("state") AccessPointState state);

	@Modifying
	@Query("UPDATE AccessPoint a SET a.whiteListFetchType=?2 WHERE a.station.id=?1")
	int updateWhiteListFetchTypeByStationId(long stationId, WhiteListFetchType whiteListFetchType);

	@Modifying
	@Query("UPDATE AccessPoint a SET a.ipAddress=?2 WHERE a.id=?1")
	int updateIpAddressById(long id, String ipAddress);

	@Modifying
	@Query(value = "UPDATE accesspoint SET last_connection_date=?2 WHERE id=?1", nativeQuery = true)
	int updateLastConnectionDateById(long id, Date lastConnectionDate);

	@Modifying
	@Query("UPDATE AccessPoint a SET a.whiteListFetchType=?2 WHERE a.id=?1")
	int updateWhiteListFetchTypeById(long id, WhiteListFetchType whiteListFetchType);

	/**
	 * Increments launched by one, capped at max_launch, and only where launched and version still
	 * equal the passed values; otherwise 0 rows change. For example, launched=2 with max_launch=3
	 * becomes 3, and launched=3 with max_launch=3 stays 3. The version column is compared but not
	 * incremented here.
	 */
	@Modifying
	@Query(value = "UPDATE accesspoint SET launched=(SELECT CASE WHEN max_launch < ?2 + 1 THEN max_launch ELSE ?2 + 1 END), launched_time=?3 WHERE id=?1 AND launched=?2 AND version=?4", nativeQuery = true)
	int updateLaunchedTrueById(long id, int launched, String launchedTime, long accessPointVersion);

	/**
	 * Decrements launched by one, floored at zero, under the same launched and version match; for
	 * example, 1 becomes 0 and 0 stays 0.
	 */
	@Modifying
	@Query(value = "UPDATE accesspoint SET launched=(SELECT CASE WHEN 0 < ?2 - 1 THEN ?2 - 1 ELSE 0 END) WHERE id=?1 AND launched=?2 AND version=?3", nativeQuery = true)
	int updateLaunchedFalseById(long id, int launched, long accessPointVersion);

	/**
	 * Deletes matching activation rows by MAC address directly in SQL, so no entity callbacks run.
	 */
	@Modifying
	@Query(value = "DELETE FROM sgateway_activation WHERE mac_address=?1", nativeQuery = true)
	void deleteActivationsByActivationsMacAddress(String macAddress);

	/**
	 * The constructor expression yields only the id and station id, skipping any access point in
	 * the excluded state.
	 */
	@Query("SELECT NEW com.obvetia.aims.core.service.repository.projection.PreLaunchAccessPoint(a.id, a.station.id) FROM AccessPoint a WHERE a.code=?1 AND a.state <> ?2")
	PreLaunchAccessPoint findPreLaunchAccessPointByCodeAndStateNot(String code, AccessPointState excludedState);

	Launched findLaunchedById(long id);

	LaunchedAccessPoint findLaunchedAccessPointById(long id);

	<S> S findByIpAddress(String ipAddress, Class<S> type);

	T findByIpAddressAndPortAndStationCode(String ipAddress, int port, String stationCode);

	Collection<Id> findIdByStationId(long stationId);

	Collection<LinkAccessPoint> findLinkAccessPointByStateIn(Iterable<AccessPointState> states);

	Collection<LinkAccessPoint> findLinkAccessPointByStationIdAndStateIn(long stationId, Iterable<AccessPointState> states);

	Page<T> findByStationId(long stationId, Pageable pageable);

	/**
	 * The returned streams hold an open database cursor; they must be consumed inside a
	 * transaction and closed.
	 */
	Stream<Id> findIdByMaxLaunchNot(int maxLaunch);

	Stream<DisconnectedAccessPoint> findDisconnectedAccessPointByStateInAndLastConnectionDateBefore(Iterable<AccessPointState> states, Date lastConnectionDate);
}
