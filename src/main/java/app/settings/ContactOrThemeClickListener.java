/*
 * Handles two settings-row taps chosen by the action code. Action 0 opens a non-cancelable contact
 * dialog whose content is handed to a WorkerTask on a new thread. Any other action flips the
 * stored theme between 0 and 1 and recreates the activity. The contact dialog gives one
 * BitmapHolder to both the worker and the save button listener, and passes the progress bar and
 * the hidden image view to the worker after the dialog is shown.
 */
package app.settings;

import com.miriza.sellerhelper.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import app.auth.DialogClickListener;
import app.camera3.WorkerTask;
import app.compat.AlertBuilder;
import app.compat.AlertController;
import app.compat.CompatActivity;
import app.refs.BitmapHolder;
import com.miriza.sellerhelper.MainActivity;

public final class ContactOrThemeClickListener implements View.OnClickListener {

    public final int action;

    public final SettingsFragment settingsFragment;

    public ContactOrThemeClickListener(SettingsFragment settingsFragment, int action) {
        this.action = action;
        this.settingsFragment = settingsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment settingsFragment = this.settingsFragment;
        switch (this.action) {
            case 0:
                Context context = settingsFragment.requireContext();
                // The same holder goes to the save listener and to the worker thread, which is how
                // the two are tied together.
                BitmapHolder bitmapHolder = new BitmapHolder(0);
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Starts hidden, so only the progress bar shows until something changes the view.
                imageView.setVisibility(View.GONE);
                ProgressBar progressBar = new ProgressBar(context);
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setPadding(settingsFragment.dpToPx(16), settingsFragment.dpToPx(12), settingsFragment.dpToPx(16), settingsFragment.dpToPx(8));
                // The spinner is wrap-content and centered by gravity 17; the image below spans
                // the full width with wrap-content height.
                frameLayout.addView(progressBar, new FrameLayout.LayoutParams(-2, -2, 17));
                frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -2));
                AlertBuilder alertBuilder = new AlertBuilder(context);
                AlertController alertController = (AlertController) alertBuilder.params;
                alertController.title = "联系客服";
                alertController.view = frameLayout;
                // Back presses and outside taps do not dismiss it.
                alertController.cancelable = false;
                alertBuilder.setNegativeButton("保存", new DialogClickListener(4, bitmapHolder, settingsFragment));
                alertBuilder.setPositiveButton("关闭", null);
                Dialog dialog = alertBuilder.show();
                DisplayMetrics displayMetrics = settingsFragment.getResources().getDisplayMetrics();
                // The width is 70% of the shorter screen side, so rotation keeps it the same:
                // 1080x2340 gives 756 px.
                int dialogWidth = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.7f);
                Window window = dialog.getWindow();
                if (window != null) {
                    // Set after show(), once the window exists; -2 keeps the height at wrap
                    // content.
                    window.setLayout(dialogWidth, -2);
                }
                // The worker gets the dialog, the holder and both views, and runs on a new thread
                // rather than the UI thread.
                new Thread(new WorkerTask(settingsFragment, dialog, bitmapHolder, progressBar, imageView, context, 1)).start();
                break;
            default:
                Context currentContext = settingsFragment.requireContext();
                int themeMode = currentContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("theme_mode", 0);
                // Any stored value other than 1 becomes 1, so an unexpected stored value switches
                // to night mode.
                int newThemeMode = themeMode == 1 ? 0 : 1;
                currentContext.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putInt("theme_mode", newThemeMode).apply();
                // 2 turns night mode on, 1 turns it off
                AppCompatDelegate.setDefaultNightMode(newThemeMode == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                // view id kept for the recreated activity
                MainActivity.pendingNavItemId = R.id.navigation_settings;
                FragmentActivity activity = settingsFragment.getActivity();
                // Recreate only happens for a CompatActivity; otherwise the night mode is set but
                // this activity is left as is.
                Activity compatActivity = activity instanceof CompatActivity ? (CompatActivity) activity : null;
                if (compatActivity != null) {
                    compatActivity.recreate();
                    break;
                }
                break;
        }
    }
}
