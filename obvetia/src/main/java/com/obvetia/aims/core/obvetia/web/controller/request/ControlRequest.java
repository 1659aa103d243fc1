/*
 * Abstract base of control requests, carrying a type and a code; Jackson picks the concrete
 * subclass from the type property of the JSON.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * With EXISTING_PROPERTY, on reading, type BLINK_LED gives BlinkLedRequest and CLEAR_ALARM gives
 * ClearAlarmRequest, while any other value fails. On writing, the type field is written as it is
 * and no extra property is added.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = BlinkLedRequest.class, name = "BLINK_LED"),
        @JsonSubTypes.Type(value = ClearAlarmRequest.class, name = "CLEAR_ALARM")
})
public abstract class ControlRequest
{
    // Configuration

    protected ControlRequestType type;

    protected String code;


    protected ControlRequest()
    {
    }

    // Getters and setters

    public ControlRequestType getType()
    {
        return this.type;
    }

    public String getCode()
    {
        return this.code;
    }

    public void setCode(final String code)
    {
        this.code = code;
    }

    // The constants match the subtype names above one for one.
    public enum ControlRequestType
    {
        BLINK_LED,
        CLEAR_ALARM
    }
}
