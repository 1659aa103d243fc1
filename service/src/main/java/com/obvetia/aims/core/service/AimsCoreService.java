/*
 * Declares the generic entity operations that each specific service extends. These are lookups by
 * id or code, with optional station scoping, lock-for-update and projection variants, plus save,
 * remove, counting and paged queries filtered by station ids, group or state.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.AimsCoreEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AimsCoreService<T extends AimsCoreEntity> {

    void remove(long id);

    void remove(T entity);

    boolean existsById(long id);

    boolean existsByCode(String code);

    /**
     * The access point implementation passes the int result of its version-checked update queries
     * through this method. It then reads the returned int as a boolean, so any non-zero value
     * counts as success.
     */
    int versioned(int value, String... messages);

    long getCount();

    <S> S getById(long id, Class<S> type);

    <S> S getByCode(String code, Class<S> type);

    T getById(long id);

    T getById(Optional<String> optStationCode, long id);

    T getForUpdateById(long id);

    T getByCode(String code);

    T getByCode(Optional<String> optStationCode, String code);

    T save(T entity);

    Page<T> getAll(Optional<List<Long>> stationIds, Pageable pageable);

    Page<T> getByGroupId(Optional<String> optStationCode, String groupId, Pageable pageable);

    Page<T> getByGroupIdAndStateIn(Optional<String> optStationCode, String groupId, Collection<AimsCoreEntity.State> stateIn, Pageable pageable);

    Page<T> getByStateIn(Collection<AimsCoreEntity.State> stateIn, Optional<List<Long>> stationIds, Pageable pageable);

    <S> Stream<S> getAllBy(Class<S> type);

}
