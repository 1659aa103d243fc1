/*
 * Projection interface combining the Id, AccessPointId and ContentId projections into one result
 * type.
 */
package com.obvetia.aims.core.infrastructure.integration;

import com.obvetia.aims.core.service.repository.projection.AccessPointId;
import com.obvetia.aims.core.service.repository.projection.ContentId;
import com.obvetia.aims.core.service.repository.projection.Id;

public interface RecoverGenerationContentMessage extends Id, AccessPointId, ContentId {}
