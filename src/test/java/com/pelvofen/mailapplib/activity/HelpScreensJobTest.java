package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;

/** The help, legal, video and purchase screens open from the app's menu and show their content. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensJobTest {

    private Activity host;

    @Test
    public void helpPagesOpenFromTheMenuAndLoadTheirPages() throws Exception {
        host = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals(AppConstants.faqUrl, page(R.id.menu_faq, FaqActivity.class));
        assertEquals(AppConstants.userGuideUrl, page(R.id.menu_guide, GuideActivity.class));
        assertEquals("file:///android_asset/release_notes.html", page(R.id.menu_release_notes, ReleaseNotesActivity.class));
        InputStream notes = RuntimeEnvironment.getApplication().getAssets().open("release_notes.html");
        assertTrue(notes.read() > 0);
        notes.close();

        Intent gmail = new Intent(RuntimeEnvironment.getApplication(), GMailHelpActivity.class);
        assertEquals(AppConstants.helpUrl, url(Robolectric.buildActivity(GMailHelpActivity.class, gmail).setup().get()));
    }

    @Test
    public void legalAndVideoListsOpenFromTheMenu() {
        host = Robolectric.buildActivity(WebActivity.class).setup().get();
        ListView legal = list(R.id.menu_legal, LegalActivity.class);
        assertEquals(3, legal.getAdapter().getCount() - legal.getHeaderViewsCount());
        shadowOf(legal).performItemClick(legal.getHeaderViewsCount() + 1);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("file:///android_asset/terms_of_service.html", terms.getStringExtra("url"));

        ListView videos = list(R.id.menu_videos, VideoActivity.class);
        assertTrue(videos.getAdapter().getCount() > videos.getHeaderViewsCount());
    }

    /** Each product of the purchase screen offers its purchase; the unpaid store leaves every feature locked. */
    @Test
    public void purchasePromptsLeaveFeaturesLocked() {
        host = Robolectric.buildActivity(WebActivity.class).setup().get();
        host.onOptionsItemSelected(new RoboMenuItem(R.id.menu_iap));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ApActivity ap = Robolectric.buildActivity(ApActivity.class, intent).setup().get();
        ListView products = (ListView) ap.findViewById(android.R.id.list);
        assertEquals(7, products.getCount());
        IapManager iap = new IapManager(ap);
        for (int i = 0; i < products.getCount(); i++) {
            shadowOf(products).performItemClick(i);
            assertFalse(products.isItemChecked(i));
        }
        for (int feature = 1; feature <= 5; feature++) {
            assertFalse(iap.isColorUnlocked(feature));
        }
    }

    private String page(int menuId, Class<? extends WebActivity> screen) {
        host.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return url(Robolectric.buildActivity(screen, intent).setup().get());
    }

    private static String url(WebActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.wbv)).getLastLoadedUrl();
    }

    private ListView list(int menuId, Class<? extends FragmentHostActivity> screen) {
        host.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        FragmentHostActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return ((ListFragment) activity.fragment).getListView();
    }
}
