/*
 * Builds Spring Data JPA specifications over SLabel that callers can combine into one query. Each
 * method only returns a lambda, and its predicate is built when the repository runs the query.
 * Battery level and channel RSSI are read from the embedded status fields, and button mode is
 * matched through a join on the buttons collection.
 */
package com.obvetia.aims.core.obvetia.service.repository.specification;

import com.obvetia.aims.core.service.repository.specification.EndDeviceSpecification;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelStatus;

import jakarta.persistence.criteria.Expression;

import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification class for battery level, channel RSSI, button mode and etc..
 */
@Component
public class SLabelSpecification extends EndDeviceSpecification<SLabel> {

    /**
     * Battery level is compared as a string, so the inclusive range is lexical. A missing bound
     * becomes "00" or "FF", and bounds are uppercased so "a0" is compared as "A0".
     */
    public Specification<SLabel> batteryLevelBetween(Optional<String> optGe, Optional<String> optLe) {
        return (root, query, builder) -> builder.between(root.get("status").<String>get("batteryLevel"),
                optGe.orElse("00").toUpperCase(),
                optLe.orElse("FF").toUpperCase());
    }

    public Specification<SLabel> channelRssiBetween(SLabelStatus.Channel channel, Optional<Integer> optGe, Optional<Integer> optLe) {
        return (root, query, builder) -> {
            Expression<? extends Integer> expression = null;
            int lowerBoundRssi = 0;
            int upperBoundRssi = 0;
            // The channel picks both the status column and the default bounds. With DATA and no
            // bounds given, the range runs from DATA's minimum to its maximum RSSI.
            switch (channel) {
                case DATA:
                    expression = root.get("status").<Integer>get("dataChannelRssi");
                    lowerBoundRssi = optGe.orElse(SLabelStatus.Channel.DATA.getMinRssi());
                    upperBoundRssi = optLe.orElse(SLabelStatus.Channel.DATA.getMaxRssi());
                    break;
                case WAKEUP:
                    expression = root.get("status").<Integer>get("wakeUpChannelRssi");
                    lowerBoundRssi = optGe.orElse(SLabelStatus.Channel.WAKEUP.getMinRssi());
                    upperBoundRssi = optLe.orElse(SLabelStatus.Channel.WAKEUP.getMaxRssi());
                    break;
            }
            return builder.between(expression, lowerBoundRssi, upperBoundRssi);
        };
    }

    public Specification<SLabel> buttonModeEqualTo(SLabelButton.Mode mode) {
        return (root, query, builder) -> {
            // The join yields one row per matching button, so distinct keeps a label with two
            // buttons in this mode from appearing twice.
            query.distinct(true);
            return builder.equal(root.join("buttons").get("mode"), mode);
        };
    }

    public Specification<SLabel> pickingStatusIsNotNull() {
        return (root, query, builder) -> root.get("pickingStatus").isNotNull();
    }

}
