package com.miriza.sellerhelper.camera.usb;

import app.crash.Logger;

import logging.LogHolder;

import result.ErrorResult;
import result.ResultChecker;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * USB 软复位：对指定设备执行 USBDEVFS_RESET ioctl 强制复位 USB 设备。
 */
public abstract class UsbSoftReset {
	
	/**
	 * Set once by the static block below; when false, reset() returns false before touching the
	 * native method.
	 */
	public static volatile boolean libraryLoaded = false;
	
	/** libraryLoaded, under the name CameraActionRunnable reads it by. */
	public static volatile boolean ready = false;
	
	static {
		Object result;
		try {
			System.loadLibrary("usbreset");
			result = Boolean.TRUE;
		} catch (final Throwable e) {
			result = new ErrorResult(e);
		}
		final Throwable error = ResultChecker.getError(result);
		if (error != null) {
			Logger.debug("CAM", "UsbSoftReset.loadLibrary",
				"loadLibrary(usbreset) 失败: " + LogHolder.describe(error));
			libraryLoaded = false;
		} else {
			libraryLoaded = true;
		}
		ready = libraryLoaded;
	}
	
	/**
	 * 调用 native 封装，对指定 fd 执行 USBDEVFS_RESET ioctl。
	 * 成功返回 0，失败返回 -errno。
	 *
	 * @param fd 设备文件描述符（来自 UsbDeviceConnection.getFileDescriptor()）
	 * @return ioctl 返回值
	 */
	private static final native int nativeUsbReset(int fd);
	
	/**
	 * 强制复位指定 USB 设备。
	 * <p>
	 * 流程：openDevice 打开连接 → nativeUsbReset ioctl → close 连接。
	 *
	 * @param context 用于获取 UsbManager
	 * @param device  目标设备
	 * @return true=ioctl 成功且无异常；false=so 未加载/openDevice 失败/ioctl 失败/抛异常
	 */
	public static boolean reset(final Context context, final UsbDevice device) {
		if (!libraryLoaded) {
			Logger.debug("CAM", "UsbSoftReset.reset",
				"libusbreset 未加载，跳过软复位 device=" + device.getDeviceName());
			return false;
		}
		
		final Object usbService = context.getSystemService(Context.USB_SERVICE);
		// The instanceof test also turns a null service into a null manager.
		final UsbManager usbManager = (usbService instanceof UsbManager) ? (UsbManager)usbService : null;
		if (usbManager == null) {
			return false;
		}
		
		UsbDeviceConnection connection = null;
		try {
			connection = usbManager.openDevice(device);
			if (connection == null) {
				// 设备消失/无权限，直接放弃软复位
				Logger.debug("CAM", "UsbSoftReset.reset",
					"openDevice 返回 null（无权限或设备消失）device=" + device.getDeviceName());
				return false;
			}
			// The descriptor belongs to the connection and is valid only until the finally block
			// closes it.
			final int fd = connection.getFileDescriptor();
			final int ret = nativeUsbReset(fd);
			if (ret == 0) {
				Logger.debug("CAM", "UsbSoftReset.reset",
					"USBDEVFS_RESET 成功 device=" + device.getDeviceName()
						+ " VID=0x" + String.format("%04X", device.getVendorId())
						+ " PID=0x" + String.format("%04X", device.getProductId()));
				return true;
			} else {
				// The native call returns -errno, so negating gives the positive code: rc=-5 logs
				// errno=5.
				Logger.debug("CAM", "UsbSoftReset.reset",
					"USBDEVFS_RESET 失败 rc=" + ret + " errno=" + (-ret) + " device=" + device.getDeviceName());
				return false;
			}
		} catch (final Throwable e) {
			Logger.debug("CAM", "UsbSoftReset.reset",
				"软复位异常 device=" + device.getDeviceName() + ": " + LogHolder.describe(e));
			return false;
		} finally {
			// Runs on every path after a successful openDevice, including the ioctl failure and
			// exception paths.
			if (connection != null) {
				try {
					connection.close();
				} catch (final Throwable ignored) {
				}
			}
		}
	}
}
