package com.selvarel.android.ambient.ambientDevice;

/**
 * A known device: its name and its address.
 */
public class AmbientDevice {
    private String mName;
    private String mAddress;

    public AmbientDevice(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }
}
