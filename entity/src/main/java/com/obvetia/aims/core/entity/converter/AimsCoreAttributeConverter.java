/*
 * Base class for the attribute converters, giving every subclass one shared static
 * AimsCoreObjectMapper for writing and reading column values.
 */
package com.obvetia.aims.core.entity.converter;

import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;

import jakarta.persistence.AttributeConverter;

public abstract class AimsCoreAttributeConverter<X, Y> implements AttributeConverter<X, Y> {
    protected static AimsCoreObjectMapper objectMapper = new AimsCoreObjectMapper();
}
