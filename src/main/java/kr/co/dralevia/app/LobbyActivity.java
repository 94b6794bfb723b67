/*
 * Shows the lobby of chat rooms on a shared socket connection and moves the user into a room.
 * Requests go out as binary packets built by PacketGenerator and sent through the SocketClient
 * singleton. Replies arrive in onReceived, which dispatches on a command byte to parsers that read
 * the payload from offset 6 with PacketBuffer. A room-list reply rebuilds the public rooms list
 * that LobbyRoomListAdapter reads, a create-room reply triggers a join with the remembered
 * password, and a successful join reply starts RoomActivity. The activity registers itself as
 * socket listener in onResume, so replies reach it only after that call.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.dralevia.app.audio.AudioCapture;
import kr.co.dralevia.app.socket.PacketBuffer;
import kr.co.dralevia.app.socket.PacketGenerator;
import kr.co.dralevia.app.socket.SocketClient;
import kr.co.dralevia.app.socket.SocketClientListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LobbyActivity extends FragmentActivity implements SocketClientListener, View.OnClickListener, CreateRoomDialog.CreateRoomDialogListener, GetPasswordDialog.GetPasswordDialogListener, AudioCapture.AudioCaptureListener {
	GlobalApplication myApp;

	private SocketClient client;
	private Button menuButton;
	private ListView roomList;
	private LobbyRoomListAdapter adapter;
	/**
	 * Shared with LobbyRoomListAdapter, which reads it for both count and rows, so list positions
	 * map directly to indexes here; parseGetRoomList clears and refills it on every room-list
	 * reply.
	 */
	public ArrayList<RoomItem> rooms = new ArrayList<RoomItem>();
	/**
	 * Kept from the create dialog until the create reply arrives, because parseCreateRoom joins
	 * the new room with it.
	 */
	public String lastCreateRoomPassword = "";
	/**
	 * Index of the locked room whose password dialog is open; onGetPasswordPositiveClick ignores
	 * the password while this is 0 or less.
	 */
	public int lastClickRoomIdx = 0;

	/**
	 * Title and password of the room being created or joined, held until the join reply so they
	 * can be passed to RoomActivity.
	 */
	private String strTitle = "";
	private String strPassword = "";
	final Activity activity = this;
	private String allkey = "";

	/**
	 * The menu handlers match the picked entry against these same literals; each array's last
	 * entry matches no branch, so picking it only closes the dialog.
	 */
	final CharSequence[] mMenu = { "새로고침", "정   렬", "방 생성", "취   소" };
	final CharSequence[] mOrder = { "등록순", "제목순", "취  소" };
	/**
	 * 0 sorts rooms by idx descending, 1 by title; the choice takes effect on the next room-list
	 * reply, not immediately.
	 */
	private int iOrder = 0;

	// Each message requests the room list and queues the next one
	Handler mAfterDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			requestRoomList();
			mAfterDown.sendEmptyMessage(0);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.lobbyactivity);

		// Singleton, so the connection opened before this activity is reused rather than created
		// here.
		client = SocketClient.getInstance();
		myApp = (GlobalApplication) getApplication();

		menuButton = (Button) findViewById(R.id.lobby_btn_menu);
		roomList = (ListView) findViewById(R.id.lobby_list_room);

		adapter = new LobbyRoomListAdapter(this);
		roomList.setAdapter(adapter);

		menuButton.setOnClickListener(this);

		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Safe lookup by position because the adapter draws rows straight from rooms.
				RoomItem cur = rooms.get(position);
				// A locked room first needs a password, so only its idx is remembered here; the
				// join is sent later from onGetPasswordPositiveClick.
				if (cur.isLock == 1) {
					lastClickRoomIdx = cur.idx;
					FragmentManager fm = getSupportFragmentManager();
					GetPasswordDialog dialog = new GetPasswordDialog();
					dialog.show(fm, "getPassword");
				} else {

					requestJoinRoom(cur.idx, "");
				}
				// Set on both branches so the title is known when the asynchronous join reply
				// arrives.
				strTitle = cur.title;
				Log.i("TovFace", "RoomClick:" + position + "," + cur.idx + "번방" + strTitle);
			}
		});

		// Non-cancelable notice shown on every onCreate; only its button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("화상회의 안내");
		builder.setMessage("방송국 앱을 다운받은 사람이면 누구나 사용할 수 있는 실시간 화상채팅 공간입니다.\n\n오른쪽 상단 메뉴를 클릭하여 채팅을 시작해보세요.\n- 최대 4명까지 이용 가능\n- 비밀번호 설정 가능\n\n* 채팅 시 울림 방지를 위해 반드시 이어폰 착용해주세요\n* 참가 인원이 모두 나갈 경우, 대화방은 자동 삭제됩니다.");
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Blocking GET of enter.php that reads the body line by line, appends the platform line
	 * separator to each line and prints the result; the finally block closes the reader even when
	 * the request fails, while the exception itself still propagates to the caller.
	 */
	public void executeHttpGet() throws Exception {
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(getString(R.string.server_address) + "/enter.php"));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String page = sb.toString();
			System.out.println(page);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Taking the listener back here routes socket replies to the lobby again after returning
		// from another activity; if the connection is gone the lobby simply closes.
		client.setListener(this);
		if (client.isConnected())
			requestRoomList();
		else
			finish();
	}

	public void onDestroy() {
		super.onDestroy();
		if (client.isConnected()) {
			requestRoomList();
			client.disconnect();
		}
	}

	public void onBackPressed() {
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lobby_btn_menu: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("원하는 메뉴를 선택하세요");
			builder.setItems(mMenu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mMenu[which] == "새로고침") {
						requestRoomList();
					} else if (mMenu[which] == "정   렬") {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("원하는 정렬을 선택하세요");
						builder.setItems(mOrder, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing an order only records iOrder and asks for a fresh list;
								// the sort itself runs in parseGetRoomList.
								if (mOrder[which] == "등록순") {
									iOrder = 0;
									requestRoomList();
								} else if (mOrder[which] == "제목순") {
									iOrder = 1;
									requestRoomList();
								}
							}
						});
						builder.show();
					} else if (mMenu[which] == "방 생성") {
						onCreateRoom();

					}
				}
			});
			builder.show();
			break;
		}
		}
	}

	/**
	 * Closes the socket before the default back handling finishes the activity.
	 */
	public void onExit() {
		client.disconnect();
		super.onBackPressed();
	}

	public void onCreateRoom() {
		FragmentManager fm = getSupportFragmentManager();
		CreateRoomDialog dialog = new CreateRoomDialog();
		dialog.show(fm, "createRoom");
	}

	public void onCreateRoomPositiveClick(String title, String password, String type) {
		// Trimmed before the length check, so "  ab " becomes "ab" (length 2) and is rejected,
		// reopening the create dialog when the alert is confirmed.
		title = title.trim();
		if (title.length() < 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("방제목을 4글자 이상으로 입력하세요");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onCreateRoom();
				}
			});
			builder.show();
			return;
		}
		if (title.length() > 0) {
			// Both values are needed later: the password by parseCreateRoom to join, the title by
			// parseJoinRoom to start RoomActivity.
			lastCreateRoomPassword = password;
			strTitle = title;

			byte[] packet = new byte[128];
			// createRoom fills the buffer and returns the byte count, and only that many bytes are
			// sent.
			int size = PacketGenerator.createRoom(packet, title, password, type);
			client.send(packet, size);
		}
	}

	// Socket Event Update
	public void onConnected() {

	}

	public void onDisconnected() {
		finish();
	}

	public void onReceived(byte[] buffer, int size) {
		// Byte 5 holds the command code, masked to 0..255; codes other than 82, 83 and 84 are
		// ignored.
		int command = buffer[5] & 0xff;
		switch (command) {
		case 83: // create room response
			parseCreateRoom(buffer, size);
			break;

		case 84: // join room response
			parseJoinRoom(buffer, size);
			break;

		case 82: // room list response
			Log.i("TovFace", "parseGetRoomList");
			parseGetRoomList(buffer, size);
			break;
		}
	}

	public void onConnectFailure() {

	}

	public void onDisconnectFailure() {
		finish();
	}

	/**
	 * Captured audio bytes are sent over the socket as they are, with no framing added here.
	 */
	public void AudioCaptured(byte[] buf, int size) {
		Log.d("TovFace", "read audio:" + size);
		client.send(buf, size);
	}

	// Data Communication

	public void requestRoomList() {
		byte[] packet = new byte[256];
		int size = PacketGenerator.getRoomList(packet);
		client.send(packet, size);
	}

	public void requestJoinRoom(int roomIdx, String password) {
		// The password is kept in both fields; strPassword is what RoomActivity later receives.
		allkey = password;
		strPassword = password;

		byte[] packet = new byte[256];
		int size = PacketGenerator.joinRoom(packet, roomIdx, password);
		client.send(packet, size);
	}

	/**
	 * Payload after offset 6 is an int count, then per room: idx, title length and bytes, isLock,
	 * usercount, maxuser, user length and bytes. Every field is read even for records that are
	 * dropped, so the read position stays aligned with the next record.
	 */
	public void parseGetRoomList(byte[] buffer, int size) {
		PacketBuffer pb = new PacketBuffer();
		pb.setBuffer(buffer, 6);

		int count = pb.readInt();

		// The list is still cleared and the adapter notified below, so stale rows disappear when
		// the toast shows.
		if (0 == count) // 방이 없다면
		{
			CharSequence text = "대화방이 없습니다.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}

		Log.i("TovFace", "룸 개수:" + count);
		rooms.clear();
		for (int i = 0; i < count; i++) {
			RoomItem item = new RoomItem();
			item.idx = pb.readInt();
			item.title = pb.readString(pb.readInt());
			item.isLock = pb.readInt();
			item.usercount = pb.readInt();
			item.maxuser = pb.readInt();
			item.user = pb.readString(pb.readInt());
			// Records with 0 users, 0 max users and an empty title are skipped; insertion order
			// does not matter because the list is sorted afterwards.
			if (!(0 == item.usercount && 0 == item.maxuser && 0 == item.title.length())) {
				rooms.add(0, item);
			}
			Log.i("TovFace", "룸:" + item.idx + "," + item.title + "," + "]" + item.usercount + "," + item.maxuser);
		}
		// Title order uses a locale collator; otherwise rooms go ascending by idx and are then
		// reversed, e.g. idx 3, 7, 5 sorts to 3, 5, 7 and shows as 7, 5, 3.
		if (iOrder == 1) {
			Collections.sort(rooms, myTitleComparator);
			adapter.notifyDataSetChanged();
		} else {
			Collections.sort(rooms, myDateComparator);
			Collections.reverse(rooms);
			adapter.notifyDataSetChanged();
		}

	}

	// 익명비교자 for Title
	private static final Comparator<RoomItem> myTitleComparator = new Comparator<RoomItem>() {
		// Collator for the device's default locale, so titles compare by language rules rather
		// than raw char codes.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(RoomItem object1, RoomItem object2) {
			return collator.compare(object1.title, object2.title);
		}

	};
	// 익명비교자 for idx
	private static final Comparator<RoomItem> myDateComparator = new Comparator<RoomItem>() {
		@Override
		public int compare(RoomItem object1, RoomItem object2) {
			return object1.idx - object2.idx;
		}

	};

	/**
	 * The reply carries the new room's idx, and the creator joins it at once with the password
	 * typed at creation.
	 */
	public void parseCreateRoom(byte[] buffer, int size) {
		PacketBuffer pb = new PacketBuffer();
		pb.setBuffer(buffer, 6);

		int roomIdx = pb.readInt();
		Log.i("TovFace", "방만들기 패킷 받았다:" + roomIdx);
		requestJoinRoom(roomIdx, lastCreateRoomPassword);
	}

	/**
	 * Reply layout: int result code, length-prefixed message, and on success an int member count
	 * that includes the requester, followed by one int per other member.
	 */
	public void parseJoinRoom(byte[] buffer, int size) {
		PacketBuffer pb = new PacketBuffer();
		pb.setBuffer(buffer, 6);

		int resultCode = pb.readInt();
		String message = pb.readString(pb.readInt());
		Log.i("TovFace", "방입장요청 응답 패킷 받았다:" + resultCode + "," + message + "]");

		// Below API 11 the join is refused locally with an alert, before the member list is read.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Android 3.0 이상부터 가능합니다.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			return;
		}
		if (1 == resultCode) {
			int[] useridx = new int[4];

			// One is subtracted for the requester, then clamped to 0..4 to fit useridx: a count of
			// 3 gives 2, 0 gives -1 clamped to 0, and 9 gives 8 clamped to 4.
			int user_num = pb.readInt() - 1;
			user_num = Math.max(0, Math.min(user_num, useridx.length));
			Log.i("TovFace", "현재 방에 나말고 있는사람:" + user_num);
			for (int i = 0; i < user_num; i++) {
				useridx[i] = pb.readInt();
				Log.i("TovFace", "fd: " + useridx[i]);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Android 3.0 이상부터 가능합니다.");
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			} else {
				// These extras hand RoomActivity the other members and the title and password
				// stored earlier.
				Intent intent = new Intent(this, RoomActivity.class);
				intent.putExtra("usercount", user_num);
				intent.putExtra("useridx", useridx);
				intent.putExtra("title", strTitle);
				intent.putExtra("password", strPassword);

				startActivity(intent);
			}
		} else if (message.equals("1")) {
			CharSequence text = getString(R.string.MsgFull);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		} else if (message.equals("2")) {
			CharSequence text = getString(R.string.MsgIncorrect);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		} else {
			CharSequence text = getString(R.string.MsgDenied);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}

	}

	public void onGetPasswordPositiveClick(String password) {
		// 0 or less means no locked room is pending, so the password is dropped.
		if (lastClickRoomIdx <= 0) {
			return;
		}
		requestJoinRoom(lastClickRoomIdx, password);
		strPassword = password;
	}

	// HTTP통신
	public void post() {
		try {
			URL url = new URL(getString(R.string.server_address) + "/room.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setDefaultUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			StringBuffer buffer = new StringBuffer();

			buffer.append("title").append("=").append(URLEncoder.encode(strTitle, "UTF-8"));
			OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			PrintWriter writer = new PrintWriter(outStream);

			writer.write(buffer.toString());
			writer.flush(); // 버퍼를 비운다.
			writer.close();
			InputStreamReader tmp = new InputStreamReader(connection.getInputStream(), "UTF-8");
			BufferedReader reader = new BufferedReader(tmp);

			StringBuilder builder = new StringBuilder();

			String str;

			while ((str = reader.readLine()) != null) {

				builder.append(str + "\n");
			}
			reader.close();
			connection.disconnect();

		} catch (IOException e) {
		}

	}
}
