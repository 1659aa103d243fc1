/*
 * Carries two int gateway status values for the web layer.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * When Jackson reads JSON into this class, any property other than ntp and tml is skipped instead
 * of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SGatewayStatusModel {

    private int ntp;
    private int tml;

    public int getNtp() {
        return ntp;
    }

    public int getTml() {
        return tml;
    }

    public void setNtp(final int ntp) {
        this.ntp = ntp;
    }

    public void setTml(final int tml) {
        this.tml = tml;
    }
}
