/*
 * Holds the settings of an alive check (requested items, alive interval, timeout period) and
 * stamps the moment it was created. toContract wraps an already built collection of alive entries
 * into an AliveCheckContract for one access point. toMacContract turns a single end device into a
 * MacContract. Both conversions log requestDateTime, so log lines from the same request can be
 * matched up.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.service.repository.projection.AliveCheckEndDevice;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;
import com.obvetia.aims.core.obvetia.infrastructure.contract.AliveCheckContract;
import com.obvetia.aims.core.obvetia.infrastructure.contract.MacContract;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliveCheckRequest
{

    private static final Logger log = LoggerFactory.getLogger(AliveCheckRequest.class);

    // Configuration

    private List<String> requests = new ArrayList<>();

    /**
     * Stays 0 unless set, and is copied unchanged into the contract.
     */
    private int aliveInterval;

    /**
     * Defaults to 24 hours; in this class it is only returned by the getter and printed by
     * toString.
     */
    private Duration timeoutPeriod = Duration.of(24, ChronoUnit.HOURS);

    // Variable

    private final OffsetDateTime requestDateTime;


    public AliveCheckRequest()
    {
        // Fixed once at construction, so every log line for this request shows the same timestamp.
        this.requestDateTime = OffsetDateTime.now();
    }


    public AliveCheckContract toContract(final Collection<AliveCheckContract.AliveCheckEndDevicesContract> alives, final LinkAccessPoint linkAccessPoint)
    {
        final AliveCheckContract contract = new AliveCheckContract();

        // The contract is keyed with the access point's admin key, not with anything from this
        // request.
        contract.setKey(linkAccessPoint.getAdminKey());
        // The contract's all flag is always 0 here; the log and toString instead report whether
        // requests is empty.
        contract.setAll(0);
        contract.setAliveInterval(aliveInterval);
        contract.setAlive(alives);

        log.info("Generate AliveCheckContract(all={}, aliveInterval={}, aliveCount={}) from AliveCheckRequest(requestDateTime={}) for AccessPoint(id={}, code={}, ipAddress={}, station=Station(code={}))",
                 requests.isEmpty(), contract.getAliveInterval(), contract.getAliveCount(), requestDateTime,
                 linkAccessPoint.getId(), linkAccessPoint.getCode(), linkAccessPoint.getIpAddress(), linkAccessPoint.getStationCode());

        return contract;
    }

    public MacContract toMacContract(final AliveCheckEndDevice endDevice)
    {
        final MacContract macContract = new MacContract();

        // The MAC is derived from both the stored address and the device type, not copied
        // directly.
        macContract.setMac(EndDeviceUtils.getMacByMacAddressAndType(endDevice.getMacAddress(), endDevice.getType()));
        macContract.setShortAddr(endDevice.getShortAddress());

        log.info("Add MacContract(mac={}, shortAddr={}) to AliveCheckContract requested by AliveCheckRequest(requestDateTime={})",
                 macContract.getMac(), macContract.getShortAddr(), requestDateTime);

        return macContract;
    }

    @Override
    public String toString()
    {
        return "(" +
                "all=" + requests.isEmpty() + ", " +
                "aliveInterval=" + aliveInterval + ", " +
                "timeoutPeriod=" + timeoutPeriod + ", " +
                "requestDateTime=" + requestDateTime +
                ")";
    }

    // Getters and setters


    public List<String> getRequests()
    {
        return this.requests;
    }

    public int getAliveInterval()
    {
        return this.aliveInterval;
    }

    public Duration getTimeoutPeriod()
    {
        return this.timeoutPeriod;
    }

    public OffsetDateTime getRequestDateTime()
    {
        return this.requestDateTime;
    }

    public void setRequests(final List<String> requests)
    {
        // The list must not be null, because toContract and toString call requests.isEmpty().
        this.requests = requests;
    }

    public void setAliveInterval(final int aliveInterval)
    {
        this.aliveInterval = aliveInterval;
    }

    public void setTimeoutPeriod(final Duration timeoutPeriod)
    {
        this.timeoutPeriod = timeoutPeriod;
    }
}
