/*
 * View exposing only a content id as a primitive long.
 */
package com.obvetia.aims.core.service.repository.projection;

public interface ContentId {

	long getContentId();

}
