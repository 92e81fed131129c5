/*
 * Loads the app's private preferences file named by ScanHistoryActivity.SWITCH_SETTINGS off the
 * main thread and keeps that instance. It registers itself as a change listener, so any preference
 * edit marks the content changed and triggers a reload.
 */
package com.seldevo.handheld.treadreader_handheld.Utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;

import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

public class SharedPreferencesLoader extends AsyncTaskLoader<SharedPreferences> implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private SharedPreferences prefernces = null;

  public SharedPreferencesLoader(Context context) {
    super(context);
  }

  /**
   * Saves the editor's changes asynchronously.
   */
  public static void persist(SharedPreferences.Editor editor) {
    // apply() writes in the background and reports no failure to the caller.
    editor.apply();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    onContentChanged();
  }

  @Override
  public SharedPreferences loadInBackground() {
    prefernces = getContext().getSharedPreferences(ScanHistoryActivity.SWITCH_SETTINGS, android.content.Context.MODE_PRIVATE);
    prefernces.registerOnSharedPreferenceChangeListener(this);
    return prefernces;
  }

  @Override
  protected void onStartLoading() {
    // The cached instance is delivered at once, and a reload runs only on the first start or after
    // a change.
    if (prefernces != null) {
      deliverResult(prefernces);
    }
    if (takeContentChanged() || prefernces == null) {
      forceLoad();
    }
  }
}
