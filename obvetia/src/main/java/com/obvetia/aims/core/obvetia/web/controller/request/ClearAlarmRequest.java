/*
 * Control request with no fields of its own; it only fixes its type to CLEAR_ALARM.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

public class ClearAlarmRequest extends ControlRequest
{

    public ClearAlarmRequest()
    {
        super();
        this.type = ControlRequestType.CLEAR_ALARM;
    }
}
