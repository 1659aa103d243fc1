package com.obvetia.aims.core.entity.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UncheckedIOException;

/**
 * The project's JSON mapper: java.time support, unknown properties ignored, and no checked exceptions,
 * so that it can be used inside lambdas.
 */
public class AimsCoreObjectMapper extends ObjectMapper {
    private static final long serialVersionUID = 1L;

    public AimsCoreObjectMapper() {
        registerModule(new JavaTimeModule());
        // JSON with fields the target class lacks still deserializes.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Dates are written as ISO-8601 strings rather than numeric timestamps.
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Objects with no serializable properties are written as {} instead of throwing.
        disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    /**
     * The copy has only the constructor's settings; any configuration changed later on this
     * instance is not carried over.
     */
    @Override
    public ObjectMapper copy() {
        return new AimsCoreObjectMapper();
    }

    @Override
    public String writeValueAsString(Object value) {
        try {
            return super.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the value read, or null for null content (callers wrap it in an Optional)
     */
    @Override
    public <T> T readValue(String content, Class<T> valueType) {
        // Returns before parsing, so null content never reaches Jackson.
        if (content == null)
            return null;
        try {
            return super.readValue(content, valueType);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
