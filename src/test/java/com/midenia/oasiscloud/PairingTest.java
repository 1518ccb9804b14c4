/*
 * Runs pairing end to end on the host. A DeviceStandIn on UDP port 30000 answers with its serial,
 * and the cloud at the port of webservice_url is either a CloudStandIn or a local HttpServer that
 * returns set answers. pair() presses the pair button and polls the main looper until a new
 * AlertDialog appears. The tests then check dialog texts, bound serials, the forwarded WebView
 * cookie, reload counts, the button's Sending and Close labels, the timeout, back handling, the
 * cookie proxy's policy and HttpsTrustManager's refusal of a self-signed chain.
 */
package com.midenia.oasiscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Read from webservice_url, so CloudStandIn and the local HttpServer both listen on the port
     * the app sends its bind requests to.
     */
    private final int cloudPort = URI.create(string(R.string.webservice_url)).getPort();
    private DeviceStandIn device;
    private MainActivity activity;

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @After
    public void stopDevice() throws InterruptedException {
        // JUnit calls this after each test, and startDevice calls it before each new device; close
        // waits for the listening thread, so port 30000 is free for the next DeviceStandIn.
        if (device != null) {
            device.close();
        }
    }

    private void startDevice(String serial) throws Exception {
        stopDevice();
        device = new DeviceStandIn(30000, serial).start();
    }

    private TextView openPairingScreen(String ssid, String password) {
        // Built once per test and then reused, so repeated pairings share one activity, WebView
        // and EasyLinkFragment; only the two fields are refilled on each call.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.EasyLinkButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) activity.findViewById(R.id.ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.psw)).setText(password);
        return activity.findViewById(R.id.EasylinkPairButton);
    }

    /** Presses pair and returns the message of the dialog that the server's answer brings. */
    private String pair() throws InterruptedException {
        // The previous dialog is kept so that the loop can spot a new one even after earlier
        // pairings in the same test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        openPairingScreen("home", "secret").performClick();
        // 200 rounds of 25 ms give the UDP and HTTP answers about 5 s of real time, and each idle
        // runs whatever was posted to the main looper. If no dialog comes, the old dialog's
        // message is returned, or a NullPointerException is thrown when there was none.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pairsTwoDevicesInTurnAndBindsEachWithTheWebViewSession() throws Exception {
        CloudStandIn cloud = new CloudStandIn(cloudPort);
        try {
            // Set in the WebView's jar for the cloud's origin; lastCookie later shows that the
            // bind requests carried it.
            CookieManager.getInstance().setCookie("http://localhost:" + cloudPort + "/", "session=user1");
            startDevice("SN-A");
            assertEquals(string(R.string.BindingSuccess), pair());
            startDevice("SN-B");
            assertEquals(string(R.string.BindingSuccess), pair());
            // SN-B is paired again, CloudStandIn answers Status 2 for a serial it already holds,
            // and the app shows that answer as MappingComplete.
            assertEquals(string(R.string.MappingComplete), pair());

            assertEquals(Set.of("SN-A", "SN-B"), cloud.boundDevices.keySet());
            assertEquals("session=user1", cloud.lastCookie);
            // One reload for each of the three cloud answers.
            assertEquals(3, shadowOf(activity.webView).getReloadInvocations());
            // After each result the button is back to its Sending label, ready for another round.
            assertEquals(string(R.string.Sending), openPairingScreen("home", "secret").getText().toString());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void failedUnknownAndNonJsonAnswersShowTheirMessages() throws Exception {
        // A one-element array lets the handler read whichever answer the test set last.
        String[] answer = new String[1];
        // This server uses the cloud's port, so it cannot run alongside a CloudStandIn;
        // HttpServer.create throws BindException while the port is taken.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", cloudPort), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            startDevice("SN-C");
            // Status -3 shows BindingFailed followed by the Exception text.
            answer[0] = "{\"Status\":-3,\"Exception\":\"no such account\"}";
            assertEquals(string(R.string.BindingFailed) + "no such account", pair());
            // Status 7 is neither of the tested codes and shows UnknowBinding with nothing
            // appended.
            answer[0] = "{\"Status\":7}";
            assertEquals(string(R.string.UnknowBinding), pair());
            // A body that is not JSON is appended to UnknowBinding exactly as received.
            answer[0] = "Service Unavailable";
            assertEquals(string(R.string.UnknowBinding) + "Service Unavailable", pair());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void blankFieldsTimeoutCloseAndBack() {
        // The password is a single space, so the click only shows the SSIDEmpty toast, and the
        // button keeps its Sending label.
        TextView pairButton = openPairingScreen("home", " ");
        pairButton.performClick();
        assertEquals(string(R.string.SSIDEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.Sending), pairButton.getText().toString());

        // No device answers: the countdown ends in the timeout toast; Close stops pairing.
        openPairingScreen("home", "secret");
        // With no device listening, pairing starts and the button turns into Close.
        pairButton.performClick();
        assertEquals(string(R.string.Close), pairButton.getText().toString());
        // 21 s of simulated main-looper time runs the countdown past its end, which shows the
        // MappingTimeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(string(R.string.MappingTimeout), ShadowToast.getTextOfLatestToast());
        // Close stops pairing and restores the Sending label.
        pairButton.performClick();
        assertEquals(string(R.string.Sending), pairButton.getText().toString());

        // Back while pairing stops it and returns to the main screen.
        pairButton.performClick();
        // Back during pairing must stop it as well: the label is reset, the counter hidden, the
        // frame gone and the reload button shown.
        activity.findViewById(R.id.EasylinkBackButton).performClick();
        assertEquals(string(R.string.Sending), pairButton.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewCounter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.EasyLinkFrame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reloadButton).getVisibility());
    }

    @Test
    public void aFailedPairingLeavesNoTimerToEndTheNextOne() throws InterruptedException {
        TextView pairButton = openPairingScreen("home", "secret");
        ((EasyLinkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.EasyLinkFrame)).countDownDuration = 1;
        // With countDownDuration at 1, the timer of this failed round would fall due inside the
        // next round if it were never cancelled.
        pairButton.performClick();
        // No device answers: the SDK fails after a second of real time, while the paused clock
        // keeps the countdown running.
        for (int i = 0; i < 200 && pairButton.getText().toString().equals(string(R.string.Close)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idle() runs due tasks without moving the paused clock, so it was the failure, not the
        // countdown, that reset the label.
        assertEquals(string(R.string.Sending), pairButton.getText().toString());
        // The clock moves only in idleFor: 500 ms here and 700 ms after the next press. A leftover
        // timer would then have run 1200 ms and a fresh one 700 ms, so only a leftover could have
        // ended, and the visible counter and missing toast show that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pairButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewCounter).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Stops the second round so that no pairing keeps running after the test.
        pairButton.performClick();
    }

    @Test
    public void cookiesFollowThePolicyAndUntrustedChainsAreRefused() throws Exception {
        URI uri = URI.create("http://localhost:" + cloudPort + "/device");
        // ACCEPT_NONE refuses the cookie; the get below sees only session=user2, which shows
        // ignored=1 never reached the WebView's jar.
        new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_NONE).put(uri, Map.of("Set-Cookie", List.of("ignored=1")));
        WebkitCookieManagerProxy proxy = new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL);
        proxy.put(uri, Map.of("Set-Cookie", List.of("session=user2")));
        assertEquals(Map.of("Cookie", List.of("session=user2")), proxy.get(uri, Map.of()));

        try (InputStream pem = getClass().getResourceAsStream("/untrusted.pem")) {
            X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
            // A chain made only of the self-signed certificate in untrusted.pem must be refused
            // with CertificateException.
            assertThrows(CertificateException.class, () ->
                    new EasyLinkFragment.HttpsTrustManager().checkServerTrusted(new X509Certificate[]{selfSigned}, "ECDHE_ECDSA"));
        }
    }
}
