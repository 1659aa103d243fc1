package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * One request to AIMS Server.
 */
@Getter
@Setter
public final class BlinkLedContract extends OutboundContract {

    /**
     * LED jobs
     */
    private Collection<TransmissionContract.JobContract> led = new ArrayList<>();

}
