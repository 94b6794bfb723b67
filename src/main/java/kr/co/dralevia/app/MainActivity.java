/*
 * Runs the app's main screen. When a network is active, it builds the drawer, the page slider and
 * the menu buttons, starts server fetches for version, main-page and side-menu data, and reads the
 * results to fill the slider, banner and notices. The version, main and login fetches are
 * AsyncTasks whose get() blocks the calling thread until they finish, so each result is read at
 * the point it is needed rather than in a callback. The guest login waits for the permission
 * prompt, and its answer sets member fields on GlobalApplication that onClick checks later. Socket
 * results come back through the SocketClientListener callbacks, and a Handler pages the slider
 * until onDestroy clears it.
 */
package kr.co.dralevia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.co.dralevia.app.socket.PacketBuffer;
import kr.co.dralevia.app.socket.SocketClient;
import kr.co.dralevia.app.socket.SocketClientListener;

/**
 * One instance handles clicks for all the menu buttons, navigation item selection and SocketClient
 * callbacks, so UI clicks and socket events arrive at the same object.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, SocketClientListener {

    /**
     * Shared SocketClient from getInstance(). Both the banner's "face" action and drawer item
     * "100004" call connect() on it, and onResume registers this activity for its callbacks.
     */
    private SocketClient client;
    private ImageButton baseMenu1, baseMenu2, baseMenu3;
    private ImageButton bottomMenu1, bottomMenu2, bottomMenu3;
    private ImageButton imageBanner;
    private ImageButton imageLocation;

    private TextView textFlow;
    private ImageView circle1, circle2, circle3, circle4, circle5;
    private ImageView image_center_menu;
    private ImageView image_right;
    private ImageView image_left;

    private String strRegId;

    private GlobalApplication globalApplication;

    private ProgressDialog progress;
    private ListView listview;

    /**
     * Parser that SideTask calls in the background to load side-menu rows into arrayMedia.
     */
    ParsingMedia xmlParser;

    SideListViewAdapter adapter;
    /**
     * Side-menu rows. SideTask writes them in the background, and the list adapter and
     * ListViewItemClickListener read them; list positions index straight into this list.
     */
    ArrayList<DataCenter> arrayMedia;
    /**
     * Pending server fetches, kept so that later code can call get() for the DataCenter list,
     * which blocks until the download ends. In arrayMain, items 0 to 4 back the five pages and the
     * LiveActivity pass extras, and item 5 holds the menu pass.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayVersion;
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayMain;
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayLogin;

    private DrawerLayout drawer;
    /**
     * Created while the activity is constructed on the UI thread, so the paging runnable posted to
     * it runs on the UI thread, where it may change the slider.
     */
    private final Handler mHandler = new Handler();

    /**
     * Page count for the slider. MainAdapter.getCount returns it, getItem rejects positions at or
     * above it, and auto-advance wraps index back to 0 when it reaches it.
     */
    int MAX_PAGE = 5;
    /**
     * Static, so the next auto-advance target survives across instances of this activity in the
     * same process. A new instance continues the cycle where the last one stopped, because
     * onCreate does not reset it.
     */
    public static int index = 0;
    Fragment cur_fragment;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    private static final int REQUEST_CODE = 1000;
    /**
     * All are requested together in onCreate. Only grantResults[0], the answer for
     * READ_PHONE_STATE, decides whether the guest login runs or the process exits.
     */
    String[] permissions= new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Continues startup after the permission prompt. On grant it reads the last network location,
     * logs in as a guest with the device id and coordinates, and stores the member fields from the
     * reply. On denial it shows a toast and ends the process.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to any other request code go only to super.
        if(requestCode == REQUEST_CODE){
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // 허용
                    double latitude = 0.0;
                    double longitude = 0.0;
                    // Coordinates stay 0.0 when there is no cached network fix:
                    // getLastKnownLocation can return null, getLatitude then throws, and the empty
                    // catch keeps the defaults.
                    try {
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        latitude = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude();
                        longitude = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude();

                    } catch (Exception ex) {
                    }
                    // The login URL carries ANDROID_ID and the coordinates as query parameters.
                    // With no fix it sends x=0.0&y=0.0.
                    arrayLogin = new ParsingXML().execute(new String[]{getString(R.string.server_address) + "/login_guest.php?udid="+getUdid()+"&x="+latitude+"&y="+longitude, "login"});

                    try {
                        // get() blocks the UI thread until the login request finishes. The first
                        // record's fields are reused as status, member number, name, level and
                        // location flag.
                        String no = arrayLogin.get().get(0).getNo();
                        String memberNo = arrayLogin.get().get(0).getTitle();
                        String memberName = arrayLogin.get().get(0).getDate();
                        String memberLevel = arrayLogin.get().get(0).getImage();
                        String location = arrayLogin.get().get(0).getLink();


                        // Status "1" or "4" keeps the session and stores the member data. Any
                        // other status ends the process. If the fetch or a field read throws, the
                        // catch skips all of this and the member level stays "0" from onCreate.
                        if (no.equals("1") || no.equals("4")) {
                            globalApplication.setMemberNo(memberNo);
                            globalApplication.setMemberName(memberName);
                            globalApplication.setMemberLevel(memberLevel);
                        } else if (no.equals("0") || no.equals("2") || no.equals("3")) {
                            System.exit(0);
                        } else {
                            System.exit(0);
                        }

                        // The location button is made visible only when the reply's flag is "1".
                        if(location.equals("1")) {
                            imageLocation.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                    }

                    progress = new ProgressDialog(MainActivity.this);
                    progress.setMessage("Loading..");
                    progress.setCancelable(false);

                }else{
                    // 거부
                    Toast.makeText(getApplicationContext(), "PERMISSION_DENIED", Toast.LENGTH_SHORT).show();
                    System.exit(0);
                }
            } catch (SecurityException e) {

            }
        }

    }

    /**
     * Sets up the main screen. All of its work, including the blocking reads of the version and
     * main fetches, runs only when an active network is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume uses both, online or not
        globalApplication = (GlobalApplication) getApplication();
        client = SocketClient.getInstance();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no network, so the null check comes
        // first and isAvailable is never called on null.
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            setContentView(R.layout.activity_slide);


            // The custom view from R.layout.actionbar replaces the default action bar title
            // display.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setLogo(R.drawable.icon);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's drawer indicator to the drawer. syncState makes the
            // icon match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, 0, 0);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            textFlow = (TextView) findViewById(R.id.text_flow);
            baseMenu1 = (ImageButton) findViewById(R.id.base_menu1);
            baseMenu2 = (ImageButton) findViewById(R.id.base_menu2);
            baseMenu3 = (ImageButton) findViewById(R.id.base_menu3);

            bottomMenu1 = (ImageButton) findViewById(R.id.bottom_menu1);
            bottomMenu2 = (ImageButton) findViewById(R.id.bottom_menu2);
            bottomMenu3 = (ImageButton) findViewById(R.id.bottom_menu3);

            circle1 = (ImageView) findViewById(R.id.circle1);
            circle2 = (ImageView) findViewById(R.id.circle2);
            circle3 = (ImageView) findViewById(R.id.circle3);
            circle4 = (ImageView) findViewById(R.id.circle4);
            circle5 = (ImageView) findViewById(R.id.circle5);

            image_center_menu = (ImageView) findViewById(R.id.image_center_menu);
            image_right = (ImageView) findViewById(R.id.image_menu_right);
            image_left = (ImageView) findViewById(R.id.image_menu_left);

            imageBanner = (ImageButton) findViewById(R.id.image_banner);
            imageLocation = (ImageButton) findViewById(R.id.image_location);

            // This activity's onClick handles all nine views by id. The banner gets its own
            // listener later, once the version data has been read.
            baseMenu1.setOnClickListener(this);
            baseMenu2.setOnClickListener(this);
            baseMenu3.setOnClickListener(this);
            bottomMenu1.setOnClickListener(this);
            bottomMenu2.setOnClickListener(this);
            bottomMenu3.setOnClickListener(this);
            image_left.setOnClickListener(this);
            image_right.setOnClickListener(this);
            imageLocation.setOnClickListener(this);

            textFlow.setSelected(true);

            // setLayerType exists only from API 11, hence the version guard before switching the
            // center image to a software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                image_center_menu.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            }

            // Only the exact stored value "false" turns a setting off. A missing key reads as "",
            // which turns push (and LTE below) on.
            SharedPreferences sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
            if (sharedPref.getString("isPush", "").equals("false")) {
                globalApplication.setIsPush(false);
            } else {
                globalApplication.setIsPush(true);
            }

            if (sharedPref.getString("isLte", "").equals("false")) {
                globalApplication.setIsLte(false);
            } else {
                globalApplication.setIsLte(true);
            }

            // The level ends at "0" before any login answer arrives. onClick treats "0" as not
            // logged in and sends base_menu1 to LoginActivity until the guest login stores another
            // level.
            globalApplication.setMemberLevel("");
            globalApplication.setIsLogin(true);
            globalApplication.setMemberLevel("0");

            // Both fetches start here and run in the background while setup continues. Their
            // results are read later with blocking get() calls.
            arrayVersion = new ParsingXML().execute(new String[]{getString(R.string.server_address) + "/version.php", "version"});
            arrayMain = new ParsingXML().execute(new String[]{getString(R.string.server_address) + "/main.php", "media"});

            // Each DownloadImage task gets its target view and an image URL under the server's
            // main folder.
            new DownloadImage((ImageView) findViewById(R.id.image_center_menu)).execute(getString(R.string.server_address) + "/main/top.png");
            new DownloadImage((ImageView) findViewById(R.id.image_banner)).execute(getString(R.string.server_address) + "/main/banner.png");
            new DownloadImage((ImageView) findViewById(R.id.image_location)).execute(getString(R.string.server_address) + "/main/location.png");

            xmlParser = new ParsingMedia();
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("Loading..");
            progress.setCancelable(false);

            listview = (ListView) findViewById(R.id.listview_side);

            // Drawer item taps go to ListViewItemClickListener, which reads the arrayMedia list
            // that SideTask fills.
            listview.setOnItemClickListener(new ListViewItemClickListener());

            // The support ViewPager is written with its full name because the simple name
            // ViewPager here refers to the page class MainAdapter builds. The variable is final so
            // the paging runnable can capture it.
            final android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager) findViewById(R.id.viewpager);

            // The adapter's getItem blocks on arrayMain whenever a page is created.
            viewPager.setAdapter(new MainAdapter(getSupportFragmentManager()));
            viewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // The dot matching the selected page gets its highlighted drawable and the
                    // other four get plain ones. A position outside 0 to 4 leaves the dots
                    // unchanged.
                    switch (position) {
                        case 0:
                            circle1.setImageResource(R.drawable.circle1_1);
                            circle2.setImageResource(R.drawable.circle2);
                            circle3.setImageResource(R.drawable.circle3);
                            circle4.setImageResource(R.drawable.circle4);
                            circle5.setImageResource(R.drawable.circle5);
                            break;
                        case 1:
                            circle1.setImageResource(R.drawable.circle1);
                            circle2.setImageResource(R.drawable.circle2_1);
                            circle3.setImageResource(R.drawable.circle3);
                            circle4.setImageResource(R.drawable.circle4);
                            circle5.setImageResource(R.drawable.circle5);
                            break;
                        case 2:
                            circle1.setImageResource(R.drawable.circle1);
                            circle2.setImageResource(R.drawable.circle2);
                            circle3.setImageResource(R.drawable.circle3_1);
                            circle4.setImageResource(R.drawable.circle4);
                            circle5.setImageResource(R.drawable.circle5);
                            break;
                        case 3:
                            circle1.setImageResource(R.drawable.circle1);
                            circle2.setImageResource(R.drawable.circle2);
                            circle3.setImageResource(R.drawable.circle3);
                            circle4.setImageResource(R.drawable.circle4_1);
                            circle5.setImageResource(R.drawable.circle5);
                            break;
                        case 4:
                            circle1.setImageResource(R.drawable.circle1);
                            circle2.setImageResource(R.drawable.circle2);
                            circle3.setImageResource(R.drawable.circle3);
                            circle4.setImageResource(R.drawable.circle4);
                            circle5.setImageResource(R.drawable.circle5_1);
                            break;
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // auto-advance the page every 4 seconds, wrapping after the last page
            mHandler.postDelayed(new Runnable() {
                public void run() {

                    // Reposting first keeps the 4-second cycle going. onDestroy removes the
                    // pending post so the cycle stops with the activity.
                    mHandler.postDelayed(this, 4000);

                    // Trace from index 0: the first tick selects page 0, later ticks select pages
                    // 1, 2, 3 and 4, then index reaches 5, equals MAX_PAGE and resets to 0. Manual
                    // swipes do not change index, so the next tick can jump back.
                    viewPager.setCurrentItem(index, true);
                    index++;
                    if (index == MAX_PAGE)
                        index = 0;
                }
            }, 4000);


            // Any failure below, such as an empty version result or a version string that will not
            // parse, skips the flow text, banner action, update check and notice all at once.
            try {
                PackageInfo packageInfo = getPackageManager().
                        getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

                // All values come from the first version record, with DataCenter getters reused:
                // no is the remote version, title the update URL, pw the update message, nnew the
                // notice text, link2 and type the notice flags, image and date the banner target
                // and action, and link the scrolling text.
                String version_version = arrayVersion.get().get(0).getNo();
                final String version_updateUrl = arrayVersion.get().get(0).getTitle();
                String version_msg = arrayVersion.get().get(0).getPw();
                String ver_checkMsg = arrayVersion.get().get(0).getNnew();
                String ver_checkFlag = arrayVersion.get().get(0).getLink2();
                String ver_checkType = arrayVersion.get().get(0).getType();
                final String version_data = arrayVersion.get().get(0).getImage();
                final String version_function = arrayVersion.get().get(0).getDate();
                String version_flow = arrayVersion.get().get(0).getLink();

                textFlow.setText(version_flow);

                // The banner's action is chosen by version_function, and version_data is the
                // address, number or page URL it targets. An unrecognised function makes the click
                // do nothing.
                imageBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (version_function.equals("email")) {
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{version_data});
                            email.setType("message/rfc822");
                            startActivity(email);
                        } else if (version_function.equals("call")) {
                            String str = "tel:" + version_data;
                            Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(str));
                            startActivity(call);
                        } else if (version_function.equals("sms")) {
                            String str = "sms:" + version_data;
                            Intent sms = new Intent(Intent.ACTION_SENDTO);
                            sms.setData(Uri.parse(str));
                            startActivity(sms);
                        } else if (version_function.equals("page")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version_data));
                            startActivity(intent);
                        } else if (version_function.equals("face")) {
                            // This only starts the connection. The result arrives in onConnected
                            // or onConnectFailure.
                            client.connect();
                        }

                    }
                });

                // Versions are compared as floats, so server "1.3" against installed "1.2" shows
                // the dialog, while "1.10" parses as 1.1 and counts as lower than "1.2". The
                // dialog cannot be dismissed, and its only button opens the update URL and ends
                // the process.
                if (Float.parseFloat(version_version) > Float.parseFloat(packageInfo.versionName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("업데이트");
                    builder.setMessage(version_msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version_updateUrl));
                            startActivity(intent);
                            System.exit(0);
                        }
                    });

                    builder.show();
                }

                // The notice appears only when the flag is "1". Type "1" can be acknowledged and
                // the app continues; other flag and type pairs show nothing.
                if (ver_checkFlag.equals("1") && ver_checkType.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("알림");
                    builder.setMessage(ver_checkMsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                } else if (ver_checkFlag.equals("1") && ver_checkType.equals("0")) {
                    // Type "0" is the blocking variant: acknowledging the notice ends the process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("알림");
                    builder.setMessage(ver_checkMsg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });

                    builder.show();
                }

            } catch (Exception e) {

            }

            // Requested after the dialogs are shown. The answer arrives in
            // onRequestPermissionsResult, which performs the guest login.
            ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_CODE);

            // Subscribes this device to the "news" topic for push messages.
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            FirebaseInstanceId.getInstance().getToken();

            // Runs on a plain thread because Android forbids network I/O on the UI thread. The
            // result is handed back through runOnUiThread.
            new Thread() {

                @Override
                public void run() {
                    // Reads the device id directly from secure settings, the same value getUdid
                    // returns.
                    final String strUrl = getString(R.string.server_address) + "/push.php?udid=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        URL url = new URL(strUrl);
                        HttpURLConnection conn =
                                (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();

                        InputStream is = conn.getInputStream();
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // Copies the response body into memory in 1 KB chunks. read returns -1 at
                        // end of stream, which ends the loop.
                        byte[] t = new byte[1024];

                        int n;
                        while ((n = is.read(t)) > 0) {
                            bos.write(t, 0, n);
                        }
                        is.close();
                        conn.disconnect();

                        // On the UI thread, the response text goes to GcmMessage as the message
                        // with the app name as title, unless the body contains the marker string.
                        // An empty body is still forwarded.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), GcmMessage.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", getString(R.string.app_name));
                                intent.putExtra("msg", bos.toString());

                                Log.d("-------------------", bos.toString());
                                if(!(bos.toString().contains("goldsunday")))
                                    startActivity(intent);

                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    } catch (Exception e) {
                        // Any network or stream failure is only logged, and no message screen
                        // opens.
                        e.printStackTrace();
                    }
                }

            }.start();

            // Item 5 of the main data is stored as the global menu pass. With fewer than six
            // records, or a failed fetch, the exception is only logged.
            try {

                globalApplication.setMenuPass(arrayMain.get().get(5).getNnew());

            } catch (Exception e) {
                e.printStackTrace();
            }



            // A fresh parser and progress dialog are built just before SideTask, which shows the
            // dialog while the side menu loads and dismisses it after binding the list.
            xmlParser = new ParsingMedia();
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("Loading..");
            progress.setCancelable(false);

            new SideTask(progress).execute();
        } else {
            // Without a connection the layout is never set, and the dialog's only button ends the
            // process.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please check network state");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });

            builder.show();
        }


    }


    /**
     * Returns true to mark the item as handled but takes no navigation action for any item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.getItemId();

        return true;
    }


    /**
     * Handles clicks for the menu buttons, the location button and the two top icons. The fade
     * transition after the switch applies to every click, including ones that only open a dialog.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.base_menu1:

                // Level "0" means no member is logged in, so the user confirms a dialog and is
                // taken to LoginActivity.
                if (globalApplication.getMemberLevel().equals("0")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("로그인을 하셔야 합니다");
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });

                    builder.show();

                } else {
                    Intent intent = new Intent(getApplicationContext(), LiveActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("strUrl", getString(R.string.base1_url));
                    intent.putExtra("strTitle", getString(R.string.base1_name));

                    // The five pass values come from items 0 to 4 of the main data. If a read
                    // throws at item k, extras before k are set, later ones are absent, and
                    // LiveActivity still starts.
                    try {
                        intent.putExtra("strPass1", arrayMain.get().get(0).getNnew());
                        intent.putExtra("strPass2", arrayMain.get().get(1).getNnew());
                        intent.putExtra("strPass3", arrayMain.get().get(2).getNnew());
                        intent.putExtra("strPass4", arrayMain.get().get(3).getNnew());
                        intent.putExtra("strPass5", arrayMain.get().get(4).getNnew());

                    } catch (Exception e) {

                    }

                    startActivity(intent);
                }

                break;

            case R.id.base_menu2:
                Intent intent1 = new Intent(getApplicationContext(), CompanyActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent1);
                break;

            case R.id.base_menu3:
                Intent intent3 = new Intent(getApplicationContext(), MenuActivity.class);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent3);
                break;

            case R.id.bottom_menu1:
                Intent intent4 = new Intent(getApplicationContext(), WebViewer.class);
                intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent4.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent4.putExtra("strUrl", getString(R.string.bottom1_url));
                intent4.putExtra("strTitle", getString(R.string.bottom1_name));
                startActivity(intent4);

                break;

            case R.id.bottom_menu2:
                Intent intent5 = new Intent(getApplicationContext(), SettingView.class);
                intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent5.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent5);

                break;

            // Shares a store link built from the app_package string through the system chooser.
            case R.id.bottom_menu3:
                Intent intent2 = new Intent();
                intent2.setAction(Intent.ACTION_SEND);
                intent2.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getString(R.string.app_package));
                intent2.setType("text/plain");
                startActivity(Intent.createChooser(intent2, "Share APP"));

                break;

            // Opens the location page in WebViewer. The button is visible only when the login
            // reply flags location as "1".
            case R.id.image_location:
                Intent locationIntent = new Intent(getApplicationContext(), WebViewer.class);
                locationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                locationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                locationIntent.putExtra("strUrl", getString(R.string.location_url));
                locationIntent.putExtra("strTitle", getString(R.string.location_name));
                startActivity(locationIntent);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                break;

            // Opens the left drawer if it is closed and closes it if it is open.
            case R.id.image_menu_left:
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                if(drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
                else drawer.openDrawer(Gravity.START);
                break;

            // Asks for a search keyword in a single-line centered field.
            case R.id.image_menu_right:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("검색어를 입력하세요");

                final EditText input = new EditText(this);
                input.setGravity(Gravity.CENTER);
                input.setMaxLines(1);

                builder.setView(input);

                builder.setPositiveButton("검색", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed, so a blank entry does nothing. A keyword opens
                        // MediaListView in search mode with empty number and URL extras.
                        String inputKeyword = input.getText().toString().trim();

                        if(inputKeyword.length() != 0) {
                            Intent intent = new Intent(MainActivity.this, MediaListView.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("strNo", "");
                            intent.putExtra("strUrl", "");
                            intent.putExtra("strKeyword", inputKeyword);
                            intent.putExtra("strTitle", "검색");
                            startActivity(intent);
                        }

                    }
                });

                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
                break;

        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Back presses show an exit confirmation: OK ends the process, and cancel only closes the
     * dialog. Returning true for back skips the default handling, so back alone never finishes the
     * activity; other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("종료");
            builder.setMessage("프로그램을 종료하시겠습니까?");
            builder.setCancelable(false);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            }).setNegativeButton("취소", null);

            builder.show();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    /**
     * Returns the device's ANDROID_ID from secure settings, used as the device id in the guest
     * login URL.
     */
    public String getUdid() {
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }



    /**
     * Registers this activity as the SocketClient listener each time it resumes, so connect()
     * results from the banner or drawer reach onConnected or onConnectFailure here.
     */
    @Override
    public void onResume() {
        super.onResume();

        client.setListener(this);

        globalApplication.getMemberLevel().equals("0");
    }

    /**
     * Removes every pending post, which stops slider auto-advance so the runnable no longer
     * touches the slider after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called with a received packet. It extracts an id and a header length and only logs them.
     */
    @Override
    public void onReceived(byte[] data, int size) {
        // The id is read through a PacketBuffer set over the data with 6. It is used only in the
        // log lines below.
        PacketBuffer rBuf = new PacketBuffer();
        rBuf.setBuffer(data, 6);

        int bannerId = rBuf.readInt();


        // big-endian length from header bytes 2..5
        int len = 0;
        // Builds len from bytes 2 to 5, most significant first. Each byte is masked with 0xFF to
        // drop sign extension: byte 0x90 is -112 in Java, and unmasked it would overwrite the
        // other bytes' bits. Example: bytes 00 00 01 2C give 0x12C = 300. data must hold at least
        // six bytes.
        len = (len) & ~0x000000FF | (data[5] & 0x000000FF);
        len = (len) & ~0x0000FF00 | ((data[4] << 8) & 0x0000FF00);
        len = (len) & ~0x00FF0000 | ((data[3] << 16) & 0x00FF0000);
        len = (len) & ~0xFF000000 | ((data[2] << 24) & 0xFF000000);

        // Logs the byte at index 1, the computed length with the id, and the four raw length bytes
        // in hex.
        Log.i("TovFace", "Main: onReceived:" + data[1]);
        Log.i("TovFace", "Main: Length:" + len + "," + bannerId);
        Log.i("TovFace", "" + String.format("%x %x %x %x", data[2], data[3], data[4], data[5]));

    }

    /**
     * Shown when a connect() attempt from the banner or drawer fails.
     */
    @Override
    public void onConnectFailure() {
        Toast.makeText(this, "Could not connect to Server", Toast.LENGTH_SHORT).show();
    }

    /**
     * A successful connection opens LobbyActivity on top with no animation.
     */
    @Override
    public void onConnected() {
        Intent intent = new Intent(this, LobbyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onDisconnectFailure() {

    }

    /**
     * Supplies the five slider pages, each built from the matching item of the main data.
     */
    private class MainAdapter extends FragmentPagerAdapter {

        public MainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to MAX_PAGE-1 return null instead of a page.
            if (position < 0 || MAX_PAGE <= position) return null;

            // arrayMain.get() blocks until main.php finishes. If it fails or lacks the item, the
            // catch builds a page from empty strings, so the slider still has a fragment at that
            // position. cur_fragment keeps the most recently built page.
            try {
                switch (position) {
                    case 0:
                        cur_fragment = new ViewPager(arrayMain.get().get(0).getLink(), arrayMain.get().get(0).getLink2(), arrayMain.get().get(0).getType(), arrayMain.get().get(0).getImage(), arrayMain.get().get(0).getNnew(), MainActivity.this);
                        break;
                    case 1:
                        cur_fragment = new ViewPager(arrayMain.get().get(1).getLink(), arrayMain.get().get(1).getLink2(), arrayMain.get().get(1).getType(), arrayMain.get().get(1).getImage(), arrayMain.get().get(1).getNnew(), MainActivity.this);
                        break;
                    case 2:
                        cur_fragment = new ViewPager(arrayMain.get().get(2).getLink(), arrayMain.get().get(2).getLink2(), arrayMain.get().get(2).getType(), arrayMain.get().get(2).getImage(), arrayMain.get().get(2).getNnew(), MainActivity.this);
                        break;
                    case 3:
                        cur_fragment = new ViewPager(arrayMain.get().get(3).getLink(), arrayMain.get().get(3).getLink2(), arrayMain.get().get(3).getType(), arrayMain.get().get(3).getImage(), arrayMain.get().get(3).getNnew(), MainActivity.this);
                        break;
                    case 4:
                        cur_fragment = new ViewPager(arrayMain.get().get(4).getLink(), arrayMain.get().get(4).getLink2(), arrayMain.get().get(4).getType(), arrayMain.get().get(4).getImage(), arrayMain.get().get(4).getNnew(), MainActivity.this);
                        break;

                }
            } catch (Exception e) {
                cur_fragment = new ViewPager("", "", "", "", "", MainActivity.this);
            }
            return cur_fragment;
        }

        /**
         * Fixed count: the slider always has five pages, whatever the server returned.
         */
        @Override
        public int getCount() {
            return MAX_PAGE;
        }
    }

    /**
     * Loads the side-menu rows off the UI thread and binds them to the drawer list, showing the
     * given progress dialog meanwhile.
     */
    public class SideTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progress;

        public SideTask(ProgressDialog progress) {
            this.progress = progress;
        }

        /**
         * Runs on the UI thread before the background work, so the dialog is up before the fetch
         * starts.
         */
        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public Void doInBackground(Void... params) {

            // Writes arrayMedia, the same list the drawer click listener indexes.
            arrayMedia = xmlParser.parsingData(getString(R.string.server_address) + "/side.php", "side");

            return null;

        }

        /**
         * Runs on the UI thread after parsing ends. Binding the adapter here is what fills the
         * drawer list.
         */
        @Override
        public void onPostExecute(Void result) {

            adapter = new SideListViewAdapter(getBaseContext(), R.layout.row_side, arrayMedia);
            listview.setAdapter(adapter);

            arrayMedia.size();

            // Dismissed after binding, so the list is in place when the dialog goes away.
            progress.dismiss();

        }

    }


    /**
     * Routes drawer taps by the row's number: "100001" launches an app or falls back to its store
     * page, "100004" starts the socket connection, and any other number opens MediaListView for
     * that row.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tap position maps straight to arrayMedia because the adapter was built from that
            // list.
            if(arrayMedia.get(position).getNo().equals("100001")) {
                String packageName = arrayMedia.get(position).getLink();
                // Launches the package named in the row's link. If launching throws, it opens that
                // package's store page instead.
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(intent);
                }
            } else if(arrayMedia.get(position).getNo().equals("100004")) {
                // Only starts the connection. The result arrives in onConnected or
                // onConnectFailure.
                client.connect();
            } else {
                // The row's number is passed as strUrl and its title as strTitle.
                Intent intent = new Intent(getApplicationContext(), MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("strUrl", arrayMedia.get(position).getNo());
                intent.putExtra("strTitle", arrayMedia.get(position).getTitle());
                startActivity(intent);
            }

            // Closes the drawer after every branch, including the store fallback.
            DrawerLayout drawer1 = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer1.closeDrawer(Gravity.START);

        }

    }


}
