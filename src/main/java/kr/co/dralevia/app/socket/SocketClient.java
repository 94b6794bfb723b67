/*
 * Keeps one shared TCP connection to ip:port and reports its events to a SocketClientListener
 * through a Handler. connect, disconnect and send hand their work to a SocketBackground task so
 * the socket calls run off the calling thread. connect_real opens the socket and starts a receiver
 * thread and a sender thread. The receiver reads whole frames, 5-byte header then body, and posts
 * each to the Handler, which calls the listener. A stream end, bad frame or read error ends in
 * disconnect_real, which closes the socket and posts the disconnected event.
 */
package kr.co.dralevia.app.socket;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SocketClient
{
	private static SocketClient instance = new SocketClient();
	private static Object mutex = new Object();
	
	/**
	 * connect_real reads these when it opens the socket, so they must be set before connect.
	 */
	public String ip = "server.example";
	public int port = 6000;
	

	public static SocketClient getInstance()
	{
		synchronized(mutex) {
			return instance;
		}
	}
	private Socket socket;
    /**
     * Turns the integer codes posted by other threads into listener calls on the Handler's thread:
     * 0 connected, 1 frame received (obj is a DataObject), 2 disconnected, 3 connect failed.
     */
    Handler mAfterDown = new Handler() {
	    public void handleMessage(Message msg) {
	    	Log.i("TovFace", "Handler Called");
	    	
	    	DataObject dat = (DataObject)msg.obj;
			synchronized(mutex) {
				
	    		switch (msg.what)
	    		{
    			case 0:
					if (listener != null) {
						listener.onConnected();
					}
    				break;
    			case 1:
					//콜백 호출
					if (listener != null) {
						listener.onReceived(dat.buf, dat.size);
					}
    				break;
    			case 2:
					if (listener != null) {
						listener.onDisconnected();
					}
    				break;
    			case 3:
					if (listener != null) {
						listener.onConnectFailure();
					}
    				break;
	    		}
	    	}
	    }
	};
	

	private SocketClientListener listener = null;
	public void setListener(SocketClientListener l) { 
		listener = l;
	}
	
	
	private InputStream inStream = null;
	private OutputStream outStream = null;
	private PrintWriter outPrintWriter = null;
	
	private boolean _isConnected = false;
	public boolean isConnected() {
		return _isConnected;
	}
	
	private boolean _isConnecting = false;
	private boolean _isDisconnecting = false;
	
	// 연결만 시작한다.
	public void connect() {
		// _isConnecting is set here, before the task runs, so a second connect in the meantime
		// does nothing.
		if (!_isConnected && !_isConnecting) {
			_isConnecting = true;
			new SocketBackground().execute("connect");
		}
	}
	public void disconnect() { 
		if (_isConnected && !_isDisconnecting) {
			new SocketBackground().execute("disconnect");
		}
	}
	public void send(byte[] data, int len) { 
		if (_isConnected && !_isDisconnecting) {
			// Each send gets its own task; setSendData keeps a reference to data, not a copy, so
			// the caller must not change it before the task has written it.
			SocketBackground asyncTask = new SocketBackground();
			asyncTask.setSendData(data,  len);
			asyncTask.execute("send");
		}
	}
	
	
	class DataObject
	{
		public byte[] buf;
		public int size;
	}
	
	
	class SocketClientReceiver extends Thread
	{
		private InputStream inStream = null;
		public SocketClientReceiver(InputStream inStm)
		{
			inStream = inStm;
		}

		public void run()
		{
			if (inStream == null)
			{
				System.out.println("stream is null..");
				return;
			}
			
			int len = 0;
			int recv = 0;
			// 65535 bytes hold the largest accepted frame: 5 header bytes plus a body of at most
			// 0xFFFA (65530).
			byte[] rBuff = new byte[65535];
			System.out.println("read Thread go");
	        while(true)
	        {
	        	try
	        	{
	        		
	        		//헤더를 읽어들임
	        		int retval = 1;
	        		recv = 5;
	        		len = 0;
	        		// read may return fewer bytes than asked, so this loops until all 5 header
	        		// bytes arrive; -1 means the peer closed the stream.
	        		while (recv > 0 && retval > 0) {
	        			retval = inStream.read(rBuff, len, recv);
	        			if (retval < 0) break;
		        		recv -= retval;
		        		len += retval;
	        		}
	        		if (retval < 0) break;
	        		
	        		Log.i("TovFace", "헤더 읽었다:" + retval);
	        		if ((rBuff[0]&0xff) != 0xCC)
	        		{
	        			Log.i("videotalk", "0xCC가 아님");
	        			break;
	        		}
	        		else
	        		{
	        			Log.i("TovFace", String.format("%x %x %x %x %x", rBuff[0], rBuff[1], rBuff[2], rBuff[3], rBuff[4]));
	        			int wlen = PacketGenerator.decode_header(rBuff);
	        			Log.i("TovFace", "바디크기:" + wlen);
	        			if (wlen >= 1 && wlen <= 0xFFFA)  //0xFFFA (65530) 초과면 비정상임
	        			{
	        				// Body bytes land right after the header, at index len (5), so rBuff
	        				// ends up holding the whole frame.
	        				recv = wlen;
			        		while (recv > 0 && retval > 0) {
			        			retval = inStream.read(rBuff, len, recv);
			        			Log.i("TovFace", "body recv: " + retval + " of " + recv);
				        		recv -= retval;
				        		len += retval;
			        		}
			        		if (retval < 0) break;
			        		
			        		if (retval == 0) {
				        		Log.i("TovFace", "Len is 0");
			        		}
			        		

			        		DataObject buf = new DataObject();
			        		buf.size = 5 + wlen;
			        		buf.buf = new byte[buf.size];
			        		// Copied out because rBuff is reused for the next frame, possibly
			        		// before the Handler has run.
			        		System.arraycopy(rBuff, 0, buf.buf, 0, buf.size);
		        		
				            Message msg = mAfterDown.obtainMessage();
				            msg.what = 1;
				            msg.obj = buf;
				            mAfterDown.sendMessage(msg);
	        			}
	        			else
	        			{
	        				//여기에 해당되면 비정상 데이터임.. 접속 종료
	        				Log.i("TovFace", "바디크기 이상함. 종료..");
	        				break;
	        			}
	        		}
	        	}
	        	catch (IOException e)
	        	{
		    		System.out.println("read fail..:" +  e.getMessage());
		    		e.printStackTrace();
		    		// Closing the socket in disconnect_real also unblocks this read with an
		    		// IOException, which leads back here; socket is null by then, so no second
		    		// disconnect event is posted.
		    		disconnect_real();
		        	return;
	        	}
	        }
        	disconnect_real();
            Log.i("TovFace", "read Loop End");
		}
	}
	
	
	class SocketClientSender extends Thread
	{
		private ArrayList<DataObject> list = new ArrayList<DataObject>();
		private OutputStream outStream = null;
		private Object mutex = new Object();
		private boolean going = false;
		
		public SocketClientSender(OutputStream outStm)
		{
			outStream = outStm;
			going = true;
		}
		
		public void stopSending()
		{
			synchronized(mutex) {
				going = false;
			}
		}
		/**
		 * Copies len bytes so the caller can reuse data at once; the list keeps insertion order.
		 */
		public void putData(byte[] data, int len)
		{
			synchronized(mutex) {
				DataObject d = new DataObject();
				d.buf = new byte[len];
				System.arraycopy(data, 0, d.buf, 0, len);
				d.size = len;
				list.add(d);
			}
		}
		

		public void run()
		{
	        try {

		        while(true)
		        {
		        	DataObject dat = null;
		        	// Takes at most one item per pass under the lock and writes it outside the
		        	// lock so putData is not held up by a slow write, then sleeps 25 ms; after
		        	// stopSending the loop ends at its next pass and anything still queued is
		        	// dropped.
		        	synchronized(mutex) {
		        		if (!going) break;
		        		if (list.size() > 0) {
		        			dat = list.remove(0);
		        		}
		        	}
		        	if (dat != null) {
		        		outStream.write(dat.buf, 0, dat.size);
		        		outStream.flush();
		        	}
		        	Thread.sleep(25);
		        }
	        	Log.i("TovFace", "센드스레드 종료-");
			} catch (IOException e) {
				Log.i("TovFace", "센드스레드 종료");
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.i("TovFace", "센드스레드 종료");
				e.printStackTrace();
			}
		}
	}

	private SocketClientSender senderThread = null;

	/**
	 * synchronized so the receiver thread and a disconnect task cannot close the socket at the
	 * same time.
	 */
	public synchronized boolean disconnect_real()
	{
		// Cleared first so send and disconnect are refused from this point on.
		_isConnected = false;
		if (senderThread != null) senderThread.stopSending();
		if (socket == null)
		{
			// closed already by the call that told the listener
			return false;
		}
		try
		{
			socket.close();
			socket = null;
			
		} catch (IOException e) {
			_isConnected = false;
			e.printStackTrace();
            mAfterDown.sendEmptyMessage(2);
			return false;
		}

        mAfterDown.sendEmptyMessage(2);
		return true;
		
	}

	
	/**
	 * Runs on the background task thread. The listener gets code 3 on a failure, or code 0 before
	 * the reader and sender threads start.
	 */
	public boolean connect_real()
	{
		Log.i("TovFace", "go connect");
		try
		{
			socket = new Socket(ip, port);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			outPrintWriter = new PrintWriter(new OutputStreamWriter(outStream, "utf-8"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.i("TovFace", "fail connect:" + e.getMessage());
			
			mAfterDown.sendEmptyMessage(3);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("TovFace", "fail connect:" + e.getMessage());
			mAfterDown.sendEmptyMessage(3);
			return false;
		}
		
		_isConnected = true;
		mAfterDown.sendEmptyMessage(0);
        
		new SocketClientReceiver(inStream).start();
		
		senderThread = new SocketClientSender(outStream);
		senderThread.start();
		
		Log.i("TovFace", "connected");
		return true;
	}
	
	/**
	 * Writes straight to the socket stream on the task's thread; a write error is only printed.
	 */
	public void send_real(byte[] data, int len)
	{
		if (outStream == null)
		{
			return;
		}
        try {
			outStream.write(data, 0, len);
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public class SocketBackground extends AsyncTask<String, Void, Void>
	{
		private byte[] sendbuffer = null;
		private int sendsize = 0;
		
		public void setSendData(byte[] data, int len) {
			sendbuffer = data;
			sendsize = len;
		}
		@Override
		protected Void doInBackground(String... params)
		{
			// The command string picks the action; _isConnecting and _isDisconnecting bracket the
			// blocking calls so the public methods ignore repeats while those calls run.
			if (params[0].equals("connect"))
			{
				_isConnecting = true;
				connect_real();
				_isConnecting = false;
			}
			else if (params[0].equals("disconnect"))
			{
				_isDisconnecting = true;
				disconnect_real();
				_isDisconnecting = false;
			}
			else if (params[0].equals("send"))
			{
				if (sendbuffer != null && sendsize != 0)
				{
					send_real(sendbuffer, sendsize);
				}
			}
			return null;
		}
	}
}
