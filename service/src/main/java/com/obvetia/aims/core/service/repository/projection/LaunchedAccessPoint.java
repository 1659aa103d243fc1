/*
 * Adds an int max launch and a launched time to id, launched value and version.
 */
package com.obvetia.aims.core.service.repository.projection;

import java.time.OffsetDateTime;

public interface LaunchedAccessPoint extends Id, Launched, Version {

	int getMaxLaunch();

	OffsetDateTime getLaunchedTime();

}
