/*
 * Receives the reconnect result from WaitForReconnectTask on the main thread.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

interface WaitForReconnectCallback {
    void done(Boolean success);
}
