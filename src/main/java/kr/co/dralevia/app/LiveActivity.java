/*
 * Shows five live-broadcast buttons whose on/off state is refreshed from the server every three
 * seconds, and opens a stream player for a channel that is live. onCreate wires the buttons, reads
 * five password extras from the launching intent, and starts a Handler loop. Each tick of that
 * loop launches a ParsingXML task on live.php. The task's onPostExecute copies five flags from the
 * first result into live1 to live5 and swaps the button images. onClick reads those flags to
 * refuse the tap, open the stream directly through onGo, or ask for a password through onLive
 * first. onDestroy stops the loop.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LiveActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView textLeft, textCenter;
    /**
     * Each flag mirrors whether channel n was reported live by the latest poll. They start false,
     * so taps before the first result are refused.
     */
    private boolean live1 = false, live2 = false, live3 = false, live4 = false, live5 = false;

    private Intent intent;
    private GlobalApplication globalApplication;

    /**
     * Passwords for channels 1 to 5, taken from the strPass extras; an empty string means the
     * channel opens without asking.
     */
    private String pass1, pass2, pass3, pass4, pass5;

    private ImageButton liveMenu1, liveMenu2, liveMenu3, liveMenu4, liveMenu5, imageBanner;

    /**
     * Holds the most recent poll task; a new task is created every tick whether or not the
     * previous one has finished.
     */
    AsyncTask<String, Void, ArrayList<DataCenter>> arrayLogin;
    /**
     * The Handler is created with the activity on the main thread, so the posted poll runnable
     * runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // ActionBar 커스텀뷰 적용
        ActionBar actionBar = getSupportActionBar();
        // Shows only the custom view in place of the default title, so the back text and the
        // centre title come from actionbar_sub.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_sub);

        liveMenu1 = (ImageButton) findViewById(R.id.live_menu1);
        liveMenu2 = (ImageButton) findViewById(R.id.live_menu2);
        liveMenu3 = (ImageButton) findViewById(R.id.live_menu3);
        liveMenu4 = (ImageButton) findViewById(R.id.live_menu4);
        liveMenu5 = (ImageButton) findViewById(R.id.live_menu5);

        textCenter = (TextView) findViewById(R.id.text_center);
        textLeft = (TextView) findViewById(R.id.text_left_menu);

        liveMenu1.setOnClickListener(this);
        liveMenu2.setOnClickListener(this);
        liveMenu3.setOnClickListener(this);
        liveMenu4.setOnClickListener(this);
        liveMenu5.setOnClickListener(this);

        textLeft.setOnClickListener(this);

        textCenter.setText("생방송보기");

        intent = getIntent();
        pass1 = intent.getStringExtra("strPass1");
        pass2 = intent.getStringExtra("strPass2");
        pass3 = intent.getStringExtra("strPass3");
        pass4 = intent.getStringExtra("strPass4");
        pass5 = intent.getStringExtra("strPass5");

        // 3초 마다 생방송 상태 확인 (결과는 받아온 뒤 UI 스레드에서 반영)
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rescheduling at the start of each tick is what makes the loop repeat every 3000
                // ms for as long as the callbacks stay queued.
                mHandler.postDelayed(this, 3000);
                // ParsingXML is an AsyncTask, so onPostExecute runs on the UI thread and may
                // update the buttons directly.
                arrayLogin = new ParsingXML() {
                    @Override
                    protected void onPostExecute(ArrayList<DataCenter> result) {
                        try {
                            // The five fields of the first DataCenter serve as channel flags: no,
                            // title, date, image and link map to channels 1 to 5, and only the
                            // string 1 counts as live. For example, no=1 and title=0 turn button 1
                            // on and button 2 off.
                            if (result.get(0).getNo().equals("1")) {
                                liveMenu1.setImageResource(R.drawable.live_menu1_on);
                                live1 = true;
                            } else {
                                liveMenu1.setImageResource(R.drawable.live_menu1_off);
                                live1 = false;
                            }

                            if (result.get(0).getTitle().equals("1")) {
                                liveMenu2.setImageResource(R.drawable.live_menu2_on);
                                live2 = true;
                            } else {
                                liveMenu2.setImageResource(R.drawable.live_menu2_off);
                                live2 = false;
                            }

                            if (result.get(0).getDate().equals("1")) {
                                liveMenu3.setImageResource(R.drawable.live_menu3_on);
                                live3 = true;
                            } else {
                                liveMenu3.setImageResource(R.drawable.live_menu3_off);
                                live3 = false;
                            }

                            if (result.get(0).getImage().equals("1")) {
                                liveMenu4.setImageResource(R.drawable.live_menu4_on);
                                live4 = true;
                            } else {
                                liveMenu4.setImageResource(R.drawable.live_menu4_off);
                                live4 = false;
                            }

                            if (result.get(0).getLink().equals("1")) {
                                liveMenu5.setImageResource(R.drawable.live_menu5_on);
                                live5 = true;
                            } else {
                                liveMenu5.setImageResource(R.drawable.live_menu5_off);
                                live5 = false;
                            }

                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }.execute(getString(R.string.server_address) + "/live.php", "live");
            }
        }, 0);
    }

    /**
     * Device의 키 버튼을 눌렀을 때 발생한다.
     * keyCode : 눌려진 버튼에 대한 코드 값
     * event : 이벤트 정보를 담고있는 객체
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, Home and Menu are consumed and ignored, and every other key goes
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    // 실제 동영상 페이지로 가게 하는 함수
    public void onGo(int liveNo) {
        // Both link extras get the same HLS playlist URL, built from the live server, port 1935,
        // the app id and the channel number. For channel 3 the path is the app id followed by
        // 3/stream1/playlist.m3u8.
        Intent liveIntent = new Intent(LiveActivity.this, ContentVideoViewPlayer.class);
        liveIntent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) + liveNo + "/stream1/playlist.m3u8");
        liveIntent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) + liveNo + "/stream1/playlist.m3u8");
        liveIntent.putExtra("strRtsp", "false");
        liveIntent.putExtra("strNo", "l");
        liveIntent.putExtra("strSeek", "0");
        startActivity(liveIntent);
    }

    // 비밀 번호 입력 받는 대화 상자를 띄어주는 함수
    public void onLive(final int live_no, final String pass_no) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage("비밀번호를 입력하세요");
        final EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        input.setMaxLines(1);
        alert.setView(input);

        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();

                // Input is trimmed before comparison, so surrounding spaces do not matter. A blank
                // entry or any mismatch only shows a toast, and the dialog closes either way.
                if (value.length() == 0 || !value.equals(pass_no)) {
                    Toast.makeText(LiveActivity.this, "비밀번호가 일치하지 않습니다.", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    onGo(live_no);
                }
            }
        });

        alert.show();
    }

    // Event 호출 메서드 (클릭이벤트만 처리)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {                                         // 눌려진 객체 식별
            case R.id.live_menu1:                                       //방송버튼1
                if (live1) {                                            //방송 상태 체크
                    // An empty stored password opens the stream at once; any other value must be
                    // typed into the onLive dialog first.
                    if (pass1.equals("")) {                             //비밀번호 설정 체크
                        onGo(1);                                        // 바로 넘어감
                    } else onLive(1, pass1);                            // 설정 되어있으면 비밀번호 입력받음
                } else {
                    // Returning here skips the fade transition at the end, since nothing was
                    // opened or closed.
                    Toast.makeText(LiveActivity.this, "생방송중이 아닙니다..", Toast.LENGTH_LONG).show();       // 방송중 아님
                    return;
                }
                break;
            case R.id.live_menu2:                                       //방송버튼2
                if (live2) {
                    if (pass2.equals("")) {
                        onGo(2);
                    } else onLive(2, pass2);
                } else {
                    Toast.makeText(LiveActivity.this, "생방송중이 아닙니다..", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.live_menu3:                                       //방송버튼3
                if (live3) {
                    if (pass3.equals("")) {
                        onGo(3);
                    } else onLive(3, pass3);
                } else {
                    Toast.makeText(LiveActivity.this, "생방송중이 아닙니다..", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.live_menu4:                                       //방송버튼4
                if (live4) {
                    if (pass4.equals("")) {
                        onGo(4);
                    } else onLive(4, pass4);
                } else {
                    Toast.makeText(LiveActivity.this, "생방송중이 아닙니다..", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.live_menu5:                                       //방송버튼5
                if (live5) {
                    if (pass5.equals("")) {
                        onGo(5);
                    } else onLive(5, pass5);
                } else {
                    Toast.makeText(LiveActivity.this, "생방송중이 아닙니다..", Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.text_left_menu:                                   //백버튼
                finish();
                break;
            default:
                break;
        }
        // The fade applies to whatever the case above did: opening the player, showing the
        // password dialog or finishing through the back text.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending callback stops the three-second loop; without it the runnable
        // would keep polling after the activity is gone. A task that has already started still
        // finishes.
        mHandler.removeCallbacksAndMessages(null);
    }
}
