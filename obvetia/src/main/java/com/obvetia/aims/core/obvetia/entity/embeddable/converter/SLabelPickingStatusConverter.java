/*
 * Turns an SLabelPickingStatus into a string for its column and parses it back on load, both
 * through the objectMapper inherited from AimsCoreAttributeConverter. autoApply is true, so every
 * entity attribute of type SLabelPickingStatus goes through it without needing an explicit
 * @Convert annotation.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable.converter;

import com.obvetia.aims.core.entity.converter.AimsCoreAttributeConverter;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class SLabelPickingStatusConverter extends AimsCoreAttributeConverter<SLabelPickingStatus, String> {

    @Override
    public String convertToDatabaseColumn(final SLabelPickingStatus pickingStatus) {
        return objectMapper.writeValueAsString(pickingStatus);
    }

    @Override
    public SLabelPickingStatus convertToEntityAttribute(final String pickingStatus) {
        return objectMapper.readValue(pickingStatus, SLabelPickingStatus.class);
    }

}
