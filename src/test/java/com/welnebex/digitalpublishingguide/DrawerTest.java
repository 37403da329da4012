/*
 * Checks MainActivity's navigation drawer under Robolectric. The store's panel type decides
 * whether the header shows the about text, a Facebook or Twitter web panel, or nothing, while the
 * social icons, website and powered-by links start VIEW intents. Each test edits the store object
 * of AppTestSupport.shippedData, serves it, launches the activity and waits for the eight-issue
 * grid. It opens the drawer by clicking the toolbar's navigation button and playing the slide
 * frames by hand. Apps faked through ShadowPackageManager decide whether a link goes to a native
 * app, a browser, a Custom Tab or a no-app toast.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The page id every Facebook link and panel is expected to carry, both in the web URL and in
     * the fb deep link.
     */
    private static final String FACEBOOK_ID = "100000000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the most recent launch's controller; the tests use it to recreate or destroy that
     * activity.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void staticPanelSocialIconsAndPoweredByInTheDrawer() throws Exception {
        MainActivity activity = launch(store -> { });
        clickNavigationIcon(activity);
        assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));

        String about = this.<TextView>view(activity, R.id.news_header_about).getText().toString();
        // The about text must start with the publication's name line, contain its description and
        // carry no literal '**'.
        assertTrue(about, about.startsWith("Harbour Review\n") && about.contains("about coastal towns, their")
                && !about.contains("**"));
        assertTrue(shown(activity, R.id.news_header_about_scrollview));
        assertFalse(shown(activity, R.id.news_header_webview));
        for (int icon : new int[]{R.id.facebook2, R.id.twitter, R.id.instagram, R.id.website,
                R.id.powered_by_text, R.id.powered_by_logo}) {
            assertTrue(shown(activity, icon));
        }
        // A browser that handles http and https must be installed first. After that, the website
        // and powered-by links open as plain VIEW intents with these URLs.
        install("com.browser", "http", "https");
        assertEquals("https://harbour-review.example/", clickAndGetStarted(activity, R.id.website));
        assertEquals("https://www.platform.example/?source=google_play", clickAndGetStarted(activity, R.id.powered_by_logo));
    }

    @Test
    public void iconsOpenTheAppThenTheWebsiteElseSayNoApp() throws Exception {
        MainActivity activity = launch(store -> { });
        // With no app installed for any scheme, the click starts nothing and shows the no-app
        // toast instead.
        activity.findViewById(R.id.facebook2).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_app_installed), ShadowToast.getTextOfLatestToast());

        install("com.browser", "http", "https");
        assertEquals("https://www.facebook.com/" + FACEBOOK_ID, clickAndGetStarted(activity, R.id.facebook2));
        assertEquals("https://twitter.com/harbourreview", clickAndGetStarted(activity, R.id.twitter));
        // Once apps handling the fb and twitter schemes exist, the same icons open the native deep
        // links instead of the web URLs.
        install("com.facebook.katana", "fb");
        install("com.twitter.android", "twitter");
        assertEquals("fb://page/" + FACEBOOK_ID, clickAndGetStarted(activity, R.id.facebook2));
        assertEquals("twitter://user?user_id=1000000001", clickAndGetStarted(activity, R.id.twitter));

        // A browser with Custom Tabs: VIEW links open as a Custom Tab
        ComponentName tabs = new ComponentName("com.browser", "com.browser.Tabs");
        // A service with the Custom Tabs action under the browser's package makes the website link
        // open as a Custom Tab. The session extra on the started intent marks this.
        packages().addServiceIfNotPresent(tabs);
        packages().addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        activity.findViewById(R.id.website).performClick();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("https://harbour-review.example/", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void facebookPanelLoadsItsPageLinksLeaveAndDrawerReopensAfterRecreation() throws Exception {
        MainActivity activity = launch(store -> store.addProperty("panel_type", "facebook"));
        assertFalse(shown(activity, R.id.news_header_about_scrollview));
        WebView panel = view(activity, R.id.news_header_webview);
        assertTrue(shown(activity, R.id.news_header_webview));
        // The panel HTML is loaded with a base URL. The checks need the page link, the name link
        // and a positive whole-number width and height.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(panel).getLastLoadDataWithBaseURL();
        assertEquals("https://facebook.com", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("data-href=\"https://www.facebook.com/" + FACEBOOK_ID + "\"")
                && loaded.data.contains(">harbourreview</a>") && loaded.data.matches("(?s).*data-width=\"[1-9]\\d*\" data-height=\"[1-9]\\d*\".*"));

        install("com.browser", "http", "https");
        WebViewClient client = shadowOf(panel).getWebViewClient();
        // Links the panel navigates to are taken out of the WebView. shouldOverrideUrlLoading
        // returns true and starts the link as a VIEW intent, and a loaded resource is sent out the
        // same way.
        assertTrue(client.shouldOverrideUrlLoading(panel, "https://www.facebook.com/harbourreview/posts/1"));
        assertEquals("https://www.facebook.com/harbourreview/posts/1", shadowOf(app).getNextStartedActivity().getDataString());
        client.onLoadResource(panel, "https://m.facebook.com/plugins/like");
        assertEquals("https://m.facebook.com/plugins/like", shadowOf(app).getNextStartedActivity().getDataString());

        // The drawer is left open before recreation so the test can check that the open state
        // survives and that the new activity loads the panel again.
        clickNavigationIcon(activity);
        controller.recreate();
        MainActivity recreated = controller.get();
        waitUntil("the reloaded panel", () -> shadowOf((WebView) view(recreated, R.id.news_header_webview))
                .getLastLoadDataWithBaseURL() != null);
        assertTrue(drawer(recreated).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void facebookWithoutItsNameFallsThroughToTwitter() throws Exception {
        // With facebook_name removed, the facebook panel type falls back to the Twitter timeline.
        // The base URL and the tw- element id show this.
        MainActivity activity = launch(store -> {
            store.addProperty("panel_type", "facebook");
            store.remove("facebook_name");
        });
        ShadowWebView.LoadDataWithBaseURL loaded =
                shadowOf((WebView) view(activity, R.id.news_header_webview)).getLastLoadDataWithBaseURL();
        assertEquals("https://twitter.com", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("id=\"tw-1000000001\"")
                && loaded.data.contains("href=\"https://twitter.com/harbourreview\""));
    }

    @Test
    public void otherPanelTypesLeaveThePanelEmptyAndIconsFollowTheStore() throws Exception {
        // Each case pairs a panel type, where null removes it, with a store key to delete.
        // website_url is removed in every case, which is why the website icon is always hidden
        // below.
        String[][] cases = {{"html", "twitter_id"}, {null, "instagram_name"}, {"twitter", "twitter_id"}};
        for (String[] variant : cases) {
            MainActivity activity = launch(store -> {
                store.remove("panel_type");
                if (variant[0] != null) store.addProperty("panel_type", variant[0]);
                store.remove(variant[1]);
                store.remove("website_url");
            });
            String which = variant[0] + " without " + variant[1];
            assertFalse(which, shown(activity, R.id.news_header_about_scrollview) || shown(activity, R.id.news_header_webview));
            assertNull(which, shadowOf((WebView) view(activity, R.id.news_header_webview)).getLastLoadDataWithBaseURL());
            assertTrue(which, shown(activity, R.id.powered_by_logo));
            assertTrue(which, shown(activity, R.id.facebook2));
            // The twitter and instagram icons are shown only when their store key was kept.
            assertEquals(which, !variant[1].equals("twitter_id"), shown(activity, R.id.twitter));
            assertEquals(which, !variant[1].equals("instagram_name"), shown(activity, R.id.instagram));
            assertFalse(which, shown(activity, R.id.website));
            // Each case shuts its activity down before the next launch replaces controller.
            controller.pause().stop().destroy();
        }
    }

    /** Launches MainActivity against the backend replacement with the store edited, once it loaded. */
    private MainActivity launch(Consumer<JsonObject> storeEdit) throws Exception {
        // The shipped data is parsed and its store object edited in place before it is served, so
        // each test varies only the keys it touches.
        JsonObject data = JsonParser.parseString(AppTestSupport.shippedData()).getAsJsonObject();
        storeEdit.accept(data.getAsJsonObject("store"));
        AppTestSupport.startBackend(data.toString());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.main_recycler_view);
        // Waits until the grid holds eight items, so the store data has loaded before the drawer
        // is inspected.
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
        return controller.get();
    }

    private void clickNavigationIcon(MainActivity activity) {
        Toolbar toolbar = view(activity, R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button has no id, so it is found as the toolbar child whose drawable
            // is the navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        settle(drawer(activity));
    }

    /** Plays the frames that draw the drawer's slide (nothing is drawn under Robolectric). */
    private void settle(DrawerLayout drawer) {
        // 40 frames of 16 ms make 640 ms of slide. computeScroll after each frame advances the
        // drawer's animation until isDrawerOpen turns true.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private String clickAndGetStarted(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Reads the next activity started through the application. A click that starts nothing
        // leaves started null and fails on the line below.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** An installed app whose activity views links of the given schemes. */
    private void install(String packageName, String... schemes) {
        // The activity name is the package plus ".Main"; only the component and its filter take
        // part in resolving links.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity matches implicit intents only against filters that declare
        // CATEGORY_DEFAULT, so without it the app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // IfNotPresent lets a package that is already present keep its entry, so install can be
        // called again for it.
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
    }

    private ShadowPackageManager packages() {
        return shadowOf(app.getPackageManager());
    }

    private DrawerLayout drawer(MainActivity activity) {
        return view(activity, R.id.drawer_layout);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(MainActivity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
