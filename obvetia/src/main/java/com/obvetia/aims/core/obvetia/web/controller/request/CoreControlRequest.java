/*
 * Collects control requests in insertion order. getRequests returns the same live list that add
 * appends to, so callers can change it directly.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

import java.util.ArrayList;
import java.util.List;

public class CoreControlRequest
{
    // Configuration

    private final List<ControlRequest> requests = new ArrayList<>();


    public CoreControlRequest()
    {
    }


    public void add(final ControlRequest request)
    {
        this.requests.add(request);
    }

    // Getters and setters

    public List<ControlRequest> getRequests()
    {
        return this.requests;
    }
}
