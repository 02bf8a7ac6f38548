/*
 * Turns Android USB and storage broadcasts into calls on a single UsbListener. The constructor
 * registers three receivers on the given context: one for USB device attach and detach, one for
 * replies to USB permission requests, and one for media mount and unmount. requestPermission asks
 * the system about connected devices, and the answers come back through the permission receiver.
 * finishUsbHelper unregisters all three receivers and should be called on the same helper once it
 * is no longer needed.
 */
package com.britenia.sunday.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class USBHelper {

    /**
     * onUsbMounted and onUsbUnMounted are raised by both the device receiver and the media
     * receiver, so one inserted stick may produce two mount calls.
     */
    public interface UsbListener {
        void onGetUsbPermission();

        void onDenyUsbPermission();

        void onUsbMounted();

        void onUsbUnMounted();
    }

    private static final String ACTION_USB_PERMISSION = "com.britenia.usb.PERMISSION";

    private Context mContext;
    private UsbListener usbListener;
    private BroadcastReceiver mUsbReceiver;
    private BroadcastReceiver permissionReceiver;
    private BroadcastReceiver mediaReceiver;

    /**
     * Registration happens inside the constructor, so broadcasts can reach the listener as soon as
     * construction returns.
     */
    public USBHelper(Context mContext, UsbListener usbListener) {
        this.mContext = mContext;
        this.usbListener = usbListener;
        registerReceiver();
    }

    private void registerReceiver() {
        mUsbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        if (usbListener != null) {
                            usbListener.onUsbMounted();
                        }
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        if (usbListener != null) {
                            usbListener.onUsbUnMounted();
                        }
                        break;
                }
            }
        };
        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, usbDeviceStateFilter);

        // The filter matches only the private action that requestPermission places in its
        // PendingIntent, so this receiver hears only replies to those requests.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A grant with no device in the extras produces no callback at all, while a denial
                // calls onDenyUsbPermission whether or not a device is present.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        if (usbListener != null) {
                            usbListener.onGetUsbPermission();
                        }
                    }
                } else {
                    if (usbListener != null) {
                        usbListener.onDenyUsbPermission();
                    }
                }
            }
        };
        mContext.registerReceiver(permissionReceiver, filter);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file-scheme data URI, and an IntentFilter that lists no
        // scheme would not match them.
        mediaFilter.addDataScheme("file");
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_MEDIA_MOUNTED:
                        if (usbListener != null) {
                            usbListener.onUsbMounted();
                        }
                        break;
                    case Intent.ACTION_MEDIA_UNMOUNTED:
                        if (usbListener != null) {
                            usbListener.onUsbUnMounted();
                        }
                        break;
                }
            }
        };
        mContext.registerReceiver(mediaReceiver, mediaFilter);
    }

    /**
     * Returns silently when the USB service is unavailable, so the listener gets no call in that
     * case.
     */
    public void requestPermission() {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        // The same PendingIntent is used for every device, so each device's answer arrives as a
        // separate broadcast.
        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        for (UsbDevice device : devices.values()) {
            // Devices that already have permission are skipped; if every device is permitted, no
            // request is made and no callback follows.
            if (!manager.hasPermission(device)) {
                manager.requestPermission(device, usbPermissionIntent);
            }
        }
    }

    /**
     * Each unregister is wrapped separately, so a failure on one receiver, for example one already
     * unregistered by an earlier call, does not stop the others from being removed.
     */
    public void finishUsbHelper() {
        // 注销 USB 相关的广播
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            // ignore
        }
        try {
            mContext.unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
        }
        try {
            mContext.unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
        }

    }


}
