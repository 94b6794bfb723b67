/*
 * Runs on an AsyncTask worker thread and turns a server reply into a list of DataCenter records.
 * The first argument is either an XML document or a URL whose body is read as EUC-KR. The second
 * argument picks which attributes of each local element go into which of the thirteen string
 * fields. Each local start tag adds one DataCenter built from the current field values, so the
 * list holds one record per local element, in document order. Parse and I/O failures are printed,
 * and the records collected so far are returned.
 */
package kr.co.dralevia.app;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML파싱을 하기 위한 클래스
 */

class ParsingXML extends AsyncTask<String, Void, ArrayList<DataCenter>>{

	/**
	 * Filled during one doInBackground run and returned as its result; an AsyncTask can only be
	 * executed once, so each list belongs to a single parse.
	 */
	private ArrayList<DataCenter> arrayList = new ArrayList<DataCenter>();
	private DataCenter dataCenter;

	/**
	 * Scratch values for the record being built. They keep their value across local elements, so a
	 * mode that sets only some of them leaves the rest as they were; for example map fills no,
	 * title and date, and image through reply stay empty on a fresh task. getAttributeValue
	 * returns null for a missing attribute, so any of these may be null.
	 */
	private String no = "";
	private String title = "";
	private String date = "";
	private String image = "";
	private String link = "";
	private String link2 = "";
	private String type = "";
	private String nnew = "";
	private String pw = "";
	private String member = "";
	private String member_no = "";
	private String open = "";
	private String reply = "";

	protected Void doInBackground(URL... params) {
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<DataCenter> result) {
	}

	@Override
	protected ArrayList<DataCenter> doInBackground(String... strUrl) {

		InputStream stream = null;
		try {
			// XMLPullParser 생성
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			
			XmlPullParser parser = factory.newPullParser();
			
			// strUrl[0]은 XML 문자열 또는 파싱하려는 URL주소, strUrl[1]은 파싱 종류이다.
			if(strUrl[0].startsWith("<?xml")){
				parser.setInput(new StringReader(strUrl[0]));
			}
			else {
				// stream is kept so it can be closed after the loop; on the string path it stays
				// null.
				parser.setInput(stream = new URL(strUrl[0]).openStream(), "euc-kr");
			}
			
			// 이벤트 타입 받아오기
			int eventType = parser.getEventType();

			// 시작 되는 태그와 닫히는 태그로 구분한다
			boolean inCreateTag = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 시작태그일때 태그명을 구해서 처리하도록 한다.
					if (parser.getName().equals("local")) {
						// The mode maps server attributes onto fixed DataCenter slots, so the same
						// getter means different things: getNo holds android in version mode, no
						// in map, cate and media, and return in login, setting, reply and board.
						if(strUrl[1].equals("version")){
							no = parser.getAttributeValue(null, "android");
							title = parser.getAttributeValue(null, "android_app");
							date = parser.getAttributeValue(null, "function");
							image = parser.getAttributeValue(null, "data");
							link = parser.getAttributeValue(null, "flow");
							link2 = parser.getAttributeValue(null, "enable");
							type = parser.getAttributeValue(null, "ok");
							nnew = parser.getAttributeValue(null, "message");
							pw = parser.getAttributeValue(null, "update");
						}else if(strUrl[1].equals("map")){
							no = parser.getAttributeValue(null, "no");
							title = parser.getAttributeValue(null, "mapx");
							date = parser.getAttributeValue(null, "mapy");
						}else if(strUrl[1].equals("login")){
							no = parser.getAttributeValue(null, "return");
							title = parser.getAttributeValue(null, "member_no");
							date = parser.getAttributeValue(null, "member_name");
							image = parser.getAttributeValue(null, "member_level");
							link = parser.getAttributeValue(null, "location");
						}else if(strUrl[1].equals("setting")){
							no = parser.getAttributeValue(null, "return");
						}else if(strUrl[1].equals("reply")){
							no = parser.getAttributeValue(null, "return");
						}else if(strUrl[1].equals("board")){
							no = parser.getAttributeValue(null, "return");
						}else if(strUrl[1].equals("cate")){
							no = parser.getAttributeValue(null, "no");
							title = parser.getAttributeValue(null, "title");
							pw = parser.getAttributeValue(null, "pw");
						}else if(strUrl[1].equals("live")){
							no = parser.getAttributeValue(null, "live1");
							title = parser.getAttributeValue(null, "live2");
							date = parser.getAttributeValue(null, "live3");
							image = parser.getAttributeValue(null, "live4");
							link = parser.getAttributeValue(null, "live5");
						}else if(strUrl[1].equals("media")){
							no = parser.getAttributeValue(null, "no");
							title = parser.getAttributeValue(null, "title");
							date = parser.getAttributeValue(null, "date");
							image = parser.getAttributeValue(null, "image");
							link = parser.getAttributeValue(null, "link");
							link2 = parser.getAttributeValue(null, "link2");
							type = parser.getAttributeValue(null, "type");
							nnew = parser.getAttributeValue(null, "new");
							member = parser.getAttributeValue(null, "member");
							member_no = parser.getAttributeValue(null, "member_no");
							open = parser.getAttributeValue(null, "open");
							reply = parser.getAttributeValue(null, "reply");
						}
						
						// Built after the mode branch, so an unrecognised mode still adds a record
						// carrying whatever the fields last held, which is all empty strings on a
						// fresh task.
						dataCenter = new DataCenter(no,title,date,image,link,link2,type,nnew,pw,member,member_no,open,reply);
						arrayList.add(dataCenter);
						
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

				case XmlPullParser.START_DOCUMENT:
					

					break;

				default:
					break;
				}

				// next() also steps over text, end tags and other elements; only a start tag named
				// local produces a record.
				eventType = parser.next();

			}// end while
		}// end try
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}// end catch
		catch (IOException e) {
			e.printStackTrace();
		}// end catch
		catch (Exception e) {
			e.printStackTrace();
		}// end catch
		// Closed outside the try, so the URL stream is released both after success and after a
		// caught failure.
		try { if (stream != null) stream.close(); } catch (IOException e) { e.printStackTrace(); }
		
		// Never null; after a failure the caller gets an empty or partial list, so a get(0) on it
		// can throw IndexOutOfBoundsException.
		return arrayList;
	}
}
