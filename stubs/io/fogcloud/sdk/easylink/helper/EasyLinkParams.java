package io.fogcloud.sdk.easylink.helper;

/** Stand-in of the EasyLink SDK (not served by any registry): what startEasyLink sends to the device. */
public class EasyLinkParams {
    public String ssid;
    public String password;
    /** Milliseconds between two sends. */
    public int sleeptime;
    /** Seconds to wait for the device's answer. */
    public int runSecond;
    /** Also send the phone's own address. */
    public boolean isSendIP;
    public String extraData;
}
