/*
 * Adds location filters on country, region and city to the shared entity filters for Station and
 * its subtypes; each is a plain equality on one attribute.
 */
package com.obvetia.aims.core.service.repository.specification;

import com.obvetia.aims.core.entity.Station;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class StationSpecification<T extends Station> extends AimsCoreSpecification<T> {
    /**
     * Attribute names are strings resolved against the root, so renaming the entity field needs a
     * matching change here.
     */
    public Specification<T> countryEqualTo(String country) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("country"), country);
    }

    public Specification<T> regionEqualTo(String region) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("region"), region);
    }

    public Specification<T> cityEqualTo(String city) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("city"), city);
    }
}
