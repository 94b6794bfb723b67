/*
 * Screen for sending a board post to the category passed in the strUrl extra. insert checks the
 * content and disables the send button. It then posts the member number, a fixed title, the
 * content, open=1 and the category to board_insert.php on a worker thread. The reply is parsed
 * with ParsingXML in board mode on the UI thread, and the button is enabled again. HttpFileUpload
 * and parsing give a second route: a hand-built multipart POST that also carries the typed title,
 * with the return attribute of the reply stored in strResult.
 */
package kr.co.dralevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RequestActivity extends AppCompatActivity implements View.OnClickListener{

	/** GlobalApplication 클래스 **/
	private GlobalApplication globalApplication;

	Intent intent;

	private EditText editContent;
	private EditText editTitle;

	private CheckBox check_public;

	private Button button1;
	private Button button2;

	private TextView textLeft;
	private TextView textCenter;

	private String cate;

	private String post;
	
	/**
	 * Set by parsing to the return attribute of the last local element; it keeps its old value if
	 * the reply has none.
	 */
	private String strResult;

	private String urlString = "";

	private ParsingPostManager pPost;

	AsyncTask<String, Void, ArrayList<DataCenter>> arrayReply;

	/**
	 * Pieces of the multipart body in HttpFileUpload. boundary must match the one in the
	 * Content-Type header; each part opens with twoHyphens plus boundary, and the body closes with
	 * twoHyphens, boundary, twoHyphens.
	 */
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	String boundary = "*****";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_sub);

		editTitle = (EditText)findViewById(R.id.mytitle);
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
		textCenter.setText("요청");
		
		// GlobalApplication 설정
		globalApplication = (GlobalApplication) getApplication();

		pPost = new ParsingPostManager();

		intent = getIntent();

		pPost = new ParsingPostManager();

		intent = getIntent();

		// The category comes from the extra named strUrl and is sent as the cate field; it is null
		// if the extra is missing.
		cate = intent.getStringExtra("strUrl");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RequestActivity.this.finish();
		}
		
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void insert(){
		// Same checks as the reply screen: blank is tested on trimmed text, and the 1000 limit on
		// untrimmed length.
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

			// A disabled button ignores taps, so a post cannot be sent twice while one is in
			// flight; it is enabled again on the UI thread after every outcome.
			button2.setEnabled(false);

			// The outer thread only sets urlString and starts the inner one, which makes the
			// network call with its own copy of the address.
			new Thread(new Runnable() { 
				public void run() { 
					urlString = getString(R.string.server_address) + "/board_insert.php";

					// 쓰레드 생성
					new Thread(new Runnable() { 
						public void run() { 
							// The content is sent untrimmed and with any & kept, unlike the reply
							// screen. The title box is not read on this path; the fixed title is
							// sent instead.
							post = pPost.sendMediaItem(getString(R.string.server_address) + "/board_insert.php","member",globalApplication.getMemberNo(),"title","입금요청 확인입니다","content",editContent.getText().toString(),"open","1","cate",cate,"","","","","","","","","","");

							// 메인 쓰레드
							runOnUiThread(new Runnable() {
								@Override
								public void run() { 
									try {
										arrayReply = new ParsingXML().execute(post,"board");
										// As on the reply screen, a failed parse leaves the list
										// empty, so get(0) throws and System Error(-1) is shown.
										String no = arrayReply.get().get(0).getNo();

										if (no.equals("0")){
											Toast.makeText(RequestActivity.this.getApplicationContext(), "System Error", Toast.LENGTH_LONG).show();
										} else if (no.equals("1")){
											Toast.makeText(RequestActivity.this.getApplicationContext(), "등록되었습니다.", Toast.LENGTH_LONG).show();

											RequestActivity.this.finish();
										} else if (no.equals("2")){
											Toast.makeText(RequestActivity.this.getApplicationContext(), "등록되지 않았습니다.", Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(RequestActivity.this.getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
										}

									} catch (Exception e) {
										Toast.makeText(RequestActivity.this.getApplicationContext(), "System Error(-1)", Toast.LENGTH_LONG).show();
									}
									// Runs after every branch, including the success branch that
									// has already called finish().
									button2.setEnabled(true);
								}
							});
						}
					}).start();
				}
			}).start();
		}
	}
	
	/**
	 * Reads only the return attribute of local elements; if there are several, the last one wins.
	 * Any exception is printed, and strResult keeps whatever it held.
	 */
	public void parsing(String strXml){
		try {
			// XMLPullParser 생성
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			
			XmlPullParser parser = factory.newPullParser();
			
			parser.setInput(new StringReader(strXml));
			
			// 이벤트 타입 받아오기
			int eventType = parser.getEventType();

			// 시작 되는 태그와 닫히는 태그로 구분한다
			boolean inCreateTag = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 시작태그일때 태그명을 구해서 처리하도록 한다.
					if (parser.getName().equals("local")) {
						strResult = parser.getAttributeValue(null, "return");
						
						inCreateTag = true;
					}
					break;

				case XmlPullParser.TEXT:
					if (inCreateTag) {
						inCreateTag = false;
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}

				eventType = parser.next();

			}// end while
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does a blocking network call and then parses the reply, so it has to run off the UI thread;
	 * the outcome lands in strResult rather than being returned.
	 */
	public void DoFileUpload(String apiUrl, String extra1, String extra2) {
		parsing(HttpFileUpload(apiUrl, "", extra1, extra2));
		
	}

	/**
	 * Returns the raw response body, or the empty string if anything throws before the body has
	 * been read.
	 */
	public String HttpFileUpload(String urlString, String params, String extra1, String extra2) {
		String result = "";
		
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection","Keep-Alive");
			conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

			// writeBytes keeps only the low byte of each char, so member, open and cate go out
			// correctly only as single-byte text; title and content are encoded to EUC-KR bytes
			// explicitly.
			DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
			// Each part is a boundary line, a Content-Disposition header, a blank line, the value
			// and a CRLF; for example, member 42 goes out as --*****, the header line, an empty
			// line, then 42.
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"member\";");
			dos.writeBytes(lineEnd + lineEnd); 
			dos.writeBytes(globalApplication.getMemberNo()); 
			dos.writeBytes(lineEnd); 
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"open\";");
			dos.writeBytes(lineEnd + lineEnd); 
			dos.writeBytes("1"); 
			dos.writeBytes(lineEnd); 
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"cate\";");
			dos.writeBytes(lineEnd + lineEnd); 
			dos.writeBytes(cate); 
			dos.writeBytes(lineEnd); 

			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"title\";");
			dos.writeBytes(lineEnd + lineEnd); 
			dos.write(editTitle.getText().toString().getBytes("EUC-KR")); 
			dos.writeBytes(lineEnd); 
			
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\"content\";");
			dos.writeBytes(lineEnd + lineEnd); 
			dos.write(editContent.getText().toString().getBytes("EUC-KR")); 
			dos.writeBytes(lineEnd); 
			// The closing boundary with trailing hyphens ends the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			
			dos.flush(); 
			// getInputStream sends the request and waits for the response; it throws for HTTP
			// error statuses, which ends with an empty result.
			InputStream is = conn.getInputStream();
			StringBuffer retBuff = new StringBuffer();

			int ch;
			// Each byte becomes one char, so ASCII XML comes through intact, but a multi-byte
			// character turns into several chars.
			while((ch = is.read()) != -1){
				retBuff.append((char)ch);
			}
			// Assigned only after the whole body has been read, so a failure during the read still
			// returns the empty string.
			result = retBuff.toString();
			Log.d("Test", "test "+result);
			dos.close();	    
			is.close();
			conn.disconnect();
		} catch(Exception e){
			Log.d("Test", "exception " + e.getMessage());
		}
		
		return result;
	}

	public void onClick(View v) {
		switch (v.getId()){
		case R.id.myinsert:
			insert();
			break;
		case R.id.mycancel:
			RequestActivity.this.finish();
			break;
		case R.id.text_left_menu:
			RequestActivity.this.finish();
			break;
		}
	}
}
