/*
 * The company screen, the menu screen and the category list, reached from MainActivity.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric. Each test walks from MainActivity to the screen it checks and inspects
 * the intents that screen starts, in the order they were started.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Stub servers whose data files a test may overwrite before the screens load them.
     */
    @Rule
    public StubServers stubs = new StubServers();

    /** Job 10: company pages open in the browser; the news button lists category company4_url. */
    @Test
    public void companyMenuOpensPagesAndNewsList() throws Exception {
        Activity company = open(R.id.base_menu2, CompanyActivity.class);
        String server = company.getString(R.string.server_address);

        company.findViewById(R.id.main_company1).performClick();
        // Company pages are implicit ACTION_VIEW intents to the server address plus the page path.
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server + company.getString(R.string.company1_url), page.getDataString());

        company.findViewById(R.id.main_company4).performClick();
        Intent news = started(MediaListView.class);
        assertEquals(company.getString(R.string.company4_url), news.getStringExtra("strUrl"));
        assertEquals(company.getString(R.string.company4_name), news.getStringExtra("strTitle"));
        MediaListView list = Robolectric.buildActivity(MediaListView.class, news).setup().get();
        // The news list loads in the background. Its entries are read only once the adapter is
        // set.
        assertTrue(StubServers.until(() -> list.adapter != null));
        assertEquals("14", list.arrayMedia.get(0).getNo());
        // With two entries, entry 14 comes first.
        assertEquals(2, list.arrayMedia.size());
    }

    /** Job 11: one button of each kind on the menu screen. */
    @Test
    public void menuScreenButtonsOpenTheirScreens() throws Exception {
        Activity menu = open(R.id.base_menu3, MenuActivity.class);

        menu.findViewById(R.id.main_menu1).performClick();
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(menu.getString(R.string.server_address) + menu.getString(R.string.menu1_url), page.getDataString());

        menu.findViewById(R.id.main_menu2).performClick();
        // Each button kind starts its own screen class and passes the address in strUrl.
        assertEquals(menu.getString(R.string.menu2_url), started(MediaListView.class).getStringExtra("strUrl"));
        menu.findViewById(R.id.main_menu3).performClick();
        assertEquals(menu.getString(R.string.menu3_url), started(CateListView.class).getStringExtra("strUrl"));
        menu.findViewById(R.id.main_menu9).performClick();
        assertEquals(menu.getString(R.string.menu9_url), started(MediaListView2.class).getStringExtra("strUrl"));

        menu.findViewById(R.id.main_menu15).performClick();
        Intent chooser = next();
        // Sharing wraps an ACTION_SEND intent in a chooser. The inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + menu.getString(R.string.app_package),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 12: a live channel row plays channel 1; a category row opens that category's list. */
    @Test
    public void categoryListPlaysLiveChannelAndOpensCategory() throws Exception {
        CateListView cate = openCategories();
        ListView rows = cate.findViewById(R.id.listview_cate);
        // The list holds twelve rows: live channel rows as well as category rows.
        assertEquals(12, rows.getAdapter().getCount());

        // Row 0 is a live channel. It starts the player directly with a stream address built from
        // the live server, port 1935 and the app id with channel 1.
        rows.performItemClick(null, 0, 0);
        Intent play = started(ContentVideoViewPlayer.class);
        assertEquals(cate.getString(R.string.server_live) + ":1935/" + cate.getString(R.string.app_id) + "1/stream1/playlist.m3u8",
                play.getStringExtra("strLink2"));
        // strNo carries "l" rather than an entry number.
        assertEquals("l", play.getStringExtra("strNo"));

        rows.performItemClick(null, 5, 5);
        // Row 5 is a category. Its strUrl is that category's number.
        assertEquals("1", started(MediaListView.class).getStringExtra("strUrl"));
    }

    /** Job 12: an empty category list says there is no content. */
    @Test
    public void emptyCategoryListToasts() throws Exception {
        // A data element with no records.
        Files.write(new File(stubs.data, "cate.xml").toPath(), "<data></data>".getBytes());
        CateListView cate = openCategories();
        // Zero rows, with the toast as the only sign.
        assertEquals(0, ((ListView) cate.findViewById(R.id.listview_cate)).getAdapter().getCount());
        assertEquals("등록된 컨텐츠가 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    // ---- the way there ----

    private Activity open(int mainButton, Class<? extends Activity> screen) throws Exception {
        // no push notice, so the notice screen doesn't land among the started intents
        Files.write(new File(stubs.data, "push.txt").toPath(), new byte[0]);
        // The menu buttons are on MainActivity itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the side list is the last of its loads; none may be in flight when the stub server stops
        assertTrue(StubServers.until(() -> main.adapter != null));
        while (shadowOf(main).getNextStartedActivity() != null) ; // its permission request
        main.findViewById(mainButton).performClick();
        // started() requires the very next intent to be this screen, so any leftover intent would
        // fail the test.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private CateListView openCategories() throws Exception {
        Activity menu = open(R.id.base_menu3, MenuActivity.class);
        menu.findViewById(R.id.main_menu3).performClick();
        CateListView cate = Robolectric.buildActivity(CateListView.class, started(CateListView.class)).setup().get();
        // Waits for the category load, since the count is read straight after.
        assertTrue(StubServers.until(() -> cate.adapter != null));
        return cate;
    }

    private static Intent next() {
        // Returns null once no started activity is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent started(Class<?> screen) {
        Intent intent = next();
        // Unlike the drainer in MediaContentTest, this checks only the next intent and skips
        // nothing.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
