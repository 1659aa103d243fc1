package com.obvetia.aims.core.infrastructure.batch.job.linker;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.batch.MessageEndPointChain;
import com.obvetia.aims.core.service.AccessPointService;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @param <R> the type of the input value for the endpoint
 */
public abstract class LinkerJobMessageEndPointChain<R> extends MessageEndPointChain<R> {

    private static final Logger log =
            LoggerFactory.getLogger(LinkerJobMessageEndPointChain.class);

    /**
     * Filled by field injection, and the setter below can replace it. The wildcard accepts a
     * service for any access point subtype, so subclasses cannot rely on a specific entity type
     * here.
     */
    @Autowired
    protected AccessPointService<? extends AccessPoint> accessPointService;

    /**
     * Check if job is running and send stop request
     *
     * @param jobExecutionId the job execution id
     * @return the stop status
     */
    protected abstract Future<Void> stopRunningJobExecutions(long jobExecutionId);

    /**
     * Sets access point service.
     *
     * @param accessPointService the access point service
     */
    public void setAccessPointService(final AccessPointService<? extends AccessPoint> accessPointService) {
        this.accessPointService = accessPointService;
    }

}
