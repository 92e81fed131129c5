/*
 * Singleton around Ion that builds HTTP requests against a base URL read from generalPreferences,
 * falling back to SVCLOUD_URL when nothing is stored. get(Context) must run once before get()
 * returns anything. req joins base and path and hands back an Ion builder for the caller to
 * finish. isIntegrationAllowed uses req to ask the server's GraphQL endpoint whether an outside
 * URL may receive uploads, and blocks until it answers.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.content.Context;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;

public class IonClient {
    /**
     * The context given to the first get(Context) call is kept for every later request, because
     * later calls don't replace the instance.
     */
    private Context _context;
    private static IonClient _instance = null;
    public static final String SVCLOUD_URL = "https://api.scancloud.example";
    /** generalPreferences key that moves SVCLOUD_URL, e.g. to the cloud stand-in on this machine. */
    public static final String SVCLOUD_URL_KEY = "svcloudUrlKey";


    private IonClient(Context context) {
        _context = context;
    }

    /**
     * Returns null until get(Context) has created the instance.
     */
    public static IonClient get() {
        return _instance;
    }

    public static IonClient get(Context context) {
        if (_instance == null) {
            _instance = new IonClient(context);
        }
        return _instance;
    }

    public Builders.Any.B req(String type, String url) {
        return req(type, getSvcloudURL(), url);
    }

    /**
     * Read again on every call, so a changed stored value applies to the next request.
     */
    public String getSvcloudURL() {
        return _context.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE).getString(SVCLOUD_URL_KEY, SVCLOUD_URL);
    }

    public Builders.Any.B req(String type, String baseURL, String path) {
        String url = getURL(baseURL, path);
        SVLogger.d("IonClient#req", String.format("SVCLOUD_URL is %s, target URL is %s", SVCLOUD_URL, url));
        return Ion.with(_context).load(type, url);
    }

    private String getURL(String path) {
        return getURL(SVCLOUD_URL, path);
    }

    private String getURL(String baseURL, String path) {
        return baseURL + path;
    }

    // Will send a request to the server, confirming if the supplied URL is an endpoint which is in the system.
    // URLs are considered case sensitive.
    public Boolean isIntegrationAllowed(String incomingURL) {
        SVLogger.d("IonClient#isIntegrationAllowed", String.format("Checking if URL %s is allowed.", incomingURL));
        // When WifiDirectModeManager reports no usable connection, the answer is false and no
        // request is made.
        if(!isConnected()) {
            return false;
        }

        if (incomingURL != null) {
            // The configured base URL is allowed outright with no round trip, and a null URL falls
            // through to false.
            if (incomingURL.equals(getSvcloudURL())) {
                return true;
            }

            try {
                SVLogger.d("IonClient#isIntegrationAllowed", "Constructing request now.");
                JsonObject json = new JsonObject();
                JsonObject variables = new JsonObject();
                variables.addProperty("url", incomingURL);
                json.add("variables", variables);
                json.addProperty("query", "query isEndpointAllowed($url: String!) { allowedEndpoint(url: $url) }");

                Builders.Any.F postBuilder =
                        req("POST", "/graphql/endpoint")
                                .setJsonObjectBody(json);

                // get() blocks the calling thread until the request completes or fails; failures
                // come out as exceptions caught below.
                Response<JsonObject> response =
                        postBuilder.asJsonObject().withResponse().get();

                if (response != null) {
                    SVLogger.d("IonClient#isIntegrationAllowed", "Response received.");
                    HeadersResponse headers = response.getHeaders();
                    JsonObject body = response.getResult();
                    if (headers != null && body != null) {
                        SVLogger.d("IonClient#isIntegrationAllowed", String.format("Response: HTTP status code: %s", headers.code()));
                        if (headers.code() == 200) {
                            // Expects a body like {"data":{"allowedEndpoint":true}}; a missing
                            // field gives an NPE and a JSON null throws, and both end as false
                            // through the catch.
                            Boolean allowed = body.getAsJsonObject("data").get("allowedEndpoint").getAsBoolean();
                            SVLogger.d("IonClient#isIntegrationAllowed", String.format("Is this integration URL allowed? %s %s", incomingURL, allowed));
                            return allowed;
                        }
                    }
                }
            } catch (Exception err) {
                SVLogger.e("IonClient#isIntegrationAllowed", "Error", err);
            }
        }

        // Reached for a null URL, a non-200 status, a missing response or body, or any exception.
        return false;
    }

    private boolean isConnected() {
        return WifiDirectModeManager.get(_context).isConnectedAndNotInDirectMode();
    }
}
