/*
 * Runs a four-slot video and voice room over the shared SocketClient. Slot 0 is the local camera,
 * and remote participants get slots 1 to 3 through fd2index, which maps a server fd to a slot.
 * Camera frames are throttled, JPEG-compressed and sent. They are also shown mirrored in slot 0.
 * Incoming packets are dispatched by type: video is decoded and shown in the sender's slot, while
 * audio is converted to 16-bit samples and fed to AudioMerge, whose mix plays through
 * audioPlay[1]. The exiting flag makes sure a leave request is sent at most once, whether it comes
 * from the exit button, onStop or the back key.
 */
package kr.co.dralevia.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import kr.co.dralevia.app.audio.AudioCapture;
import kr.co.dralevia.app.audio.AudioMerge;
import kr.co.dralevia.app.audio.AudioPlay;
import kr.co.dralevia.app.socket.PacketBuffer;
import kr.co.dralevia.app.socket.PacketGenerator;
import kr.co.dralevia.app.socket.SocketClient;
import kr.co.dralevia.app.socket.SocketClientListener;

public class RoomActivity extends Activity implements SocketClientListener, View.OnClickListener, CameraView.CameraViewListener, AudioCapture.AudioCaptureListener, AudioMerge.AudioMergeListener {
	
	/**
	 * Occupancy per slot; slot 0 is the local user and is set true in onCreate, so findEmptyPart
	 * only considers 1 to 3.
	 */
	private boolean	join[] = new boolean[4]; 
	private ImageView[] videoView = new ImageView[4];
	private TextView titleText;
	/**
	 * Server fd to slot index for fds 0 to 999; 0 means "no slot", which works because remote
	 * users are only ever placed in slots 1 to 3.
	 */
	private int[]	fd2index = new int[1000];
	private SocketClient client;
	private Button	exitButton;
	private boolean	exiting = false;
	/**
	 * Time of the last frame that was sent, used by onNewBuffer to keep the rate to at most 8
	 * frames per second.
	 */
	private long last_capturetime = 0;
	/**
	 * Shared scratch for incoming payloads; the parse methods reject datasize of 65530 or more, so
	 * reads fit here, and rawShorts receives datasize/2 samples.
	 */
	private byte[]	rawBytes = new byte[65535];
	private short[] rawShorts = new short[65535];
	private byte[]	packetBytes = new byte[65535];
	private RelativeLayout previewLayout;
	private CameraView		cameraView;
	
	Matrix sideInversion = new Matrix();
	
	private AudioCapture 	audioCapture = new AudioCapture();
	/**
	 * Only index 1 is ever created; it plays the merged mix of all remote voices.
	 */
	private AudioPlay[]		audioPlay = new AudioPlay[4];
	private AudioMerge		audioMerge = null;
	private int	viewWidth;
	private int	viewHeight;
	private LinearLayout mVideoFrame;
	/**
	 * Gates microphone sending in AudioCaptured; onResume overwrites it with the real
	 * wired-headset state.
	 */
	private boolean headset = true;
	private String strPassword = "";
	
	GlobalApplication myApp;
	private ImageView ivHeadset;
	private MusicIntentReceiver myReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = (GlobalApplication)this.getApplication();
		
		myReceiver = new MusicIntentReceiver();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// opts and opts2 are field initializers, so they already exist here even though they are
		// declared further down.
		opts.inSampleSize = 1;
		opts2.inSampleSize = 1;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		setContentView(R.layout.roomactivity);
		
		sideInversion.setScale(-1, 1);
		
		client = SocketClient.getInstance();
		fd2index[0] = 0;
		join[0] = true;
		join[1] = false;
		join[2] = false;
		join[3] = false;
		mVideoFrame = (LinearLayout) findViewById(R.id.room_video_frame);
		previewLayout = (RelativeLayout) findViewById(R.id.room_layout_preview);
		ivHeadset = (ImageView) findViewById(R.id.room_image_headset);
		titleText = (TextView) findViewById(R.id.room_text_title);
		videoView[0] = (ImageView) findViewById(R.id.room_image_video0);
		videoView[1] = (ImageView) findViewById(R.id.room_image_video1);
		videoView[2] = (ImageView) findViewById(R.id.room_image_video2);
		videoView[3] = (ImageView) findViewById(R.id.room_image_video3);
		exitButton = (Button) findViewById(R.id.room_btn_exit);
		exitButton.setOnClickListener(this);
		
