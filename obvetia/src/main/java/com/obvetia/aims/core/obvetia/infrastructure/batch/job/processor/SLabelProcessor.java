/*
 * Applies an end-device message to the SLabel with the message's code, creating a new one when
 * none exists. Messages whose sequence is not greater than the stored one are dropped, and null is
 * returned, so stale or repeated messages cannot overwrite newer state. For every type, the
 * message bookkeeping fields, group, unassign mode and station are set. ASSIGN then copies the
 * full configuration and saves. UNASSIGN resets the NFC data, alarm and buttons of reactive labels
 * and saves. DELETE hands the label to the service. Each call runs in a new transaction under the
 * retry interceptor.
 */
package com.obvetia.aims.core.obvetia.infrastructure.batch.job.processor;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.messaging.EndDeviceMessage;
import com.obvetia.aims.core.entity.messaging.RequestCoreMessage;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.infrastructure.batch.BatchProcessor;
import com.obvetia.aims.core.infrastructure.batch.job.processor.EndDeviceProcessor;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;
import com.obvetia.aims.core.obvetia.service.SLabelService;

import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@BatchProcessor
public class SLabelProcessor implements EndDeviceProcessor<SLabel> {

    private static final Logger log = LoggerFactory.getLogger(SLabelProcessor.class);

    @Autowired
    private SLabelService service;

    @Autowired
    private StationService stationService;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Retryable(interceptor = "retryInterceptor")
    public SLabel process(RequestCoreMessage message) {
        EndDeviceMessage endDeviceMessage = message.getEndDeviceMessage();
        SLabel sLabel = Optional.ofNullable(service.getByCode(endDeviceMessage.getCode())).orElseGet(SLabel::new);

        // If the stored sequence is 5, messages with sequence 5 or 4 are skipped and sequence 6 is
        // applied.
        if (message.getSequence() <= sLabel.getMessageSequence()) {
            log.warn("Skipping message (Inverted MessageSequence): Message=[sequence={}] <= EndDevice=[id={}, code={}, messageSequence={}]",
                    message.getSequence(), sLabel.getId(), sLabel.getCode(), sLabel.getMessageSequence());
            return null;
        }

        sLabel.setMessageType(message.getType());
        sLabel.setMessageSequence(message.getSequence());
        sLabel.setMessageGroupId(message.getGroupId());
        sLabel.setProcessUpdateTime(new Date());
        sLabel.setGroupId(endDeviceMessage.getGroupId());
        // A missing unassign mode defaults to NORMAL.
        sLabel.setUnassignMode(Optional.ofNullable(endDeviceMessage.getUnassignMode()).orElse(EndDevice.UnassignMode.NORMAL));
        sLabel.setStation(stationService.getById(message.getStationMessage().getId()));

        switch (message.getType()) {
            case ASSIGN:
                // The device type is derived from the message code.
                sLabel.setType(EndDeviceUtils.getEndDeviceType(endDeviceMessage.getCode()));
                sLabel.setNfcData(EndDeviceProcessor.getNfcData(message.getContentMessages(), sLabel));
                sLabel.setCode(endDeviceMessage.getCode());
                sLabel.setCurrentPage(endDeviceMessage.getCurrentPage());
                sLabel.setReturnPage(endDeviceMessage.getReturnPage());
                sLabel.setExceptionPage(endDeviceMessage.getExceptionPage());
                sLabel.setScanPeriod(endDeviceMessage.getScanPeriod());
                sLabel.setScanDirect(endDeviceMessage.isScanDirect());
                sLabel.setHibernate(endDeviceMessage.isHibernate());
                sLabel.setActivationRetryPeriod(endDeviceMessage.getActivationRetryPeriod());
                sLabel.setScanRetryCount(endDeviceMessage.getScanRetryCount());
                sLabel.setConnectThreshMode(endDeviceMessage.getConnectThreshMode());
                sLabel.setButtons(endDeviceMessage.getButtons());
                // The mode is derived from the label as it stands at this point, so it sees the
                // values set just above.
                sLabel.setMode(sLabel.toModeAsLong());
                sLabel.setSchedule(EndDeviceProcessor.isSchedule(message.getContentMessages(), sLabel));
                sLabel.setLedConfig(endDeviceMessage.getLedConfig());
                // The picking status is rebuilt from the code on each ASSIGN, replacing any
                // earlier one.
                sLabel.setPickingStatus(new SLabelPickingStatus(sLabel.getCode()));

                // The instance returned by save replaces the local one, and it is what the method
                // returns.
                sLabel = service.save(sLabel);
                break;
            case UNASSIGN:
                // Non-reactive labels are saved with only the common fields changed.
                if (sLabel.isReactive()) {
                    sLabel.setNfcData("");
                    sLabel.setAlarmStatus(SLabel.AlarmStatus.OFF);
                    sLabel.getButtons().clear();
                }
                sLabel = service.save(sLabel);
                break;
            case DELETE:
                // The label passed in is returned as is; nothing from processDelete is kept.
                service.processDelete(sLabel);
                break;
        }

        return sLabel;
    }

}
