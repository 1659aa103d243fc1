/*
 * Outbound contract that carries a list of firmware entries, each pairing a version string with
 * binary data held as a string.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.ArrayList;
import java.util.Collection;

public final class SGatewayFirmwareContract extends OutboundContract {

    /**
     * The list starts empty and non-null, and getFwList returns the live collection, so entries
     * can be added in place. setFwList swaps the list object.
     */
    private Collection<FirmwareContract> fwList = new ArrayList<>();

    public static class FirmwareContract {

        private String fwVer;
        private String binaryData;

        public String getFwVer() {
            return this.fwVer;
        }

        public String getBinaryData() {
            return this.binaryData;
        }

        public void setFwVer(final String fwVer) {
            this.fwVer = fwVer;
        }

        public void setBinaryData(final String binaryData) {
            this.binaryData = binaryData;
        }
    }

    public Collection<FirmwareContract> getFwList() {
        return this.fwList;
    }

    public void setFwList(final Collection<FirmwareContract> fwList) {
        this.fwList = fwList;
    }
}
