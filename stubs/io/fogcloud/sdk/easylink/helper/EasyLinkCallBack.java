package io.fogcloud.sdk.easylink.helper;

/** Stand-in of the EasyLink SDK (not served by any registry): results, on the main thread. */
public interface EasyLinkCallBack {
    void onSuccess(int code, String msg);

    void onFailure(int code, String msg);
}
