/*
 * Writes a Boolean to JSON as the number 1 for TRUE and 0 otherwise. Boolean.TRUE.equals turns a
 * null it is handed into 0 instead of failing.
 */
package com.obvetia.aims.core.entity.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a boolean as 1 or 0.
 */
public class BooleanSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
        generator.writeNumber(Boolean.TRUE.equals(value) ? 1 : 0);
    }
}
