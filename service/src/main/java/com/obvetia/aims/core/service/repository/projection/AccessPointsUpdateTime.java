/*
 * View returned by StationRepository carrying a station's access points update time.
 */
package com.obvetia.aims.core.service.repository.projection;

import java.time.OffsetDateTime;

public interface AccessPointsUpdateTime {

	OffsetDateTime getAccessPointsUpdateTime();

}
