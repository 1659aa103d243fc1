/*
 * Stores an SGatewayConfig in a single string column and rebuilds it on load through the
 * objectMapper inherited from AimsCoreAttributeConverter. Because autoApply is true, it applies to
 * every entity attribute of this type without an explicit @Convert.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable.converter;

import com.obvetia.aims.core.entity.converter.AimsCoreAttributeConverter;
import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class SGatewayConfigConverter extends AimsCoreAttributeConverter<SGatewayConfig, String> {

    @Override
    public String convertToDatabaseColumn(final SGatewayConfig config) {
        return objectMapper.writeValueAsString(config);
    }

    @Override
    public SGatewayConfig convertToEntityAttribute(final String config) {
        return objectMapper.readValue(config, SGatewayConfig.class);
    }

}
