package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the backend replacement from stubs/ and MainActivity, the manifest's
 * launcher, on Robolectric as the phone. Prints what the main screen shows and saves a screenshot.
 * Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Backend replacement at " + AppTestSupport.startBackend().baseUrl());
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

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
