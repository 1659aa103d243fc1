package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.ContractGenerator;

import java.util.Map;
import java.util.Set;

/**
 * Generator of access point contracts
 *
 * @param <T> the type of entity
 */
public interface AccessPointContractGenerator<T extends AccessPoint>
        extends ContractGenerator<Set<Long>, Map<Long, ?>> {
}
