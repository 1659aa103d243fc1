package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.embeddable.EndDeviceStatus;

import java.util.List;
import java.util.Map;

/**
 * Updater of access point status information
 *
 * @param <T> the type of entity
 */
public interface AccessPointStatusUpdater<T extends AccessPoint> {

    /**
     * Update status of access point
     *
     * @param message the message
     * @return receives Access Point id and EndDeviceStatus list related to this AP
     */
    Map<Long, List<EndDeviceStatus>> update(Object message);

}
