/*
 * Exposes a contract string and an int checksum, without any id.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface GenerateContent {

	String getContract();

	int getChecksum();

}
