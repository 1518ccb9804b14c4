/*
 * Bridges java.net cookie handling to the WebView's cookie jar. put copies accepted Set-Cookie and
 * Set-Cookie2 values into that jar, and get returns all of the jar's cookies for the URI as a
 * single Cookie header. Neither override touches the parent's own store, which the parent builds
 * because null is passed.
 */
package com.midenia.oasiscloud;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieManager whose store is the WebView's android.webkit.CookieManager, so that
 * HTTP requests made outside the WebView carry its session and keep the cookies they are given.
 */
public class WebkitCookieManagerProxy extends CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
    /**
     * Kept here because java.net.CookieManager offers no getter for its policy, and put needs the
     * policy to decide.
     */
    private final CookiePolicy cookiePolicy;

    public WebkitCookieManagerProxy(CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
        this.cookiePolicy = cookiePolicy;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // The policy judges the first cookie that HttpCookie.parse finds in the value,
                    // and the raw value is then stored as received; a value parse cannot read
                    // makes it throw IllegalArgumentException, which ends the whole put.
                    if (cookiePolicy.shouldAccept(uri, HttpCookie.parse(value).get(0))) {
                        webkitCookieManager.setCookie(uri.toString(), value);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // getCookie gives every name=value pair for the URL joined by "; ", or null when there is
        // none; null becomes an empty map, so no Cookie header is added. requestHeaders are not
        // consulted.
        String cookies = webkitCookieManager.getCookie(uri.toString());
        if (cookies == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }
}
