/*
 * A fragment that polls the state of WifiQueryService and lets the user start or stop it.
 * onCreateView binds the three views and draws the state once. After that, the refresher runnable,
 * posted on a main-thread handler, calls updateState and reposts itself every 1000 ms. Polling
 * starts in onResume, or when the tab is shown while resumed, and stops in onPause, on hide and in
 * onDestroyView, so it runs only while the tab is visible and resumed. toggleServer and
 * updateState both read the service's companion flags, and updateState does nothing once the views
 * are released.
 */
package wifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.web.WifiQueryService;

/**
 * The WiFi query tab: starts and stops WifiQueryService and, while it runs, shows the address a
 * browser on the same network opens. The state is re-read once a second while the tab is shown.
 */
public final class ContextHost extends Fragment {
    public TextView stateText;
    public TextView urlText;
    public Button toggleButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each update, so one post starts a chain that ticks once a second until
     * removeCallbacks takes it off the queue.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            updateState();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_query, container, false);
        stateText = root.findViewById(R.id.tv_wifi_state);
        urlText = root.findViewById(R.id.tv_wifi_url);
        toggleButton = root.findViewById(R.id.btn_wifi_toggle);
        toggleButton.setOnClickListener(v -> toggleServer());
        updateState();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden with hide() is still resumed, so polling starts here only if it is
        // also shown; onHiddenChanged starts it later when the tab appears.
        if (!isHidden()) startRefreshing();
    }

    @Override
    public void onPause() {
        // Removing the pending refresh ends the self-posting chain; without this it would keep
        // running while the fragment is paused.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            handler.removeCallbacks(refresher);
        } else if (isResumed()) {
            startRefreshing();
        }
    }

    @Override
    public void onDestroyView() {
        // The chain is stopped before the views are released, so no tick reaches released views.
        handler.removeCallbacks(refresher);
        // Nulling the views lets updateState see stateText == null and return, for any call that
        // arrives after the view is gone.
        stateText = null;
        urlText = null;
        toggleButton = null;
        super.onDestroyView();
    }

    private void startRefreshing() {
        // Removing first keeps a single chain; two posts without it would start two chains and
        // refresh twice a second.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    /** Stops the service while it runs, starts it otherwise. */
    public final void toggleServer() {
        Context context = requireContext();
        Intent intent = new Intent(context, WifiQueryService.class);
        // The running flag decides the direction: a click while it reads true stops the service,
        // and any other click starts it.
        if (WifiQueryService.Companion.getRunning()) {
            context.stopService(intent);
        } else {
            // On API 26+ this asks for a foreground start, which the platform requires the service
            // to confirm with startForeground soon after; on older versions it is a plain start.
            ContextCompat.startForegroundService(context, intent);
        }
        // Start and stop requests are delivered later, so this read can still show the old state;
        // the once-a-second refresh catches up.
        updateState();
    }

    /** Shows the server URL and the stop button while it runs; the start button otherwise. */
    public final void updateState() {
        // No views exist before onCreateView or after onDestroyView.
        if (stateText == null) return;
        String url = WifiQueryService.Companion.getServerUrl();
        // Both are required: a running flag with a null URL is shown as stopped, so no empty
        // address is displayed.
        if (WifiQueryService.Companion.getRunning() && url != null) {
            stateText.setText(R.string.wifi_query_running);
            urlText.setText(url);
            urlText.setVisibility(View.VISIBLE);
            toggleButton.setText(R.string.wifi_query_stop);
        } else {
            stateText.setText(R.string.wifi_query_stopped);
            urlText.setText("");
            // GONE rather than INVISIBLE, so the empty URL line takes no space in the layout.
            urlText.setVisibility(View.GONE);
            toggleButton.setText(R.string.wifi_query_start);
        }
    }
}
