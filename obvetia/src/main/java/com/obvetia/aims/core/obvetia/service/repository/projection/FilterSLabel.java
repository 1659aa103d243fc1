/*
 * Projection of label fields for filtering: id, state, message type and station id, plus code and
 * last status update time.
 */
package com.obvetia.aims.core.obvetia.service.repository.projection;

import com.obvetia.aims.core.service.repository.projection.EndDeviceState;
import com.obvetia.aims.core.service.repository.projection.Id;
import com.obvetia.aims.core.service.repository.projection.MessageType;
import com.obvetia.aims.core.service.repository.projection.StationId;

import java.time.OffsetDateTime;

public interface FilterSLabel extends Id, EndDeviceState, MessageType, StationId {
    String getCode();
    OffsetDateTime getStatusUpdateTime();
}
