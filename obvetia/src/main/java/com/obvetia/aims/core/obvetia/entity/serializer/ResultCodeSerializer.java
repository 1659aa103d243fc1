/*
 * Jackson serializer that writes an SGateway.ResultCode as a bare JSON number taken from its
 * getValue(), not as an object or a name.
 */
package com.obvetia.aims.core.obvetia.entity.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.obvetia.aims.core.obvetia.entity.SGateway;

import java.io.IOException;

public class ResultCodeSerializer extends StdSerializer<SGateway.ResultCode> {

    private static final long serialVersionUID = 1L;

    public ResultCodeSerializer() {
        // Jackson creates serializers through a no-arg constructor, and this one passes a null
        // handled type to StdSerializer.
        this(null);
    }

    public ResultCodeSerializer(Class<SGateway.ResultCode> classType) {
        super(classType);
    }

    @Override
    public void serialize(SGateway.ResultCode value, JsonGenerator gen, SerializerProvider provider) throws IOException {

        gen.writeNumber(value.getValue());
    }
}
