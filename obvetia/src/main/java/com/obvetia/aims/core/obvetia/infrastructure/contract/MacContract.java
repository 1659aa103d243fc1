/*
 * Serializable holder for one device contract: header fields, the cmd and pages value lists, and
 * an extPages object, written as JSON with empty collections and null values left out. The
 * generator fills cmd and pages in place through their getters. endDeviceId, contentId and
 * contentType are marked JsonIgnore and carry data only inside the process. getMacAddress is
 * derived from tagClass and mac, and setAttachedDate sets both date forms from one value.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.entity.util.EndDeviceUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MacContract implements Serializable {

    private String mac;
    private int shortAddr;
    private int isNew;
    private int tagClass;
    private int firmwareVersion;
    private int unassignMode;
    private int ledSeq;
    private String attachedDate;
    private long epochAttachedDate;

    /**
     * The lists start empty rather than null so that callers can add through the getters without
     * checks. Each getter returns the live collection, not a copy.
     */
    private Collection<Object> cmd = new ArrayList<>();
    private Collection<Object> pages = new ArrayList<>();
    private ExtendedPage extPages = new ExtendedPage();

    /**
     * The JsonIgnore fields never appear in the JSON or get set from it.
     */
    @JsonIgnore
    private long endDeviceId;

    @JsonIgnore
    private long contentId;

    @JsonIgnore
    private Content.ContentType contentType;

    /**
     * Serialized as the extPages object; the generator sets scheduleFlag here for schedule
     * content.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class ExtendedPage implements Serializable {

        private int scheduleFlag;

        public int getScheduleFlag() {
            return scheduleFlag;
        }

        public void setScheduleFlag(int scheduleFlag) {
            this.scheduleFlag = scheduleFlag;
        }
    }

    /**
     * The argument's offset is dropped. The text shows the instant in the JVM's default time zone,
     * while the epoch seconds do not depend on any zone. A null argument throws
     * NullPointerException.
     */
    public void setAttachedDate(OffsetDateTime attachedDate) {
        this.attachedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(attachedDate.toInstant()));
        this.epochAttachedDate = attachedDate.toEpochSecond();
    }

    @JsonIgnore
    public String getMacAddress() {
        // Only for N_SYSTEM tag class is MAC_ADDRESS_PREFIX put before mac. The hyphenated result
        // is upper-cased, and it is excluded from the JSON.
        return EndDeviceUtils.hyphenateMacAddress((tagClass == EndDevice.EndDeviceType.ClassType.N_SYSTEM.getValue() ? EndDeviceUtils.MAC_ADDRESS_PREFIX : "") + getMac()).toUpperCase();
    }

    public String getMac() {
        return this.mac;
    }

    public int getShortAddr() {
        return this.shortAddr;
    }

    public int getIsNew() {
        return this.isNew;
    }

    public int getTagClass() {
        return this.tagClass;
    }

    public int getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public int getUnassignMode() {
        return this.unassignMode;
    }

    public int getLedSeq() {
        return this.ledSeq;
    }

    public String getAttachedDate() {
        return this.attachedDate;
    }

    public long getEpochAttachedDate() {
        return this.epochAttachedDate;
    }

    public Collection<Object> getCmd() {
        return this.cmd;
    }

    public Collection<Object> getPages() {
        return this.pages;
    }

    public ExtendedPage getExtPages() {
        return this.extPages;
    }

    public long getEndDeviceId() {
        return this.endDeviceId;
    }

    public long getContentId() {
        return this.contentId;
    }

    public Content.ContentType getContentType() {
        return this.contentType;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public void setShortAddr(final int shortAddr) {
        this.shortAddr = shortAddr;
    }

    public void setIsNew(final int isNew) {
        this.isNew = isNew;
    }

    public void setTagClass(final int tagClass) {
        this.tagClass = tagClass;
    }

    public void setFirmwareVersion(final int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setUnassignMode(final int unassignMode) {
        this.unassignMode = unassignMode;
    }

    public void setLedSeq(final int ledSeq) {
        this.ledSeq = ledSeq;
    }

    /**
     * This changes only the epoch value, so attachedDate can stop matching it. setAttachedDate
     * updates both.
     */
    public void setEpochAttachedDate(final long epochAttachedDate) {
        this.epochAttachedDate = epochAttachedDate;
    }

    /**
     * This replaces the list object, so a collection obtained earlier from getCmd no longer
     * belongs to this contract.
     */
    public void setCmd(final Collection<Object> cmd) {
        this.cmd = cmd;
    }

    public void setPages(final Collection<Object> pages) {
        this.pages = pages;
    }

    public void setExtPages(final ExtendedPage extPages) {
        this.extPages = extPages;
    }

    @JsonIgnore
    public void setEndDeviceId(final long endDeviceId) {
        this.endDeviceId = endDeviceId;
    }

    @JsonIgnore
    public void setContentId(final long contentId) {
        this.contentId = contentId;
    }

    @JsonIgnore
    public void setContentType(final Content.ContentType contentType) {
        this.contentType = contentType;
    }
}
