package io.fogcloud.sdk.easylink.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the EasyLink SDK (not served by any registry). Sends the Wi-Fi name, password and
 * extra data as UDP datagrams, one line each, to the device at the system property
 * easylink.device (host:port, localhost:30000 by default) until the device answers or runSecond
 * seconds pass. Callbacks come on the main thread.
 */
public class EasylinkP2P {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DatagramSocket socket;

    public EasylinkP2P(Context context) {
    }

    public void startEasyLink(EasyLinkParams params, EasyLinkCallBack callBack) {
        try {
            DatagramSocket sender = new DatagramSocket();
            socket = sender;
            new Thread(() -> send(sender, params, callBack)).start();
        } catch (SocketException e) {
            callBack.onFailure(-2, e.toString());
        }
    }

    public void stopEasyLink(EasyLinkCallBack callBack) {
        DatagramSocket running = socket;
        if (running != null) {
            running.close();
        }
        mainHandler.post(() -> callBack.onSuccess(0, "EasyLink stopped"));
    }

    private void send(DatagramSocket sender, EasyLinkParams params, EasyLinkCallBack callBack) {
        String[] device = System.getProperty("easylink.device", "localhost:30000").split(":");
        try {
            String text = params.ssid + "\n" + params.password + "\n" + params.extraData
                    + (params.isSendIP ? "\n" + InetAddress.getLocalHost().getHostAddress() : "");
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(data, data.length, new InetSocketAddress(device[0], Integer.parseInt(device[1])));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            sender.setSoTimeout(Math.max(1, params.sleeptime));
            long end = System.currentTimeMillis() + params.runSecond * 1000L;
            while (System.currentTimeMillis() < end) {
                sender.send(packet);
                try {
                    sender.receive(answer);
                    String msg = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                    mainHandler.post(() -> callBack.onSuccess(0, msg));
                    return;
                } catch (SocketTimeoutException e) {
                    // no answer yet: send again
                }
            }
            mainHandler.post(() -> callBack.onFailure(-1, "No device answered in " + params.runSecond + " s"));
        } catch (IOException e) {
            // A socket closed by stopEasyLink ends sending without a result.
            if (!sender.isClosed()) {
                mainHandler.post(() -> callBack.onFailure(-2, e.toString()));
            }
        } finally {
            sender.close();
        }
    }
}
