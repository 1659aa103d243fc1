/*
 * Shares its simple name with the Content entity, hence fully qualified references elsewhere.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface Content {

	String getContent();

}
