/*
 * JPA embeddable pairing a code and a MAC string with add and update timestamps, stored inside an
 * owning entity. It offers a no-argument constructor and an all-fields constructor. Setters and
 * the constructor keep the given Date references as they are.
 */
package com.obvetia.aims.core.entity.embeddable;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Date;

@Embeddable
public class StationWhiteListElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String mac;
    private Date updateTime;
    private Date addTime;

    public String getCode() {
        return code;
    }

    public String getMac() {
        return mac;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setUpdateTime(final Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setAddTime(final Date addTime) {
        this.addTime = addTime;
    }

    /**
     * JPA instantiates embeddables through a no-argument constructor when loading them.
     */
    public StationWhiteListElement() {
    }

    public StationWhiteListElement(final String code, final String mac, final Date updateTime, final Date addTime) {
        this.code = code;
        this.mac = mac;
        this.updateTime = updateTime;
        this.addTime = addTime;
    }
}
