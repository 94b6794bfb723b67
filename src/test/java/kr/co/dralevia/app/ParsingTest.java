/*
 * The XML parse modes of ParsingXML and ParsingMedia: which record attribute lands in which
 * DataCenter field, and what a bad address gives.
 */
package kr.co.dralevia.app;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Rule
    public StubServers stubs = new StubServers();

    /** One record holding every attribute any mode reads, each valued with its own name. */
    private static final String XML;

    static {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<data>\n<local");
        for (String a : ("android android_app function data flow enable ok message update return member_name member_level "
                + "location live1 live2 live3 live4 live5 no title date image link link2 type new pw member member_no open reply").split(" ")) {
            sb.append(' ').append(a).append("=\"").append(a).append('"');
        }
        XML = sb.append("/>\n</data>\n").toString();
    }

    /** Expected fields in DataCenter order: no title date image link link2 type nnew pw member member_no open reply ("-" = empty). */
    @Test
    public void parsingXmlModesMapTheirAttributes() throws Exception {
        String[][] modes = {
                {"version", "android android_app function data flow enable ok message update - - - -"},
                {"login", "return member_no member_name member_level location - - - - - - - -"},
                {"setting", "return - - - - - - - - - - - -"},
                {"reply", "return - - - - - - - - - - - -"},
                {"board", "return - - - - - - - - - - - -"},
                {"cate", "no title - - - - - - pw - - - -"},
                {"live", "live1 live2 live3 live4 live5 - - - - - - - -"},
                {"media", "no title date image link link2 type new - member member_no open reply"}};
        for (String[] m : modes) assertEquals(m[0], m[1], fields(new ParsingXML().execute(XML, m[0]).get()));
    }

    @Test
    public void parsingMediaModesMapTheirAttributes() {
        assertEquals("no title - image link - - - - - - - -", fields(new ParsingMedia().parsingData(XML, "side")));
        assertEquals("no title date image link link2 type new - member member_no open reply", fields(new ParsingMedia().parsingData(XML, "media")));
    }

    /** Unreachable, missing and malformed addresses give an empty list, not an exception. */
    @Test
    public void badAddressGivesEmptyList() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        for (String url : new String[]{"http://127.0.0.1:1/main.php", server + "/no_such.php", "not a url"}) {
            assertTrue(url, new ParsingXML().execute(url, "media").get().isEmpty());
            assertTrue(url, new ParsingMedia().parsingData(url, "media").isEmpty());
        }
    }

    private static String fields(ArrayList<DataCenter> rows) {
        assertEquals(1, rows.size());
        DataCenter d = rows.get(0);
        List<String> f = List.of(d.getNo(), d.getTitle(), d.getDate(), d.getImage(), d.getLink(), d.getLink2(), d.getType(),
                d.getNnew(), d.getPw(), d.getMember(), d.getMember_no(), d.getOpen(), d.getReply());
        StringBuilder sb = new StringBuilder();
        for (String s : f) sb.append(sb.length() == 0 ? "" : " ").append(s.isEmpty() ? "-" : s);
        return sb.toString();
    }
}
