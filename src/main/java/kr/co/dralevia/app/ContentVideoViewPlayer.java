/*
 * Plays a stream full screen in a VideoView with a MediaController, showing a non-cancelable
 * progress dialog until the stream is prepared. strLink2 is the URI actually played, and strLink
 * is kept for a restart. The strNo extra is the type, where "l" means live, and strMedia is the
 * preference key suffix. The position is saved to "pref" under "media_" plus strMedia on pause and
 * on a non-live error, then read back in onResume to seek, so resuming depends on that preference
 * rather than on strSeek. When preparation completes, an RTSP live stream relaunches the activity
 * as a non-RTSP player; any other stream starts playing.
 */
package kr.co.dralevia.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class ContentVideoViewPlayer extends AppCompatActivity {
    private GlobalApplication globalApplication;
    VideoView videoView;
    String videoURL,videoURL2,videoType,videoRtsp,media_no,media_seek;
    ProgressDialog progressDialog;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentvideoviewplayer);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);
        // FLAG_FULLSCREEN hides the status bar, and on API 11 and later the action bar is hidden
        // as well.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getSupportActionBar().hide();
        }


        videoView = (VideoView)findViewById(R.id.videoView);
        globalApplication = (GlobalApplication)getApplication();

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading..");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled by the user; only onPrepared, the error handler or
        // onDestroy remove it.
        progressDialog.show();


        intent = getIntent();
        videoURL  = intent.getStringExtra("strLink");
        videoURL2 = intent.getStringExtra("strLink2");
        videoType = intent.getStringExtra("strNo");
        videoRtsp = intent.getStringExtra("strRtsp");
        media_no  = intent.getStringExtra("strMedia");
        media_seek  = intent.getStringExtra("strSeek");

        MediaController mediaController = new MediaController(this);

        // A failure while parsing or attaching the URI is only logged, so the activity stays open
        // with the loading dialog still shown.
        try{

            mediaController.setAnchorView(videoView);
            Uri video=Uri.parse(videoURL2);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                Log.d("!!!!!!!!!!!!!!!!!!!!!", videoRtsp);
                // With strRtsp "true" and type "l", playback stops and a new instance starts with
                // strLink in both link extras and strRtsp "false". This instance then finishes,
                // and the new one takes the else branch when prepared.
                if (videoRtsp.equals("true")&&videoType.equals("l")) {
                    // restart the live stream as a non-RTSP player
                    mp.stop();
                    Intent intent = new Intent(ContentVideoViewPlayer.this, ContentVideoViewPlayer.class);
                    intent.putExtra("strLink", videoURL);
                    intent.putExtra("strLink2", videoURL);
                    intent.putExtra("strRtsp", "false");
                    intent.putExtra("strNo", "l");
                    intent.putExtra("strMedia", media_no);
                    startActivity(intent);
                    finish();
                }
                else{
                    Log.d("================",videoURL);
                    videoView.start();
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        progressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor=getSharedPreferences("pref", MODE_PRIVATE).edit();
        // getCurrentPosition is in milliseconds, so 45 seconds is stored as "45000";
        // ContentVideoView compares this value with 10000.
        editor.putString("media_"+media_no,videoView.getCurrentPosition()+"");
        editor.commit();
    }

    @Override
    public void onResume(){
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        String seek_prefs = prefs.getString("media_"+media_no,"0");
        videoView.requestFocus();
        // onResume runs before the stream is prepared on first start; VideoView holds a seek
        // requested before preparation and applies it once prepared.
        videoView.seekTo(Integer.parseInt(seek_prefs));

        // The listener is installed again on every resume, replacing the previous one. Returning
        // true marks the error handled, so VideoView shows no default error dialog before finish.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A live stream's error is reported as no broadcast in progress and saves nothing;
                // other streams save their position first.
                if(videoType.equals("l")){
                    Toast.makeText(getBaseContext(),
                            "생방송 중이 아닙니다.",
                            Toast.LENGTH_SHORT).show();
                }
                else{
                    SharedPreferences.Editor editor=getSharedPreferences("pref", MODE_PRIVATE).edit();
                    editor.putString("media_"+media_no,videoView.getCurrentPosition()+"");
                    editor.commit();
                    Toast.makeText(getBaseContext(),
                            "영상을 재생할 수 없습니다.",
                            Toast.LENGTH_SHORT).show();
                }
                progressDialog.hide();
                finish();
                return true;
            }
        });
    }
}
