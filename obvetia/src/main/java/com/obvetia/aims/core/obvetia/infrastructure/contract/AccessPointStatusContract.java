/*
 * Status values an access point reports: four int fields and the time its peer list was last
 * updated, read through Lombok accessors.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.InboundContract;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@ToString
@Slf4j
public final class AccessPointStatusContract extends InboundContract {

    private static final long serialVersionUID = 1L;

    private int ntp;
    private int tml;
    private int reboot;
    private int acs;
    private long peersUpdateTime;

}
