package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl. The emulated phone has no vibrator,
 * so there is nothing to stop.
 */
public final class DeviceControl {

	private DeviceControl() {
	}

	public static void stopVibra() {
	}
}
