/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (the library is not served here).
 * Returns the drivers registered for the devices the UsbManager lists; a device stand-in
 * registers its driver when it plugs in and unregisters it when it unplugs.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private static final Map<String, UsbSerialDriver> DRIVERS = new ConcurrentHashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public static void registerDriver(UsbSerialDriver driver) {
        DRIVERS.put(driver.getDevice().getDeviceName(), driver);
    }

    public static void unregisterDriver(UsbDevice device) {
        DRIVERS.remove(device.getDeviceName());
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> found = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialDriver driver = DRIVERS.get(device.getDeviceName());
            if (driver != null) found.add(driver);
        }
        return found;
    }
}
