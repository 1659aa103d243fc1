/*
 * Outbound message with an update time and a peer map keyed by string; the default
 * ConcurrentHashMap rejects null keys and values.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public final class AccessPointPeersContract extends OutboundContract {

    private long updateTime;
    private Map<String, String> peers = new ConcurrentHashMap<>();

}
