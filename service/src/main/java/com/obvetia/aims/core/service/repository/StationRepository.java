/*
 * Repository for stations and their white list table, with every method running in a transaction.
 * White list rows are read and written through native SQL on station_white_list, while station
 * fields go through JPQL or derived queries.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.service.repository.projection.AccessPointsUpdateTime;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.transaction.annotation.Transactional;

@RepositoryRestResource(exported = false)
@Transactional
public interface StationRepository extends AimsCoreRepository<Station> {

	/**
	 * The values are positional, so their order must match the table's column order.
	 */
	@Modifying
	@Query(value = "INSERT INTO station_white_list VALUES (?1, ?2, ?3, ?4, ?5)", nativeQuery = true)
	void insertWhiteListById(long id, String code, String name, Date creationTime, Date updateTime);

	/**
	 * The CASE yields the string TRUE or FALSE, which is converted to the boolean result.
	 */
	@Query(value = "SELECT CASE WHEN EXISTS(SELECT * FROM station_white_list WHERE station_id=?1 AND code=?2) THEN 'TRUE' ELSE 'FALSE' END", nativeQuery = true)
	boolean existsWhiteListByIdAndWhiteListCode(long id, String code);

	@Modifying
	@Query(value = "DELETE FROM station_white_list WHERE station_id=?1 AND code=?2", nativeQuery = true)
	int deleteWhiteListByIdAndWhiteListCode(long id, String code);

	/**
	 * Only moves the time forward: an older or equal time, or a stored null, leaves the row
	 * unchanged and returns 0.
	 */
	@Modifying
	@Query("UPDATE Station s SET s.accessPointsUpdateTime=?2 WHERE s.id=?1 AND s.accessPointsUpdateTime < ?2")
	int updateAccessPointsUpdateTimeByIdAndAccessPointsUpdateTimeBefore(long id, OffsetDateTime accessPointsUpdateTime);

	AccessPointsUpdateTime findAccessPointsUpdateTimeById(long id);

	Collection<String> findWhiteListMacsById(long id);

	Collection<String> findWhiteListMacsByIdAndWhiteListUpdateTimeAfter(long id, Date whiteListUpdateTime);

	Collection<StationWhiteListElement> findWhiteListByIdAndWhiteListCode(long id, String code);

}
