/*
 * Outbound message whose only field is a channel list string.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class AcsContract extends OutboundContract {

    private String channelList;

}
