/*
 * One-shot background request that posts a GraphQL query with optional variables and hands the
 * JSON reply to a callback. doInBackground runs query off the main thread, where the call blocks
 * until the reply arrives. onPostExecute then passes the result, or null, to the callback on the
 * main thread. Variables must be added before execute, which an AsyncTask allows only once.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;

class GraphQLTask extends AsyncTask<Void, Void, JsonObject> {
    private String queryString;
    private GraphQLCallback callback;
    /**
     * Default endpoint, used when no URL or an empty one is given.
     */
    private String url = "https://api.tread-cloud.example";
    private JsonObject variables;

    public GraphQLTask(String queryString, GraphQLCallback callback) {
        this.queryString = queryString;
        this.callback = callback;
    }

    public GraphQLTask(String url, String queryString, GraphQLCallback callback) {
        if (url != null && !url.equals("")) {
            this.url = url;
        }
        this.queryString = queryString;
        this.callback = callback;
    }

    /**
     * Creates the variables object on first use; a repeated name overwrites its earlier value.
     */
    public void addVariable(String varName, String value) {
        if (variables == null) {
            variables = new JsonObject();
        }

        variables.addProperty(varName, value);
    }

    @Override
    protected JsonObject doInBackground(Void... params) {
        return query(queryString, variables);
    }

    @Override
    protected void onPostExecute(JsonObject res) {
        if (callback != null) {
            callback.call(res);
        }
    }

    /**
     * Returns null unless the URL passes isIntegrationAllowed, the query is non-null, both headers
     * and body come back, and the status is exactly 200; any exception is logged and also yields
     * null. The body sent is {"query": ..., "variables": {...}}, with variables left out when none
     * were added.
     */
    private JsonObject query(String queryString, JsonObject variables) {
        // Uses IonClient.get() without a context, which CloudUploader's constructor prepares for
        // by calling IonClient.get(context).
        IonClient client = IonClient.get();
        boolean isIntegrationAllowed = client.isIntegrationAllowed(url);

        /*
        If server is whitelisted, proceed with query
         */
        if (isIntegrationAllowed) {
            SVLogger.d("GraphQLTask#query", "Server is whitelisted.");

            if (queryString != null) {
                JsonObject body = new JsonObject();
                body.addProperty("query", queryString);

                if (variables != null) {
                    body.add("variables", variables);
                }

                Builders.Any.F postBuilder = null;
                Future<Response<JsonObject>> req = null;
                Response<JsonObject> potentialRes = null;
                HeadersResponse headers = null;
                JsonObject res = null;

                try {
                    SVLogger.d("GraphQLTask#query", "Making request to GraphQL endpoint.");

                    postBuilder = client.
                            req("POST", url, "/graphql/endpoint").
                            setJsonObjectBody(body);

                    req = postBuilder.
                            asJsonObject().
                            withResponse();

                    // Blocks this background thread until the request completes or fails; a
                    // failure surfaces as an exception that is caught below.
                    potentialRes = req.get();

                    if (potentialRes != null) {
                        SVLogger.d("GraphQLTask#query", "Response received.");

                        headers = potentialRes.getHeaders();
                        res = potentialRes.getResult();

                        if (headers != null && res != null) {
                            SVLogger.d("GraphQLTask#query", String.format("Response: HTTP status code is: %s", headers.code()));
                            SVLogger.d("GraphQLTask#query", String.format("Response: body is: %s.", res.toString()));

                            if (headers.code() == 200) {
                                return res;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SVLogger.e("GraphQLTask#query", "General query error", ex);
                }
            }
        }

        return null;
    }
}
