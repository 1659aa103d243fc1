/*
 * Data holder for a picking-status report from a gateway. It carries a key, the gateway's IP and
 * MAC, and a list of per-label PickingStatus entries. Each entry holds a MAC, an LED sequence, a
 * status string and the update time in two forms. The only logic is PickingStatus.toString, which
 * shows numeric status codes as PickingLinkStatus values.
 */
package com.obvetia.aims.core.obvetia.web.controller.request;

import com.obvetia.aims.core.obvetia.entity.SLabel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PickingStatusRequest
{
    // Configuration

    private String key;

    private String gwIp;

    private String gwMac;

    /**
     * Unlike the list fields in the other classes here, this one has no default and stays null
     * until set.
     */
    private List<PickingStatus> pickingStatus;


    public PickingStatusRequest()
    {
    }

    // Getters and setters


    public String getKey()
    {
        return this.key;
    }

    public String getGwIp()
    {
        return this.gwIp;
    }

    public String getGwMac()
    {
        return this.gwMac;
    }

    public List<PickingStatus> getPickingStatus()
    {
        return this.pickingStatus;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    public void setGwIp(final String gwIp)
    {
        this.gwIp = gwIp;
    }

    public void setGwMac(final String gwMac)
    {
        this.gwMac = gwMac;
    }

    public void setPickingStatus(final List<PickingStatus> pickingStatus)
    {
        this.pickingStatus = pickingStatus;
    }

    public static class PickingStatus
    {

        private String mac;

        private int ledSeq;

        /**
         * Kept as text so that both numeric codes and non-numeric values are accepted and then
         * printed by toString.
         */
        private String status;

        private String updateTime;

        /**
         * Carried alongside updateTime as a separate value; nothing here converts one into the
         * other.
         */
        private long epochUpdateTime;


        @Override
        public String toString()
        {
            // Status is decoded only when StringUtils.isNumeric says it is all digits, so null and
            // empty values print as they are. A digit string too large for an int makes parseInt
            // throw.
            return "[" +
                    "mac=" + this.mac + ", " +
                    "ledSeq=" + this.ledSeq + ", " +
                    "status=" + (StringUtils.isNumeric(this.status) ? SLabel.PickingLinkStatus.parse(Integer.parseInt(this.status)) : this.status) + ", " +
                    "updateTime=" + this.updateTime + ", " +
                    "epochUpdateTime=" + this.epochUpdateTime + "]";
        }

        // Getters and setters

        public String getMac()
        {
            return this.mac;
        }

        public int getLedSeq()
        {
            return this.ledSeq;
        }

        public String getStatus()
        {
            return this.status;
        }

        public String getUpdateTime()
        {
            return this.updateTime;
        }

        public long getEpochUpdateTime()
        {
            return this.epochUpdateTime;
        }

        public void setMac(final String mac)
        {
            this.mac = mac;
        }

        public void setLedSeq(final int ledSeq)
        {
            this.ledSeq = ledSeq;
        }

        public void setStatus(final String status)
        {
            this.status = status;
        }

        public void setUpdateTime(final String updateTime)
        {
            this.updateTime = updateTime;
        }

        public void setEpochUpdateTime(final long epochUpdateTime)
        {
            this.epochUpdateTime = epochUpdateTime;
        }
    }
}
