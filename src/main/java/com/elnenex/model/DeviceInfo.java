package com.elnenex.model;

/**
 * Device and app facts sent with reports; filled by AppUtils.getDeviceInfo.
 */
public class DeviceInfo {
	public String uuid;
	public String osInfo;
	public String brand;
	public String model;
	public String fingerprint;
	public String cpuHardware;
	public String versionCode;
	public String versionName;
	public String cpuBits;
	public String channel;
	public String envId;
	public String envVersion;
	public String envName;
	public String envType;
	public String readyId;
	public String readyVersion;
}