		// Measured size is only known after layout, so the slot size is computed in the first
		// pre-draw pass; the listener removes itself so this runs once.
		mVideoFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mVideoFrame.getViewTreeObserver().removeOnPreDrawListener(this);
				viewHeight = mVideoFrame.getMeasuredHeight() ;
				viewWidth = mVideoFrame.getMeasuredWidth(); 
				
				setVideoSize();
				
				return true;
			}
		});		
		
		Intent intent = getIntent();
		
		// useridx must hold at least usercount entries; users beyond the three free slots are
		// dropped because insertFd fails once findEmptyPart returns -1.
		int	usercount = intent.getIntExtra("usercount", 0);
		int[] useridx = intent.getIntArrayExtra("useridx");
		String	title = intent.getStringExtra("title");
		strPassword = intent.getStringExtra("password");
		titleText.setText(title);
		
		for (int i=0; i<usercount; i++) {
			insertFd( useridx[i] );
		}

		setVideoBackground();
		cameraView = new CameraView(this,this);
		cameraView.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
		previewLayout.addView(cameraView);
		audioCapture.setListener(this);
		
		audioPlay[1] = new AudioPlay();
		
		audioMerge = new AudioMerge(this);
		audioMerge.start();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public void setVideoSize() {
		// Each tile is half the frame height with a 4:3 width; for example, viewHeight 601 gives
		// 300 by integer division, and a width of 400.
		double	videoHeight = ( viewHeight/2 );
		double	videoWidth = 320 * videoHeight / 240;
		
		for (int i=0; i<4; i++) {
			ViewGroup.LayoutParams	lp = videoView[i].getLayoutParams();
			lp.width = (int)videoWidth;
			lp.height = (int)videoHeight;
			videoView[i].setLayoutParams(lp);
		}
	}


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.room_btn_exit:
			// Guards against sending a second leave request, since onStop and onBackPressed use
			// the same flag.
			if (!exiting) {
				exiting = true;
				requestLeaveRoom();
				this.finish();
			}
			break;
		}
		
	}
	
	@Override
	public void onDestroy() {
		if( audioCapture.isRecording() )
			audioCapture.stop();
		
		audioPlay[1].stop();
		audioMerge.stopMerging();
		super.onDestroy();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		 // Plug broadcasts are only received between onResume and onPause, so the current state is
		 // read directly to catch changes made while paused.
		 AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		  if(audioManager.isWiredHeadsetOn()){
		   setHeadsetStatus(true);
		  }
		  else {
		   setHeadsetStatus(false);
		  }
		  
		  IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		  registerReceiver(myReceiver, filter);
		
		client.setListener(this);
		
		if( !client.isConnected() ) {
			finish();
		}
		
		if( !audioCapture.isRecording() )
			audioCapture.start();
		
		audioPlay[1].start();
		

	}
	
	@Override
	public void onPause() {
		unregisterReceiver(myReceiver);
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Leaving the foreground counts as leaving the room; the request is sent and the activity
		// finishes.
		if (!exiting) {
			exiting = true;
			requestLeaveRoom();
			this.finish();
		}
		
		super.onStop();
	}
	

	@Override
	public void onConnectFailure() {
		
	}

	@Override
	public void onConnected() { }

	@Override
	public void onDisconnected() {
		// 접속끊김
		Log.i("TovFace", "onDisconnected!");
		
		// Same teardown as onDestroy, done here so capture and playback stop before the toast and
		// finish.
		if( audioCapture.isRecording() )
			audioCapture.stop();
		
		audioPlay[1].stop();
		audioMerge.stopMerging();
		
		Toast.makeText(this, "서버 접속이 끊겼습니다.", Toast.LENGTH_LONG).show();
		this.finish();
	}

	@Override
	public void onDisconnectFailure() {
		this.finish();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onNewBuffer(byte[] buf) {
		
		long curTime = System.currentTimeMillis();

		// 1000/8 is 125 ms; a frame arriving within 125 ms of the last sent one is dropped without
		// being compressed.
		if( curTime-last_capturetime > 1000/8 ) {
			last_capturetime = curTime;
			
			YuvImage yuvimage = new YuvImage(buf, ImageFormat.NV21, CCUtil.video_width, CCUtil.video_height, null);
	        
	        Rect rect = new Rect(0,0,CCUtil.video_width, CCUtil.video_height);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        yuvimage.compressToJpeg(rect, CCUtil.video_quality, baos);
	        byte[] rawImage = baos.toByteArray();
	        
	        Bitmap bitmap = null;
	        
	        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
	        	bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
	        } else {
	        	// a bitmap is reused for the next frame only if it is mutable
	        	opts.inMutable = true;
	        	bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, opts);
	        	opts.inBitmap = bitmap;
	        }
	        
	        if( bitmap == null )
	        	return;
	        
	        Matrix	sideInversion = new Matrix();  
	        sideInversion.setScale(-1, 1);  
	        // The mirror applies only to the local preview; the packet carries the unmirrored
	        // JPEG, and receivers mirror it in parseVideoData.
	        Bitmap des = Bitmap.createBitmap(bitmap,0, 0, bitmap.getWidth(), bitmap.getHeight(),  sideInversion, false);  
	        videoView[0].setImageBitmap(des);
			
			// The 50 extra bytes leave room for the header that PacketGenerator writes; nRet is
			// the number of bytes it actually filled.
			byte[] packet = new byte[30+rawImage.length+20];
			
			int nRet = PacketGenerator.videoData(packet, rawImage, rawImage.length);
			client.send(packet, nRet);
		}

	}

	@Override
	public void onAudioMerged(short[] buffer, int size) {
		audioPlay[1].putAudioData(buffer, size);
	}

	@Override
	public void AudioCaptured(byte buffer[], int size) {
		// Microphone audio goes out only while a wired headset is marked as plugged in.
		if( headset ) {
		byte[] packet = new byte[30+size];
		int nRet = PacketGenerator.audioData(packet, buffer, size);
		client.send(packet, nRet);
		}
	}

	@Override
	public void onReceived(byte packet[], int size) {
		
		// packet type is at byte 5
		switch( packet[5]&0xFF ) {
			// Each known type code goes to its handler; any other type is ignored.
			case 16 :
				personIn(packet, size);
			break;
			case 17 :
				personOut(packet, size);
			break;
			case 32 :
				parseVideoData(packet, size);
				break;
			case 33 :
				parseAudioData(packet, size);
				break;
			case 85 :
				parseLeaveRoom(packet, size);
				break;
		}
		
	}
	
	
	BitmapFactory.Options opts = new BitmapFactory.Options();
	BitmapFactory.Options opts2 = new BitmapFactory.Options();
	
	
	/**
	 * Payload after the 6-byte header is fd, length, then JPEG bytes; bad lengths or fds are
	 * dropped before rawBytes is touched, and frames from an fd with no slot are decoded but not
	 * shown.
	 */
	private void parseVideoData(byte[] packet, int size) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.setBuffer(packet, 6);
		int		fd	= buffer.readInt();
		int 	datasize = buffer.readInt();
		
		if( datasize >= 65530 || datasize < 0 || fd < 0 || fd >= fd2index.length ) {
			Log.i("TovFace", "비디오데이터 이상함");
			return;
		}
		
		buffer.readBytes(rawBytes, datasize);

		Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, datasize);

		if( bitmap == null )
			return;
		
	    Matrix	sideInversion = new Matrix();  
	    sideInversion.setScale(-1, 1);  
	    Bitmap des = Bitmap.createBitmap(bitmap,0, 0, bitmap.getWidth(), bitmap.getHeight(),  sideInversion, false);  
	    if( fd2index[fd] > 0 && fd2index[fd] < 4 )
	    	videoView[ fd2index[fd] ].setImageBitmap(des);
	}
	
	/**
	 * Same layout as video; the payload is 16-bit samples, so datasize bytes become datasize/2
	 * samples tagged with the sender's slot for AudioMerge.
	 */
	private void parseAudioData(byte[] packet, int size) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.setBuffer(packet, 6);
		int		fd	= buffer.readInt();
		int 	datasize = buffer.readInt();
		if( datasize >= 65530 || datasize < 0 || fd < 0 || fd >= fd2index.length )
			return;
		buffer.readBytes(rawBytes, datasize);
		bytes2shorts(rawBytes, datasize, rawShorts);
		if( fd2index[fd] > 0 && fd2index[fd] < 4 )
			audioMerge.put( fd2index[fd], rawShorts, datasize/2 );
	}
	
	/**
	 * Frees the slot mapped to the departing fd and restores the waiting image there.
	 */
	private void personOut(byte[] packet, int size) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.setBuffer(packet, 6);
		int	nFd = buffer.readInt();
		Log.i("TovFace", "방에서 나갑니다 fd:"+nFd);
		deleteFd(nFd);
	}
	
	/**
	 * Gives the arriving fd the lowest free slot, if any.
	 */
	private void personIn(byte[] packet, int size) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.setBuffer(packet, 6);
		int nFd = buffer.readInt();
		Log.i("TovFace", "방에 들어옵니다 fd:"+nFd);
		insertFd(nFd);
	}
	
	private void parseLeaveRoom(byte[] packet, int size) {
		Log.i("TovFace", "parseLeaveRoom!");
		
		if( audioCapture.isRecording() )
			audioCapture.stop();
		
		audioPlay[1].stop();
		audioMerge.stopMerging();
		// Calls the superclass directly because the overridden onBackPressed only sends a request;
		// the default behaviour finishes the activity.
		super.onBackPressed();
	}
	
	
	/**
	 * Little-endian pairs: bytes 0x34, 0x12 become sample 0x1234 at output index i/2.
	 */
	private void bytes2shorts(byte input[], int size, short output[]) {
		for(int i=0; i<size; i+=2 ) {
			output[i/2] = (short) ((input[i] & 0xFF) 
	                | ((input[i+1] & 0xFF) << 8));
		}
	}
	
	/**
	 * Empty slots show the waiting image on white; joined slots are cleared so incoming frames
	 * replace them.
	 */
	public void setVideoBackground() {
		for (int i=0; i<4; i++) {
			if (!join[i]) {
				videoView[i].setBackgroundColor(Color.WHITE);
				videoView[i].setImageResource(R.drawable.bg_wait);
			} else {
				videoView[i].setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Example: with slot 1 taken, fd 7 gets slot 2, so fd2index[7] becomes 2; inserting the same
	 * fd twice takes a second slot and leaves the first one marked joined.
	 */
	public boolean insertFd(int fd) {
		if( fd < 0 || fd >= fd2index.length )
			return false;
		int idx = findEmptyPart();
		if( idx < 0 )
			return false;
		
		fd2index[fd] = idx;
		join[idx] = true;
		videoView[idx].setBackgroundColor(Color.BLACK);
		videoView[idx].setImageBitmap(null);
		
		return true;
	}
	
	public boolean deleteFd(int fd) {
		if( fd < 0 || fd >= fd2index.length )
			return false;
		// A value of 0 means this fd has no slot, so there is nothing to free.
		int idx = fd2index[fd];
		if( idx == 0 )
			return false;
		fd2index[fd] = 0;
		join[idx] = false;
		videoView[idx].setBackgroundColor(Color.WHITE);
		videoView[idx].setImageResource(R.drawable.bg_wait);
		return true;
	}
	
	/**
	 * Returns the lowest free remote slot, from 1 to 3; slot 0 is never returned.
	 */
	public int findEmptyPart() {
		for(int i=1; i<4; i++)
			if(join[i]==false)
				return i;
		return -1;
	}
	
	
	public void requestLeaveRoom() {
		Log.i("TovFace", "나가기 요청");
		byte[]	packet = new byte[256];
		int nRet = PacketGenerator.leaveRoom(packet);
		client.send(packet, nRet);
	}
	
	
	class SocketClientReceiver extends Thread {
		private	Camera camera = null;
		
		public SocketClientReceiver(Camera cc) {
			camera = cc;
		}
		
		public void run() {
			
		}
		
	}
	
	/**
	 * Only asks the server to leave and does not finish; the activity closes when the leave packet
	 * arrives in parseLeaveRoom, or when onStop runs.
	 */
	@Override 
	  public void onBackPressed() {
	  if(!exiting){
		  exiting = true;
		  requestLeaveRoom();
	  }
	  }
	  
	  /**
	   * Updates both the send gate and the on/off indicator icon.
	   */
	  public void setHeadsetStatus(boolean aHeadsetPlug){
		  headset = aHeadsetPlug;
	      if(headset){
		    ivHeadset.setBackgroundResource(R.drawable.on);
	      }
	      else{
	    	ivHeadset.setBackgroundResource(R.drawable.off);  
	      }
	      
	  }
	  
private class MusicIntentReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
	            // The headset plug broadcast reports 0 for unplugged and 1 for plugged; any other
	            // value is only logged and leaves the flag unchanged.
	            int state = intent.getIntExtra("state", -1);
	            switch (state) {
	                case 0:
	                	setHeadsetStatus(false);
	                    Log.d("TovFace", "Headset is unplugged");
	                    break;
	                case 1:
	                	setHeadsetStatus(true);
	                    Log.d("TovFace", "Headset is plugged");
	                    break;
	                default:
	                    Log.d("TovFace", "I have no idea what the headset state is");
	            }
	        }
	    }
	}
}
