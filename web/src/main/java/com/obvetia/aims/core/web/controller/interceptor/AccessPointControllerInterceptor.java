/*
 * Rejects a request before its handler runs when the request path names an access point code that
 * the service does not know. The thrown exception aborts the request; otherwise the handler always
 * proceeds.
 */
package com.obvetia.aims.core.web.controller.interceptor;

import com.obvetia.aims.core.service.AccessPointService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class AccessPointControllerInterceptor implements AsyncHandlerInterceptor {

    private final AccessPointService<?> service;

    public AccessPointControllerInterceptor(AccessPointService<?> service) {
        this.service = service;
    }

    @Override
    public boolean preHandle(
            HttpServletRequest request,
            @NonNull HttpServletResponse response,
            @NonNull Object handler) {
        // The access point code is the fourth segment of the request path
        final String[] uriSegments = request.getRequestURI().split("/", 5);
        // With a limit of 5 the split yields at most five parts, and the leading slash gives an
        // empty first part. For example, /a/b/AP01/x/y splits into "", a, b, AP01, x/y, so AP01 is
        // checked. Paths with fewer than four parts pass unchecked.
        if (3 < uriSegments.length && !service.existsByCode(uriSegments[3])) {
            throw new EntityNotFoundException(
                    "Request from unregistered AccessPoint(code=" + uriSegments[3] +
                            ", requestURI=" + request.getRequestURI() + ")");
        }
        return true;
    }
}
