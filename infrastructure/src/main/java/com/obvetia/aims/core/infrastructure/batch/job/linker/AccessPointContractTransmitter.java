package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;

/**
 * Transmitter of access point contracts
 *
 * @param <T> the type of entity
 */
public interface AccessPointContractTransmitter<T extends AccessPoint> {

    /**
     * Transmit access point contracts
     *
     * @param contracts the contracts
     */
    void transmit(Object contracts);

}
