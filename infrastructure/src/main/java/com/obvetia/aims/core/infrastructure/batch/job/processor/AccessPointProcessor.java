package com.obvetia.aims.core.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;

/**
 * A null result is tolerated: AccessPointItemWriter skips it when collecting ids.
 */
public interface AccessPointProcessor<T extends AccessPoint> {

    /**
     * @param requestMessage the request core message
     * @return the processed access point
     */
    T process(RequestCoreMessage requestMessage);

}
