/*
 * Abstract response model for end devices, holding the MAC address, device type, NFC data and two
 * update times on top of AimsCoreModel.
 */
package com.obvetia.aims.core.web.model;

import com.obvetia.aims.core.entity.EndDevice;

import java.util.Date;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Equality ignores these fields and rests on the superclass, since onlyExplicitlyIncluded is set
 * and none is included.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class EndDeviceModel extends AimsCoreModel {

    String macAddress;
    EndDevice.EndDeviceType type;
    String nfcData;
    Date processUpdateTime;
    Date statusUpdateTime;

}
