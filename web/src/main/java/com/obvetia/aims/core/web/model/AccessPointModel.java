/*
 * Fields shared by the REST representations of access points, on top of the code, group and state
 * of AimsCoreModel; abstract, so each kind of gateway has its own subclass.
 */
package com.obvetia.aims.core.web.model;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.EndDevice;

import java.util.Date;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * No field is explicitly included, so equality is decided by the superclass alone.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class AccessPointModel extends AimsCoreModel {

    String macAddress;
    String ipAddress;
    String name;
    AccessPoint.UriScheme uriScheme;
    int port;
    String firmwareVersion;
    Date lastConnectionDate;
    /**
     * Number of end devices for each end device state.
     */
    Map<EndDevice.EndDeviceState, Long> endDevicesCountByState;

}
