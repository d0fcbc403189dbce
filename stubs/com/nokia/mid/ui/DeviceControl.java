/*
 * Stand-in for the Nokia UI API's DeviceControl: there is no vibrator, so startVibra only says on
 * standard output that it vibrates.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("vibrate " + freq + " " + duration + " ms");
	}
}
