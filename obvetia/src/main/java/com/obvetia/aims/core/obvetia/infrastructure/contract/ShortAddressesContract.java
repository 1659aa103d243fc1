/*
 * Outbound contract that carries a list of MacContract entries under shortList, which starts empty
 * so that callers can add to getShortList() directly.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.ArrayList;
import java.util.Collection;

public final class ShortAddressesContract extends OutboundContract {

    private Collection<MacContract> shortList = new ArrayList<>();

    public Collection<MacContract> getShortList() {
        return this.shortList;
    }

    public void setShortList(final Collection<MacContract> shortList) {
        this.shortList = shortList;
    }
}
