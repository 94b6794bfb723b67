/*
 * The app's start on this machine: Robolectric is the host. It points the room client at the local
 * room server, launches MainActivity against the running stubs (README), answers the permission
 * request as a user who allows it, lets the loading finish, then prints what the screen shows and
 * saves target/start.png (main screen) and target/start-drawer.png (side menu open).
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package kr.co.dralevia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import kr.co.dralevia.app.socket.SocketClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so anything MainActivity starts through the room
        // client already uses the loopback address.
        SocketClient.getInstance().ip = "127.0.0.1";
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Every permission MainActivity asks for is granted in the shadow application, then
        // reported through its callback for request 1000 with all results granted, as if the user
        // had allowed them all.
        String[] permissions = main.permissions;
        int[] granted = new int[permissions.length];
        for (int i = 0; i < granted.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
        shadowOf(main.getApplication()).grantPermissions(permissions);
        main.onRequestPermissionsResult(1000, permissions, granted);
        // Lets the loads started after the permission answer finish and post their results.
        settle();

        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager);
        // Each page is made current without animation so the pager creates its fragment. The
        // fragment is then found by the "android:switcher:<pager id>:<index>" tag that
        // FragmentPagerAdapter gives its pages.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            settle();
            ViewPager banner = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            System.out.println("banner page " + (i + 1) + ": image=" + banner.image + " link=" + banner.link);
        }
        // Returning to page 0 makes the screenshot show the first banner.
        pager.setCurrentItem(0, false);
        settle();

        System.out.println("member level: " + ((GlobalApplication) main.getApplication()).getMemberLevel()
                + ", location button " + (main.findViewById(R.id.image_location).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("screen texts:");
        // Walks the whole decor view, so action bar texts are printed along with the content.
        printTexts(main.getWindow().getDecorView());
        save(main.getWindow().getDecorView(), "target/start.png");

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        settle();
        // With the drawer open, the side list's rows are its adapter's DataCenter entries, printed
        // by number and title.
        ListView side = (ListView) main.findViewById(R.id.listview_side);
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            DataCenter row = (DataCenter) side.getAdapter().getItem(i);
            System.out.println("drawer row " + row.getNo() + ": " + row.getTitle());
        }
        save(main.getWindow().getDecorView(), "target/start-drawer.png");
        System.out.println("saved target/start.png and target/start-drawer.png");
    }

    /**
     * Runs the main looper's due tasks 30 times with 50 ms sleeps between them, about 1.5 s in
     * all, so work on background threads has time to post results that then get run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View v) {
        // An invisible or gone view is skipped together with its children, so only what is on
        // screen is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void save(View v, String file) throws Exception {
        // Sized to the decor view's laid-out width and height. Drawing into it shows real pixels
        // because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
