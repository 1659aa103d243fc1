/*
 * Base repository for all core entities, combining CRUD, paging and specification queries with
 * lookups by id or code that can return a caller-chosen projection type.
 */
package com.obvetia.aims.core.service.repository;

import com.obvetia.aims.core.entity.AimsCoreEntity;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface AimsCoreRepository<T extends AimsCoreEntity> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {
	boolean existsByCode(String code);

	<S> S findById(long id, Class<S> type);

	/**
	 * Takes a PESSIMISTIC_WRITE lock, so the row stays locked against other writers until the
	 * surrounding transaction ends.
	 */
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	Optional<T> findForUpdateById(long id);

	<S> S findByCode(String code, Class<S> type);

	T findByCode(String code);

	<S> Stream<S> findAllBy(Class<S> type);
}
