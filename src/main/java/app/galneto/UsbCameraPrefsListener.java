/*
 * Reacts to every shared-preference change, whatever the key, by posting UsbCameraTask id 15 to
 * the fragment's mainHandler, so auth visibility is refreshed from there once binding exists.
 */
package app.galneto;

import android.content.SharedPreferences;

public final class UsbCameraPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final UsbCameraFragment fragment;

    public UsbCameraPrefsListener(UsbCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        final UsbCameraFragment usbCameraFragment = this.fragment;
        usbCameraFragment.mainHandler.post(new UsbCameraTask(usbCameraFragment, 15));
    }
}
