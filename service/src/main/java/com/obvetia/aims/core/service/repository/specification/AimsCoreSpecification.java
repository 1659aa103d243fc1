/*
 * Builds reusable JPA Criteria predicates over entities extending AimsCoreEntity, each matching
 * one attribute looked up by name when the query is built. Each method returns a lambda cast to an
 * intersection with Serializable, so the Specification can be serialized. Callers combine the
 * results with where, and, and or. The station and access point filters inspect the query root's
 * Java type, so one bean works both for the referenced entity itself and for entities that point
 * to it.
 */
package com.obvetia.aims.core.service.repository.specification;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.Station;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class AimsCoreSpecification<T extends AimsCoreEntity> {
    public Specification<T> idEqualTo(long id) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("id"), id);
    }

    public Specification<T> codeEqualTo(String code) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("code"), code);
    }

    public Specification<T> groupIdEqualTo(String groupId) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("groupId"), groupId);
    }

    // A Station root matches on its own id; other entities match through their station reference.
    public Specification<T> stationIdEqualTo(final long stationId) {
        // The type check runs when the query is built, so a root that is a Station subclass also
        // compares its own id. Any other root navigates station.id, which needs a station
        // attribute on that entity.
        return (Specification<T> & Serializable) (root, query, cb) ->
                Station.class.isAssignableFrom(root.getJavaType()) ? cb.equal(root.get("id"), stationId) :
                        cb.equal(root.get("station").get("id"), stationId);
    }

    // An AccessPoint root matches on its own id; other entities match through their access point reference.
    public Specification<T> accessPointIdEqualTo(final long accessPointId) {
        return (Specification<T> & Serializable) (root, query, cb) ->
                AccessPoint.class.isAssignableFrom(root.getJavaType()) ? cb.equal(root.get("id"), accessPointId) :
                        cb.equal(root.get("accessPoint").get("id"), accessPointId);
    }

    public Specification<T> stationIdIn(Collection<Long> stationIds) {
        return (Specification<T> & Serializable) (root, query, cb) ->
                Station.class.isAssignableFrom(root.getJavaType()) ? root.get("id").in(stationIds) :
                        root.get("station").get("id").in(stationIds);
    }

    public Specification<T> stateIn(Collection<AimsCoreEntity.State> states) {
        return (Specification<T> & Serializable) (root, query, cb) -> root.get("state").in(states);
    }
}
