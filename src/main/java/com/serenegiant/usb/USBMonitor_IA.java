/*
 * Declares an empty final class in the usb package with no members.
 */
package com.serenegiant.usb;

public final class USBMonitor_IA {
}
