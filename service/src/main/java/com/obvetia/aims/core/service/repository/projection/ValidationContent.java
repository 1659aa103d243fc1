/*
 * Adds an int checksum to everything ActivationContent exposes.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ValidationContent extends ActivationContent {

	int getChecksum();

}
