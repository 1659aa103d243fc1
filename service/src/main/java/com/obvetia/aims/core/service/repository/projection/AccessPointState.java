/*
 * View exposing only the state value from AccessPoint.AccessPointState.
 */
package com.obvetia.aims.core.service.repository.projection;

import com.obvetia.aims.core.entity.AccessPoint;

public interface AccessPointState {

	AccessPoint.AccessPointState getState();

}
