/*
 * Exposes a single int launched value; combined into LaunchedAccessPoint.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface Launched {

	int getLaunched();

}
