/*
 * Serves as the shared base for entity services, delegating reads, writes and deletes to a Spring
 * Data repository that is looked up at startup from the subclass's entity type. Lookups that take
 * an optional station code narrow the query by combining specification fragments with the
 * station's id. That id is resolved through the station service, and an unknown code fails the
 * lookup; without a station code the plain repository query is used. Public methods join the
 * caller's transaction by default, while several run in a new transaction of their own. Update
 * counts can be checked through versioned, and subclasses build native queries with
 * platform-specific row locks through createNativeQuery.
 */
package com.obvetia.aims.core.service.impl;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.service.AimsCoreService;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.service.repository.AimsCoreRepository;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.specification.AimsCoreSpecification;
import com.obvetia.aims.core.service.support.DatabasePlatform;

import jakarta.annotation.Resource;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ResolvableType;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.support.Repositories;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public abstract class AimsCoreServiceImpl<T extends AimsCoreEntity> implements AimsCoreService<T> {

    /**
     * Filled by setRepository rather than by field injection, because the repository to use
     * depends on the concrete subclass's entity type.
     */
    private AimsCoreRepository<T> repository;
    /**
     * Supplies the Specification fragments (id, code, station, group, state) that the query
     * methods combine with and().
     */
    @Resource(name = "aimsCoreSpecification")
    private AimsCoreSpecification<T> specification;
    /**
     * Used only to turn a station code into a station id in getStationId.
     */
    @Autowired
    private StationService stationService;
	/**
	 * Configured platform name; createNativeQuery maps it to a DatabasePlatform to pick the
	 * row-lock syntax.
	 */
	@Value("${database.platform}")
    private String dataSourcePlatform;

	/**
	 * Protected so subclasses share the persistence context that createNativeQuery uses.
	 */
	@PersistenceContext
	protected EntityManager entityManager;

    // The repository of the service's entity type; a generic service takes that of its type's bound
    @Autowired
    @SuppressWarnings("unchecked")
    void setRepository(ListableBeanFactory beanFactory) {
        // Resolves the first type argument as seen from this base class; for a subclass declared
        // with a type variable the variable's bound is used, so ContentServiceImpl<T extends
        // Content> yields Content.
        Class<?> entityClass = ResolvableType.forClass(getClass()).as(AimsCoreServiceImpl.class).getGeneric(0).resolve();
        // Finds the repository registered for that entity class; if none exists, orElseThrow
        // raises NoSuchElementException and the bean fails to initialise.
        repository = (AimsCoreRepository<T>) new Repositories(beanFactory).getRepositoryFor(entityClass).orElseThrow();
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the delete commits on its own and is not
     * undone if the caller later rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void remove(long id) {
        repository.deleteById(id);
    }

    /**
     * Unlike remove(long), this joins the caller's transaction.
     */
    @Override
    public void remove(T entity) {
        repository.delete(entity);
    }

    /**
     * Runs in its own transaction, separate from any caller's, as do existsByCode and
     * getByCode(String, Class).
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean existsById(long id) {
        return repository.existsById(id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean existsByCode(String code) {
        return repository.existsByCode(code);
    }

    @Override
    public int versioned(int result, String... message) {
        // Zero rows updated is treated as a lost optimistic-lock race and becomes
        // OptimisticLockingFailureException carrying the first message, if any; any other count,
        // such as 1, is returned unchanged.
        if (result == 0) throw new OptimisticLockingFailureException(message.length != 0 ? message[0] : "");
        return result;
    }

    @Override
    public long getCount() {
        return repository.count();
    }

    @Override
    public <S> S getById(long id, Class<S> classType) {
        // classType selects the projection or entity type the repository maps the row to.
        return repository.findById(id, classType);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public <S> S getByCode(String code, Class<S> classType) {
        return repository.findByCode(code, classType);
    }

    @Override
    public T getById(long id) {
        // An absent row gives null rather than an empty Optional, as in the other single-result
        // getters.
        return repository.findById(id).orElse(null);
    }

    @Override
    public T getById(Optional<String> optStationCode, long id) {
        // With a station code, the id must also belong to that station, so an existing id of
        // another station yields null; an unknown station code throws EntityNotFoundException from
        // getStationId before any entity query runs.
        return optStationCode.isPresent() ? repository.findOne(specification.idEqualTo(id)
                .and(specification.stationIdEqualTo(getStationId(optStationCode.get())))).orElse(null)
                : repository.findById(id).orElse(null);
    }

    @Override
    public T getForUpdateById(long id) {
        return repository.findForUpdateById(id).orElse(null);
    }

    @Override
    public T getByCode(String code) {
        return repository.findByCode(code);
    }

    @Override
    public T getByCode(Optional<String> optStationCode, String code) {
        // Same station narrowing as getById(Optional, long), but by code; without a station the
        // repository's findByCode result is returned directly.
        return optStationCode.isPresent() ? repository.findOne(specification.codeEqualTo(code)
                .and(specification.stationIdEqualTo(getStationId(optStationCode.get())))).orElse(null)
                : repository.findByCode(code);
    }

    @Override
    public T save(T entity) {
        // Callers should use the returned instance, since Spring Data's save may return a
        // different, merged object.
        return repository.save(entity);
    }

    @Override
    public Page<T> getAll(Optional<List<Long>> stationIds, Pageable pageable) {
        // An absent station list pages over all entities; a present one keeps only entities whose
        // station id is in the list.
        return stationIds.isPresent() ? repository.findAll(specification.stationIdIn(stationIds.get()), pageable)
                : repository.findAll(pageable);
    }

    @Override
    public Page<T> getByGroupId(Optional<String> optStationCode, String groupId, Pageable pageable) {
        return optStationCode.isPresent() ? repository.findAll(specification.groupIdEqualTo(groupId)
                .and(specification.stationIdEqualTo(getStationId(optStationCode.get()))), pageable)
                : repository.findAll(specification.groupIdEqualTo(groupId), pageable);
    }

    @Override
    public Page<T> getByGroupIdAndStateIn(Optional<String> optStationCode, String groupId,
                                          Collection<AimsCoreEntity.State> states, Pageable pageable) {
        // Group, state and, when a code is given, station conditions are all combined with and(),
        // so an entity must satisfy each one.
        return optStationCode.isPresent() ? repository.findAll(specification.groupIdEqualTo(groupId)
                .and(specification.stateIn(states)).and(specification.stationIdEqualTo(getStationId(optStationCode.get()))), pageable)
                : repository.findAll(specification.groupIdEqualTo(groupId).and(specification.stateIn(states)), pageable);
    }

    @Override
    public Page<T> getByStateIn(Collection<AimsCoreEntity.State> states, Optional<List<Long>> stationIds, Pageable pageable) {
        return stationIds.isPresent() ? repository.findAll(specification.stateIn(states).and(specification.stationIdIn(stationIds.get())), pageable)
                : repository.findAll(specification.stateIn(states), pageable);
    }

    @Override
    public <S> Stream<S> getAllBy(Class<S> classType) {
        // The returned Stream is backed by the repository query; callers should consume and close
        // it while the transaction is still open.
        return repository.findAllBy(classType);
    }

    protected long getStationId(String stationCode) {
        // Loads only the id projection of the station; a null result becomes
        // EntityNotFoundException naming the code, for example "Station does not exist:
        // [code=S1]".
        return Optional.ofNullable(stationService.getByCode(stationCode, Id.class))
                .orElseThrow(() -> new EntityNotFoundException("Station does not exist: [code=" + stationCode + "]"))
                .getId();
    }

    /**
     * Creates a native query, adding a platform specific row lock when requested.
     *
     * @param nativeQuery SQL query defined as a string
     * @param lockModeTypes only PESSIMISTIC_WRITE is supported
     * @return native query, with update lock & row lock on SQL Server or FOR UPDATE on PostgreSQL when locking
     */
    protected Query createNativeQuery(String nativeQuery, LockModeType... lockModeTypes) {
        // Only the first lock mode is inspected; with none given, or any mode other than
        // PESSIMISTIC_WRITE, the SQL is left as written.
        if (lockModeTypes.length != 0 && lockModeTypes[0] == LockModeType.PESSIMISTIC_WRITE) {
            switch (DatabasePlatform.getFromDialect(dataSourcePlatform)) {

                case SQLSERVER:
                    // The hint goes before the first INNER, else before the first WHERE (matched
                    // without regard to case), else at the end; e.g. "SELECT state FROM content
                    // WHERE enddevice_id=?1" becomes "SELECT state FROM content WITH (UPDLOCK,
                    // ROWLOCK) WHERE enddevice_id=?1".
                    int indexLock = -1;
                    if (nativeQuery.toUpperCase().contains("INNER")) {
                        indexLock = nativeQuery.toUpperCase().indexOf("INNER");
                    } else if (nativeQuery.toUpperCase().contains("WHERE")) {
                        indexLock = nativeQuery.toUpperCase().indexOf("WHERE");
                    }
                    if (indexLock != -1) {
                        nativeQuery = nativeQuery.substring(0, indexLock) + "WITH (UPDLOCK, ROWLOCK) " +
                                nativeQuery.substring(indexLock);
                    } else {
                        nativeQuery = nativeQuery + " WITH (UPDLOCK, ROWLOCK)";
                    }
                    break;

                case POSTGRESQL:
                    // PostgreSQL takes the lock clause at the end of the statement.
                    nativeQuery = nativeQuery + " FOR UPDATE";
                    break;

                // Other platforms get no lock clause.
                default:
                    break;
            }
        }
        // No lock mode is set on the Query itself, so any locking comes only from the rewritten
        // SQL.
        return entityManager.createNativeQuery(nativeQuery);
    }

}
