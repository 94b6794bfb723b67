/*
 * Screen for writing a reply to the media item named by the media_no extra. Pressing insert checks
 * the text. A worker thread then posts the text with the member number to reply_insert.php. The
 * reply body goes back to the UI thread, where ParsingXML reads it in reply mode. The return code
 * in the first record picks the toast, and only code 1 closes the screen; cancel, the left menu
 * text and the back key just finish it.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ReplyActivity extends AppCompatActivity implements View.OnClickListener{

	/** GlobalApplication 클래스 **/
	private GlobalApplication globalApplication;

	Intent intent;

	private EditText editContent;

	private Button button1;
	private Button button2;

	private TextView textLeft;
	private TextView textCenter;

	private String post;

	private String media_no;

	private ParsingPostManager pPost;

	/**
	 * Holds the latest parse task; its get() is called on the UI thread, which waits there until
	 * the parse has finished.
	 */
	AsyncTask<String, Void, ArrayList<DataCenter>> arrayReply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_sub);

		editContent = (EditText)findViewById(R.id.mycontent);
		button1 = (Button)findViewById(R.id.mycancel);
		button2 = (Button)findViewById(R.id.myinsert);
		textCenter = (TextView)findViewById(R.id.text_center);
		textLeft = (TextView)findViewById(R.id.text_left_menu);


		// 리스너 설정
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		textLeft.setOnClickListener(this);

		// 텍스트 설정
		textCenter.setText("댓글");
		
		// GlobalApplication 설정
		globalApplication = (GlobalApplication) getApplication();

		pPost = new ParsingPostManager();

		intent = getIntent();

		// Null if the launching intent did not set media_no; it is passed on as is.
		media_no = intent.getStringExtra("media_no");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ReplyActivity.this.finish();
		}
		
		// Back is consumed after finish() and not passed to super; every other key falls through
		// to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void insert(){
		// The blank check uses trimmed text, so input of only spaces counts as empty. The limit
		// below counts untrimmed characters: 995 letters plus 10 trailing spaces is 1005 and is
		// rejected.
		if (editContent.getText().toString().trim().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); // Alert
			builder.setMessage("내용을 입력하세요");
			builder.setCancelable(false);

			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});

			builder.show();
		} else if(editContent.getText().toString().length()>1000) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); // Alert
			builder.setMessage("1,000글자 이하로 입력하세요");
			builder.setCancelable(false);

			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});

			builder.show();
		} else {
			// 쓰레드 생성
			new Thread(new Runnable() { 
				public void run() { 
					// 내용의 &를 +로 바꾸어 전송
					String strContent = editContent.getText().toString().trim().replaceAll("&", "+");
					// Runs on the worker thread because the call waits on the network; post is a
					// field so the UI runnable below can read the reply.
					post = pPost.sendMediaItem(getString(R.string.server_address) + "/reply_insert.php","member",globalApplication.getMemberNo(), "media_no",media_no,"content",strContent,"","","","","","","","","","","","","","");

					// 메인 쓰레드
					runOnUiThread(new Runnable() {
						@Override
						public void run() { 
							try {
								arrayReply = new ParsingXML().execute(post,"reply");
								// Only the first local element's return value is read. If the
								// parse failed, the list is empty and get(0) throws, which lands
								// in the catch below and shows System Error(-1).
								String no = arrayReply.get().get(0).getNo();

								// Code 0 and any unknown code show an error, and 2 means not
								// saved; in those cases the screen stays open with the text, so
								// the user can send again.
								if (no.equals("0")){
									Toast.makeText(ReplyActivity.this.getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
								} else if (no.equals("1")){
									Toast.makeText(ReplyActivity.this.getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG).show();
									
									ReplyActivity.this.finish();
								} else if (no.equals("2")){
									Toast.makeText(ReplyActivity.this.getApplicationContext(), "등록되지 않았습니다.", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ReplyActivity.this.getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
								}

							} catch (Exception e) {
								Toast.makeText(ReplyActivity.this.getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		}
	}

	public void onClick(View v) {
		switch (v.getId()){
		case R.id.myinsert:
			insert();
			break;
		case R.id.mycancel:
			ReplyActivity.this.finish();
			break;
		case R.id.text_left_menu:
			ReplyActivity.this.finish();
			break;
		}
	}
}
