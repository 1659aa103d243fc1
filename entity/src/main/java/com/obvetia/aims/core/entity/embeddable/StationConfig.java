/*
 * Mutable holder of station settings, exposed as JavaBean properties with one getter and one
 * setter per field. Several fields start with non-zero defaults, which a new object reports until
 * they are overwritten. All other fields start at 0 or false. No setter checks its value, so any
 * int, including a negative one, is kept exactly as given.
 */
package com.obvetia.aims.core.entity.embeddable;

public class StationConfig {
	/**
	 * Fields without an initializer start at 0 or false, so a new object reports aliveInterval 0
	 * until setAliveInterval is called.
	 */
	private  int aliveInterval;
	private  int tagAliveTime;
	private  boolean aesEnable;
	private  boolean acsEnable;
	/**
	 * A caller that never sets these sees 30 and 85 rather than 0.
	 */
	private  int noiseCheckTime = 30;
	private  int noiseThreshold = 85;
	private  int lostTime;
	private  int batteryIconMode;
	private  int logoDisplayTime;
	private  int beaconLossLimit;
	private  int reactivationRetryLimit;
	private  int scanPeriodSet;
	/**
	 * The tapGo pair defaults to 9 and 21; the two are set independently, so a start value above
	 * the end value is accepted.
	 */
	private  int tapGoStartTime = 9;
	private  int tapGoEndTime = 21;
	/**
	 * Defaults to 1 rather than 0.
	 */
	private  int flexibleDefault = 1;
	private  boolean updatePageUnlock;
	/**
	 * statusPeriod 5, statusCount 12 and limitStatus 200 are independent defaults; no code here
	 * ties them together.
	 */
	private  int statusPeriod = 5;
	private  int statusCount = 12;
	private  int limitStatus = 200;
	private  int pageBackTime;
	/**
	 * Both channel fields default to the same value, 78, and each can be changed on its own.
	 */
	private  int chAlive = 78;
	private  int chLbs = 78;

	public int getAliveInterval() {
		return aliveInterval;
	}

	public int getTagAliveTime() {
		return tagAliveTime;
	}

	/**
	 * Boolean properties use is-prefixed getters, so bean tools see the property names aesEnable,
	 * acsEnable and updatePageUnlock.
	 */
	public boolean isAesEnable() {
		return aesEnable;
	}

	public boolean isAcsEnable() {
		return acsEnable;
	}

	public int getNoiseCheckTime() {
		return noiseCheckTime;
	}

	public int getNoiseThreshold() {
		return noiseThreshold;
	}

	public int getLostTime() {
		return lostTime;
	}

	public int getBatteryIconMode() {
		return batteryIconMode;
	}

	public int getLogoDisplayTime() {
		return logoDisplayTime;
	}

	public int getBeaconLossLimit() {
		return beaconLossLimit;
	}

	public int getReactivationRetryLimit() {
		return reactivationRetryLimit;
	}

	public int getScanPeriodSet() {
		return scanPeriodSet;
	}

	public int getTapGoStartTime() {
		return tapGoStartTime;
	}

	public int getTapGoEndTime() {
		return tapGoEndTime;
	}

	public int getFlexibleDefault() {
		return flexibleDefault;
	}

	public boolean isUpdatePageUnlock() {
		return updatePageUnlock;
	}

	public int getStatusPeriod() {
		return statusPeriod;
	}

	public int getStatusCount() {
		return statusCount;
	}

	public int getLimitStatus() {
		return limitStatus;
	}

	public int getPageBackTime() {
		return pageBackTime;
	}

	public int getChAlive() {
		return chAlive;
	}

	public int getChLbs() {
		return chLbs;
	}

	/**
	 * Each setter assigns directly, with no range or consistency check.
	 */
	public void setAliveInterval(final int aliveInterval) {
		this.aliveInterval = aliveInterval;
	}

	public void setTagAliveTime(final int tagAliveTime) {
		this.tagAliveTime = tagAliveTime;
	}

	public void setAesEnable(final boolean aesEnable) {
		this.aesEnable = aesEnable;
	}

	public void setAcsEnable(final boolean acsEnable) {
		this.acsEnable = acsEnable;
	}

	public void setNoiseCheckTime(final int noiseCheckTime) {
		this.noiseCheckTime = noiseCheckTime;
	}

	public void setNoiseThreshold(final int noiseThreshold) {
		this.noiseThreshold = noiseThreshold;
	}

	public void setLostTime(final int lostTime) {
		this.lostTime = lostTime;
	}

	public void setBatteryIconMode(final int batteryIconMode) {
		this.batteryIconMode = batteryIconMode;
	}

	public void setLogoDisplayTime(final int logoDisplayTime) {
		this.logoDisplayTime = logoDisplayTime;
	}

	public void setBeaconLossLimit(final int beaconLossLimit) {
		this.beaconLossLimit = beaconLossLimit;
	}

	public void setReactivationRetryLimit(final int reactivationRetryLimit) {
		this.reactivationRetryLimit = reactivationRetryLimit;
	}

	public void setScanPeriodSet(final int scanPeriodSet) {
		this.scanPeriodSet = scanPeriodSet;
	}

	public void setTapGoStartTime(final int tapGoStartTime) {
		this.tapGoStartTime = tapGoStartTime;
	}

	public void setTapGoEndTime(final int tapGoEndTime) {
		this.tapGoEndTime = tapGoEndTime;
	}

	public void setFlexibleDefault(final int flexibleDefault) {
		this.flexibleDefault = flexibleDefault;
	}

	public void setUpdatePageUnlock(final boolean updatePageUnlock) {
		this.updatePageUnlock = updatePageUnlock;
	}

	public void setStatusPeriod(final int statusPeriod) {
		this.statusPeriod = statusPeriod;
	}

	public void setStatusCount(final int statusCount) {
		this.statusCount = statusCount;
	}

	public void setLimitStatus(final int limitStatus) {
		this.limitStatus = limitStatus;
	}

	public void setPageBackTime(final int pageBackTime) {
		this.pageBackTime = pageBackTime;
	}

	public void setChAlive(final int chAlive) {
		this.chAlive = chAlive;
	}

	public void setChLbs(final int chLbs) {
		this.chLbs = chLbs;
	}
}
