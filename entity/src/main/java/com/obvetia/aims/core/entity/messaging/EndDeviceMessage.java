/*
 * Carries an end device's settings for a request: its hex code, group id, page numbers, button
 * map, scan and activation timing, LED config, product hash and unassign mode. Jackson skips the
 * id. Bean Validation checks the code and group id, for example through the @Valid cascade in
 * RequestCoreMessage.
 */
package com.obvetia.aims.core.entity.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.EndDevice;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;
import java.util.Map;

public class EndDeviceMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private long id;

    /**
     * Must be non-blank and contain only uppercase hex digits; setCode upper-cases its input, so
     * lowercase hex still passes.
     */
    @NotBlank
    @Pattern(regexp = "[0-9A-F]+")
    private String code;

    @SuppressWarnings("squid:S1700")
    @Pattern(regexp = "(?=.*[A-Za-z])(?:.(?<!control))*")
    private String groupId;

    /**
     * All three pages default to -1 until a setter gives a number.
     */
    private int currentPage = -1;
    private int returnPage = -1;
    private int exceptionPage = -1;

    private Map<Integer, String> buttons;

    private int scanPeriod;
    private int activationRetryPeriod;
    private int scanRetryCount;
    private boolean isScanDirect;
    private boolean isHibernate;
    private int connectThreshMode;

    private String ledConfig;

    private int productHashCode;

    /**
     * Stays NORMAL when the input names no mode.
     */
    private EndDevice.UnassignMode unassignMode = EndDevice.UnassignMode.NORMAL;

    /**
     * "a1f" is stored as "A1F", and a null code throws NullPointerException here.
     */
    public void setCode(String code) {
        this.code = code.toUpperCase();
    }

    public long getId() {
        return id;
    }
    public String getCode() {
        return code;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getCurrentPage() {
        return currentPage;
    }
    public int getReturnPage() {
        return returnPage;
    }
    public int getExceptionPage() {
        return exceptionPage;
    }
    public Map<Integer, String> getButtons() {
        return buttons;
    }
    public int getScanPeriod() {
        return scanPeriod;
    }
    public int getActivationRetryPeriod() {
        return activationRetryPeriod;
    }
    public int getScanRetryCount() {
        return scanRetryCount;
    }
    public boolean isScanDirect() {
        return isScanDirect;
    }
    public boolean isHibernate() {
        return isHibernate;
    }
    public int getConnectThreshMode() {
        return connectThreshMode;
    }
    public String getLedConfig() {
        return ledConfig;
    }
    public int getProductHashCode() {
        return productHashCode;
    }
    public EndDevice.UnassignMode getUnassignMode() {
        return unassignMode;
    }

    @JsonIgnore
    public void setId(final long id) {
        this.id = id;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }
    public void setReturnPage(final int returnPage) {
        this.returnPage = returnPage;
    }
    public void setExceptionPage(final int exceptionPage) {
        this.exceptionPage = exceptionPage;
    }
    public void setButtons(final Map<Integer, String> buttons) {
        this.buttons = buttons;
    }
    public void setScanPeriod(final int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }
    public void setActivationRetryPeriod(final int activationRetryPeriod) {
        this.activationRetryPeriod = activationRetryPeriod;
    }
    public void setScanRetryCount(final int scanRetryCount) {
        this.scanRetryCount = scanRetryCount;
    }
    /**
     * Jackson maps this setter and isScanDirect() to the property "scanDirect", not
     * "isScanDirect"; the same holds for hibernate.
     */
    public void setScanDirect(final boolean isScanDirect) {
        this.isScanDirect = isScanDirect;
    }
    public void setHibernate(final boolean isHibernate) {
        this.isHibernate = isHibernate;
    }
    public void setConnectThreshMode(final int connectThreshMode) {
        this.connectThreshMode = connectThreshMode;
    }
    public void setLedConfig(final String ledConfig) {
        this.ledConfig = ledConfig;
    }
    public void setProductHashCode(final int productHashCode) {
        this.productHashCode = productHashCode;
    }

    public void setUnassignMode(final EndDevice.UnassignMode unassignMode) {
        this.unassignMode = unassignMode;
    }
}
