/*
 * Adds the last connection date to the id, IP and MAC view.
 */
package com.obvetia.aims.core.service.repository.projection;

import java.util.Date;

public interface DisconnectedAccessPoint extends FilterAccessPoint {

	Date getLastConnectionDate();

}
