/*
 * Adds end-device filters on MAC address and on status update time to the shared entity filters,
 * choosing among inclusive range predicates by which bounds are given.
 */
package com.obvetia.aims.core.service.repository.specification;

import com.obvetia.aims.core.entity.EndDevice;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class EndDeviceSpecification<T extends EndDevice> extends AimsCoreSpecification<T> {

    public Specification<T> macAddressEqualTo(String macAddress) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("macAddress"), macAddress);
    }

    public Specification<T> statusUpdateTimeEqualToNull() {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.isNull(root.get("statusUpdateTime"));

    }

    // Devices that never reported a status are included as well.
    public Specification<T> statusUpdateTimeLessThanOrEqualTo(final OffsetDateTime le) {

        // The null check is kept as its own predicate because a comparison against a null column
        // never matches in SQL.
        return Specification.where(statusUpdateTimeEqualToNull())
                .or((Specification<T> & Serializable) (root, query, cb) ->
                        cb.lessThanOrEqualTo(root.get("statusUpdateTime"), le));
    }

    /**
     * With both bounds the range is inclusive at each end. With only a lower bound, devices
     * without a status time drop out. With only an upper bound, they stay in through the delegated
     * call.
     */
    public Specification<T> statusUpdateTimeBetween(Optional<OffsetDateTime> optGe, Optional<OffsetDateTime> optLe) {
        if (optGe.isPresent() && optLe.isPresent())
            return (Specification<T> & Serializable) (root, query, cb) ->
                    cb.between(root.get("statusUpdateTime"), optGe.get(), optLe.get());
        else if (optGe.isPresent())
            return (Specification<T> & Serializable) (root, query, cb) ->
                    cb.greaterThanOrEqualTo(root.get("statusUpdateTime"), optGe.get());
        else if (optLe.isPresent())
            return statusUpdateTimeLessThanOrEqualTo(optLe.get());
        // With no bounds, any device that has a status time matches.
        return (Specification<T> & Serializable) (root, query, cb) -> cb.isNotNull(root.get("statusUpdateTime"));
    }
}
