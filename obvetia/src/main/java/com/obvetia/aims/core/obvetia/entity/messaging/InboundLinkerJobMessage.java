/*
 * Carries one inbound linker job on top of what LinkerJobMessage holds. It adds the ids of a
 * station and an access point, that access point's status and config contracts, and the label
 * statuses sent with it. Lombok generates getters, setters and toString for these fields.
 */
package com.obvetia.aims.core.obvetia.entity.messaging;

import com.obvetia.aims.core.entity.messaging.LinkerJobMessage;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointConfigContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AccessPointStatusContract;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public final class InboundLinkerJobMessage extends LinkerJobMessage {

    private static final long serialVersionUID = 1L;

    private long stationId;

    private long accessPointId;

    private AccessPointStatusContract gwStatus;

    private AccessPointConfigContract gwConfig;

    /**
     * Starts as an empty ArrayList so label statuses can be added straight after construction,
     * though the generated setter can still replace it.
     */
    private Collection<SLabelStatus> sLabelStatuses = new ArrayList<>();

}
