/*
 * Drives the EasyLink Wi-Fi pairing screen. The pair button's label is the state: when it equals
 * the Sending string, a press starts pairing with the entered SSID and password plus a 20-second
 * countdown, and any other label makes a press stop pairing. On a successful EasyLink callback the
 * reply goes to resultHandler, which reads the device's IP and DeviceSN and calls bindDevice.
 * bindDevice sends them, with the activity's latitude and longitude, to the web service over
 * Volley. StartConnection sets the label to Close, while StopConnection and the failure callback
 * set it back to Sending.
 */
package com.midenia.oasiscloud;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.fogcloud.sdk.easylink.api.EasylinkP2P;
import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyLinkFragment extends Fragment {


    View view;
    /**
     * Host activity, cast in onCreateView; it supplies the location, the reload button, the result
     * dialog and the content reload.
     */
    MainActivity mainactivity;
    TextView EasylinkBackButton, EasylinkPairButton, textViewCounter;
    EditText psw, ssid;
    EasylinkP2P elp2p;
    /**
     * Filled by resultHandler from the pairing reply and joined into the query that bindDevice
     * sends.
     */
    String DeviceSN,IP;
    /**
     * Cleared by the stop paths; the next onTick then sees false and cancels the countdown.
     */
    boolean isCounterOn = false;
    /**
     * Countdown length in seconds, also given to EasyLink as its run time.
     */
    Integer countDownDuration = 20;
    CountDownTimer countDownTimer;
    /**
     * The most recent toast, kept so that a new message can cancel it at once instead of queuing
     * behind it.
     */
    private Toast toast;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Applies the saved language before inflating, so the inflated text uses it.
        MainActivity.LanguageHelper.changeLanguage(getContext(), MainActivity.LanguageHelper.getLanguage(getContext()));

        view = inflater.inflate(R.layout.fragment_easy_link, container, false);
        mainactivity = (MainActivity) getActivity();
        elp2p = new EasylinkP2P(getActivity());

        psw = view.findViewById(R.id.psw);
        ssid = view.findViewById(R.id.ssid);
        textViewCounter = view.findViewById(R.id.textViewCounter);

        EasylinkPairButton = view.findViewById(R.id.EasylinkPairButton);
        // Uses non-short-circuit &, so all three lookups are tested, and the listener is attached
        // only when none of them is null.
        if ((EasylinkPairButton != null) & (psw != null) & (ssid != null)) {

            EasylinkPairButton.setOnClickListener(v -> {

                // The label decides the action: Sending means idle, so the press starts pairing;
                // any other label, such as Close, means the press stops it.
                String strButtonText = EasylinkPairButton.getText().toString();

                // A blank SSID or password, after trimming, stops a press that would start pairing,
                // before any timer or pairing starts. A press that stops pairing goes on.
                if (strButtonText.equalsIgnoreCase(getString(R.string.Sending)) && ((ssid.getText().toString().trim().equals("")) || (psw.getText().toString().trim().equals("")))) {
                    showShortToast(getString(R.string.SSIDEmpty));
                    return;
                }

                if(strButtonText.equalsIgnoreCase(getString(R.string.Sending))) {
                    // 20 × 1000 = 20000 ms in total with a tick every 1000 ms, so the text shows
                    // the whole seconds left, counting down from about 20.
                    countDownTimer = new CountDownTimer(countDownDuration * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            if(isCounterOn) {
                                textViewCounter.setText(getString(R.string.WatiingConnection) + millisUntilFinished / 1000);
                            }
                            else
                            {
                                cancel();
                            }
                        }
                        public void onFinish() {
                            showShortToast(getString(R.string.MappingTimeout));
                            textViewCounter.setVisibility(View.INVISIBLE);
                        }
                    }.start();
                    // The timer delivers its ticks through the looper, so this flag is already
                    // true when the first tick checks it.
                    isCounterOn = true;
                    textViewCounter.setVisibility(View.VISIBLE);
                    StartConnection(elp2p);
                }
                else
                {
                    isCounterOn = false;
                    textViewCounter.setVisibility(View.INVISIBLE);
                    StopConnection(elp2p);
                }
            });
        }

        // Hides the activity's reload button while this screen is open; the back button shows it
        // again.
        mainactivity.findViewById(R.id.reloadButton).setVisibility(View.INVISIBLE);
        EasylinkBackButton = view.findViewById(R.id.EasylinkBackButton);

        EasylinkBackButton.setOnClickListener(v -> {

            // A label other than Sending means pairing is running, so it is stopped before
            // leaving. Pressing back while idle skips StopConnection.
            if(!EasylinkPairButton.getText().toString().equalsIgnoreCase(getString(R.string.Sending))) {
                isCounterOn = false;
                textViewCounter.setVisibility(View.INVISIBLE);
                StopConnection(elp2p);
            }
            mainactivity.findViewById(R.id.reloadButton).setVisibility(View.VISIBLE);
            // Hides the frame that holds this fragment; the fragment itself is not removed.
            mainactivity.findViewById(R.id.EasyLinkFrame).setVisibility(View.GONE);
        });


        return view;
    }


    /**
     * Pairing results reach bindDevice through this handler rather than directly from the
     * EasyLink callback. It is bound to the looper of the thread that constructs the fragment.
     */
    private final Handler resultHandler = new Handler(new Handler.Callback() {
        // Only what == 1, which send2handler posts on EasyLink success, is handled. Other codes
        // are ignored but still count as handled, because the method returns true.
        public boolean handleMessage(Message msg) {


            if (msg.what == 1) {

                try {
                    // Brackets turn a single object, or objects separated by commas, into an
                    // array; for example {"IP":"a"} parses as [{"IP":"a"}].
                    JSONArray jsonArr = new JSONArray("[" + msg.obj.toString().trim() + "]");

                    // If there are several entries, each one overwrites IP and DeviceSN, so the
                    // last entry is the one that gets bound.
                    for (int j = 0; j < jsonArr.length(); ++j) {

                        JSONObject jsonObj = jsonArr.getJSONObject(j);
                        IP = jsonObj.getString("IP");
                        // ExtraData holds JSON as a string; it is wrapped the same way, and
                        // DeviceSN is read from element 0.
                        JSONArray ExtraData = new JSONArray("[" + jsonObj.getString("ExtraData") + "]");
                        JSONObject ExtraDataObj = ExtraData.getJSONObject(0);
                        DeviceSN = ExtraDataObj.getString("DeviceSN");
                    }

                    Log.d("EasyLink配網", "DeviceSN=" + DeviceSN + "&IP=" + IP + "&model=c5tm&latitude=" + mainactivity.latitude + "&longitude=" + mainactivity.longitude);
                    // Gives a query such as DeviceSN=X&IP=Y&model=c5tm&latitude=…&longitude=…,
                    // which bindDevice appends to the web service URL.
                    bindDevice("DeviceSN=" + DeviceSN + "&IP=" + IP + "&model=c5tm&latitude=" + mainactivity.latitude + "&longitude=" + mainactivity.longitude);

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.v("錯誤:", e.toString());
                    // The UI returns to idle, as bindDevice does once a reply is parsed.
                    StopConnection(elp2p);
                    textViewCounter.setVisibility(View.INVISIBLE);
                }

            }

            return true;
        }
    });

    /**
     * Puts the button in its Close state first, so the next press stops pairing. Then it starts
     * EasyLink with the trimmed SSID and password, sleeptime 20, a run time equal to
     * countDownDuration, and the mqtt string as extra data.
     */
    private void StartConnection(EasylinkP2P elp2p) {
        EasylinkPairButton.setText(getString(R.string.Close));
        EasylinkPairButton.setBackgroundResource(R.drawable.radius30_red_bg);
        EasyLinkParams params = new EasyLinkParams();
        params.ssid = ssid.getText().toString().trim();
        params.password = psw.getText().toString().trim();
        params.sleeptime = 20;
        params.runSecond = countDownDuration;
        params.isSendIP = false;
        params.extraData = getString(R.string.mqtt);

        elp2p.startEasyLink(params, new EasyLinkCallBack() {
            @Override
            public void onSuccess(int code, String msg) {

                Log.d("EasyLink配網", msg);
                // Only forwards the reply here; parsing and all UI updates happen in
                // resultHandler.
                send2handler(1, msg);
                // Stops the countdown so that no timeout toast follows a success. The counter text
                // is hidden later, by bindDevice or by the JSON error path.
                countDownTimer.cancel();

            }

            @Override
            public void onFailure(final int code, String msg) {

                Log.d("EasyLink配網", msg);
                // Cancelled here too, so that this countdown cannot end a later pairing.
                countDownTimer.cancel();
                // isCounterOn stays true here. It has no effect because the timer is already
                // cancelled, and the next start sets it again.
                textViewCounter.setVisibility(View.GONE);
                EasylinkPairButton.setText(getString(R.string.Sending));
                EasylinkPairButton.setBackgroundResource(R.drawable.radius30_blue_bg);
            }

        });
    }

    /**
     * Returns the button to its Sending label and blue background, cancels the countdown and stops
     * EasyLink. Each caller reaches it only after a start has created countDownTimer.
     */
    private void StopConnection(EasylinkP2P elp2p) {
        EasylinkPairButton.setText(getString(R.string.Sending));
        EasylinkPairButton.setBackgroundResource(R.drawable.radius30_blue_bg);
        countDownTimer.cancel();
        // The UI is reset before this callback runs. A failure to stop is only logged.
        elp2p.stopEasyLink(new EasyLinkCallBack() {
            @Override
            public void onSuccess(int code, String msg) {
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d("EasyLine WIFI連線", msg);

            }
        });
    }

    /**
     * Queues the code and data on resultHandler, so handleMessage runs on that handler's looper
     * rather than on the callback's thread.
     */
    private void send2handler(int what, String data) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = data;
        resultHandler.sendMessage(msg);
    }

    /**
     * Prints each certificate's subject, issuer and serial number to standard output, then passes
     * the decision to the platform's default X509 trust manager. Any CertificateException it
     * throws propagates and rejects the chain.
     */
    public static class HttpsTrustManager implements X509TrustManager {
        private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

        // Platform trust manager that performs the actual certificate validation
        private static X509TrustManager systemTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store. The
                // lookup is repeated on every check, and the first X509TrustManager found is used.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                // A lookup failure becomes a CertificateException, so the check fails instead of
                // passing.
                throw new CertificateException(e);
            }
            // Reached when the factory returns no X509TrustManager.
            throw new CertificateException("No system trust manager");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            for (X509Certificate certificate : certificates) {
                System.out.println("Client certificate information:");
                System.out.println("Subject DN:" + certificate.getSubjectDN());
                System.out.println("Issuer DN:" + certificate.getIssuerDN());
                System.out.println("Serial number:" + certificate.getSerialNumber());
                System.out.println();
            }
            systemTrustManager().checkClientTrusted(certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            for (X509Certificate certificate : certificates) {
                System.out.println("Server certificate information:");
                System.out.println("Subject DN:" + certificate.getSubjectDN());
                System.out.println("Issuer DN:" + certificate.getIssuerDN());
                System.out.println("Serial number:" + certificate.getSerialNumber());
                System.out.println();
            }
            systemTrustManager().checkServerTrusted(certificates, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return EMPTY_CERTIFICATES;
        }

        /**
         * Wraps a new instance in a TLS context and makes its socket factory the default for every
         * later HttpsURLConnection in the process. If TLS setup fails, only the stack trace is
         * printed and the previous default stays.
         */
        public static void installAsDefault() {
            TrustManager[] trustManagers = new TrustManager[]{new HttpsTrustManager()};
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a GET to webservice_url + "&" + deviceQuery and shows a dialog chosen by the reply's
     * Status: 1 gives BindingSuccess, 2 gives MappingComplete, -3 gives BindingFailed plus the
     * Exception text, and anything else gives UnknowBinding plus that text.
     */
    private void bindDevice(final String deviceQuery) {
        // Each call creates a new request queue, stopped once its one request has finished.
        RequestQueue queue = Volley.newRequestQueue(requireContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        // Replaces the process-wide HTTPS socket factory each time a device is bound.
        HttpsTrustManager.installAsDefault();
        // Sets a WebkitCookieManagerProxy with ACCEPT_ALL as the JVM-wide cookie handler,
        // replacing any earlier one on every call.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL));
        StringRequest bindRequest = new StringRequest(
                Request.Method.GET, getString(R.string.webservice_url) + "&" + deviceQuery,
                response -> {
                    try {

                        JSONObject JsonObject = new JSONObject(response);
                        // Stays empty unless the reply has an Exception field; it is appended only
                        // to the failure and unknown messages.
                        String strExp = "";
                        if (JsonObject.has("Exception"))
                            strExp = JsonObject.getString("Exception");

                        // Status is compared as text after lowercasing, so only the exact strings
                        // 1, 2 and -3 select a specific message.
                        switch (JsonObject.getString("Status").toLowerCase()) {
                            case "1":
                                mainactivity.showGlobalDialog(getString(R.string.BindingSuccess));
                                break;
                            case "2":
                                mainactivity.showGlobalDialog(getString(R.string.MappingComplete));
                                break;
                            case "-3":
                                mainactivity.showGlobalDialog(getString(R.string.BindingFailed) + strExp);
                                break;
                            default:
                                mainactivity.showGlobalDialog(getString(R.string.UnknowBinding) + strExp);
                                break;
                        }
                    } catch (Throwable tx) {
                        mainactivity.showGlobalDialog(getString(R.string.UnknowBinding) + response);
                    }
                    // Runs after every reply, whether parsed or not, but not on a network error,
                    // which is only logged.
                    mainactivity.reloadContent();
                },
                error -> Log.v("response 錯誤: ", error.toString())
        );

        // Resets the pairing UI and stops EasyLink as soon as the request is built, before any
        // reply arrives.
        StopConnection(elp2p);
        textViewCounter.setVisibility(View.INVISIBLE);
        queue.add(bindRequest);
    }

    /**
     * Cancels the previous toast so that messages replace each other instead of queuing, then
     * shows the new one at the top of the screen.
     */
    private void showShortToast(String msg) {
        if(toast!=null)
        {
            toast.cancel();
        }
        toast=Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP,0,0);
        toast.show();

        // Cuts this toast off after 2 s, whatever its own duration. A newer toast is left alone.
        final Toast shown = toast;
        // This Handler uses the looper of the thread that called showShortToast.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                shown.cancel();
            }
        }, 2000);
    }

}
