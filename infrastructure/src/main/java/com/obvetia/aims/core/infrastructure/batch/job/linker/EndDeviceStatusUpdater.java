/*
 * Contract for applying an end device status message of any form.
 */
package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.EndDevice;

public interface EndDeviceStatusUpdater<T extends EndDevice> {

    void update(Object message);

}
