/*
 * Parses XML into a list of DataCenter records, one per <local> element, read from either an XML
 * string or a URL decoded as EUC-KR. The second argument is a mode that picks which attributes are
 * read and which DataCenter slots they fill. This lets the same thirteen-field record carry
 * version, side, login, setting, cate or media data. The attribute fields and the result list live
 * on the instance and are never reset, so values and items carry over between elements and between
 * calls.
 */
package kr.co.dralevia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class ParsingMedia
{

    /**
     * Accumulates across calls on the same instance: a second parsingData call returns the first
     * call's items followed by the new ones.
     */
    private ArrayList<DataCenter> arrayList = new ArrayList<DataCenter>();
    private DataCenter dataCenter;

    /**
     * These values persist from one <local> element to the next. A mode that sets only some of
     * them passes along the rest from earlier elements, or "" if they were never set. For example,
     * login mode sets only no, so on a fresh instance title stays "".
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

    /**
     * urlInput[0] is the XML text or the URL, and urlInput[1] is the mode. A missing mode throws
     * on the first <local> element; the exception is caught and the list is returned as it stands.
     */
    protected ArrayList<DataCenter> parsingData(String... urlInput) {
        InputStream stream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            boolean bSet = false; // <local> 태그 처리 여부

            // Input that starts with an XML declaration is parsed in place; anything else is
            // treated as a URL, fetched, and decoded as EUC-KR.
            if (urlInput[0].startsWith("<?xml")) {
                xpp.setInput(new StringReader(urlInput[0]));
            } else {
                xpp.setInput(stream = new URL(urlInput[0]).openStream(), "euc-kr");
            }

            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("local")) // local 태그를 찾으면
                        {
                            // Version mode maps differently named attributes into the generic
                            // slots, such as android into no and update into pw. getAttributeValue
                            // returns null for an absent attribute, so that slot becomes null.
                            if(urlInput[1].equals("version")){
                                no = xpp.getAttributeValue(null, "android");
                                title = xpp.getAttributeValue(null, "android_app");
                                date = xpp.getAttributeValue(null, "function");
                                image = xpp.getAttributeValue(null, "data");
                                link = xpp.getAttributeValue(null, "flow");
                                link2 = xpp.getAttributeValue(null, "enable");
                                type = xpp.getAttributeValue(null, "ok");
                                nnew = xpp.getAttributeValue(null, "message");
                                pw = xpp.getAttributeValue(null, "update");
                            }else if(urlInput[1].equals("side")){
                                no = xpp.getAttributeValue(null, "no");
                                title = xpp.getAttributeValue(null, "title");
                                image = xpp.getAttributeValue(null, "image");
                                link = xpp.getAttributeValue(null, "link");
                            }
                            else if(urlInput[1].equals("login")){
                                no = xpp.getAttributeValue(null, "return");
                            }else if(urlInput[1].equals("setting")){
                                no = xpp.getAttributeValue(null, "return");
                            }
                            else if(urlInput[1].equals("cate")){
                                no = xpp.getAttributeValue(null, "no");
                                title = xpp.getAttributeValue(null, "title");
                                pw = xpp.getAttributeValue(null, "pw");
                            }else if(urlInput[1].equals("media")){
                                no = xpp.getAttributeValue(null, "no");
                                title = xpp.getAttributeValue(null, "title");
                                date = xpp.getAttributeValue(null, "date");
                                image = xpp.getAttributeValue(null, "image");
                                link = xpp.getAttributeValue(null, "link");
                                link2 = xpp.getAttributeValue(null, "link2");
                                type = xpp.getAttributeValue(null, "type");
                                nnew = xpp.getAttributeValue(null, "new");
                                member = xpp.getAttributeValue(null, "member");
                                member_no = xpp.getAttributeValue(null, "member_no");
                                open = xpp.getAttributeValue(null, "open");
                                reply = xpp.getAttributeValue(null, "reply");
                            }
                            // A record is added for every <local> element, even when the mode
                            // matches none of the branches above; such a record repeats the
                            // current field values.
                            dataCenter = new DataCenter(no, title, date, image, link, link2, type, nnew, pw, member, member_no, open, reply);
                            arrayList.add(dataCenter);
                            bSet = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (bSet) {
                            bSet = false;
                        }
                        break;
                }
                xpp.next();
            } // while end
        } catch (Exception e) {
            // Any parser or network error stops parsing; items already added are still returned.
            e.printStackTrace();
        } // try-catch end
        // The URL stream is closed whether or not parsing succeeded; for string input it stays
        // null.
        try { if (stream != null) stream.close(); } catch (IOException e) { e.printStackTrace(); }
        return arrayList;
    } // parsingData() end
}
