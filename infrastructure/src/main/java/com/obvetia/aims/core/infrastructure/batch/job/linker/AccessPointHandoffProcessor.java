package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;

import java.util.Set;

/**
 * T appears in no signature here; it only tells implementations for different access point types
 * apart.
 */
public interface AccessPointHandoffProcessor<T extends AccessPoint> {

    /**
     * Process outbound messages from core to access point
     *
     * @param ids the outbound message ids
     * @return returns filtered outbound message ids
     */
    Set<Long> process(Set<Long> ids);

}
