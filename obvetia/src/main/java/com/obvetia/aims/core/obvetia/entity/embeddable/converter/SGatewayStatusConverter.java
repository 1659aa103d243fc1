/*
 * Writes an SGatewayStatus to one string column and reads it back through the inherited
 * objectMapper. With autoApply set to true, the persistence provider uses it for every entity
 * attribute of type SGatewayStatus without an explicit @Convert.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable.converter;

import com.obvetia.aims.core.entity.converter.AimsCoreAttributeConverter;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class SGatewayStatusConverter extends AimsCoreAttributeConverter<SGatewayStatus, String> {

    @Override
    public String convertToDatabaseColumn(final SGatewayStatus status) {
        return objectMapper.writeValueAsString(status);
    }

    @Override
    public SGatewayStatus convertToEntityAttribute(final String status) {
        return objectMapper.readValue(status, SGatewayStatus.class);
    }

}
