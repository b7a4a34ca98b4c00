/*
 * Opens a LicenceServer and a ReportServer on the ports written in the app's own auth_server_url
 * and report_server_url resources, so the app's requests during start-up reach them. Activities
 * are replayed one start at a time, each from the intent the previous one recorded with
 * Robolectric, and only the last is printed and drawn. Both servers stay up through the whole walk
 * and are stopped in finally, even when a launch throws.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miriza.sellerhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.LicenceServer;
import server.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: with the stand-in servers running on this machine, launches the
 * launcher activity under Robolectric, follows the activities it starts, prints the screen it lands
 * on (activity and visible texts) and saves a PNG of its window as target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when the URL has no explicit port.
        LicenceServer licence = new LicenceServer(Uri.parse(app.getString(R.string.auth_server_url)).getPort());
        File dir = new File("target/report-server");
        ReportServer reports = new ReportServer(Uri.parse(app.getString(R.string.report_server_url)).getPort(), dir);
        // Both start before any activity exists, so requests made during onCreate already find
        // them.
        licence.start();
        reports.start();
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(intent);
            // At most five hops. A launcher that starts one activity, which starts another, takes
            // two rounds and stops on the third when no start was recorded. A longer chain ends at
            // the sixth activity.
            for (int i = 0; i < 5; i++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) break;
                activity = launch(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(root);
            save(root, new File("target/start.png"));
        } finally {
            reports.stop();
            licence.stop();
        }
    }

    /**
     * Class.forName throws when the component's class is not on the classpath, and an intent
     * without a component fails here with a NullPointerException.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View v) {
        // Both INVISIBLE and GONE views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are printed too; empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static void save(View root, File png) throws Exception {
        // 480 by 800 is used while the view has no laid-out size.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + png.getPath());
    }
}
