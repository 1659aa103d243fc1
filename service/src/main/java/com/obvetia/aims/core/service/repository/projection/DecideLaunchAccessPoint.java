/*
 * Declares nothing itself; merges access point state with the init flag.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface DecideLaunchAccessPoint extends AccessPointState, Init {

}
