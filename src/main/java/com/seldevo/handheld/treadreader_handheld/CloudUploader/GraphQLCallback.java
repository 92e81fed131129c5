/*
 * Receives a GraphQL reply as a JSON object, or null on failure.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import com.google.gson.JsonObject;

public interface GraphQLCallback {
    void call(JsonObject data);
}
