package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

/**
 * The README's start command: the backend replacement from stubs/ and MainActivity, the manifest's
 * launcher, on Robolectric as the phone. Prints what the main screen shows and saves screenshots of
 * the main screen, the drawer and an issue's details.
 * Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Backend replacement at " + AppTestSupport.startBackend().baseUrl());
        // The phone's free storage (Robolectric reports none unless told) and the storage
        // permission a user grants when the first download asks for it
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the issues", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && grid.getVisibility() == View.VISIBLE);
        Thread.sleep(1000);
        waitUntil("the covers", () -> true);

        StringBuilder screen = new StringBuilder("Main screen\n  toolbar: ")
                .append(((TextView) activity.findViewById(R.id.detail_title_toolbar)).getText())
                .append("\n  issues in the grid: ").append(grid.getAdapter().getItemCount()).append('\n');
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            screen.append("  - ").append(((TextView) item.findViewById(R.id.item_issue_title)).getText())
                    .append(" | ").append(((TextView) item.findViewById(R.id.item_issue_price)).getText())
                    .append(item.findViewById(R.id.issue_new_badge).getVisibility() == View.VISIBLE ? " | new" : "")
                    .append('\n');
        }
        System.out.print(screen);

        screenshot(activity, "main-screen");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        screenshot(activity, "drawer");
        drawer.closeDrawer(GravityCompat.START, false);

        // The details of an issue whose preview the app has downloaded: arrows, share and delete show
        AppTestSupport.openDetails(activity, "1007");
        AppTestSupport.finishDownload(AppTestSupport.startDownload(activity, "1007", R.string.detail_button_preview, false), true);
        waitUntil("the delete button", () -> activity.findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
        screenshot(activity, "details");
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + name + ".png");
    }
}
