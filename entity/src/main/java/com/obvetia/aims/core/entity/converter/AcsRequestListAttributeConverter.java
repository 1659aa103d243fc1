/*
 * JPA converter, applied automatically to every AcsRequestList attribute. It stores the list from
 * getRequests as a serialized string. On reading, it parses that string back as an array of Long
 * values and wraps it in a new AcsRequestList.
 */
package com.obvetia.aims.core.entity.converter;

import com.obvetia.aims.core.entity.embeddable.AcsRequestList;

import jakarta.persistence.Converter;

import java.util.Arrays;

@Converter(autoApply = true)
public class AcsRequestListAttributeConverter extends AimsCoreAttributeConverter<AcsRequestList, String> {

    @Override
    public String convertToDatabaseColumn(AcsRequestList attribute) {
        return objectMapper.writeValueAsString(attribute.getRequests());
    }

    @Override
    public AcsRequestList convertToEntityAttribute(String dbData) {
        return new AcsRequestList(Arrays.asList(objectMapper.readValue(dbData, Long[].class)));
    }
}
