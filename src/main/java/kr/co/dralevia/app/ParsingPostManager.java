/*
 * Sends a form-encoded HTTP POST with exactly ten key/value pairs and returns the response body as
 * text. Values are URL-encoded as EUC-KR, and the body is written and the reply read in EUC-KR.
 * Failures are printed rather than thrown: the caller gets an empty string, or the body if it was
 * already read.
 */
package kr.co.dralevia.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ParsingPostManager {

    /**
     * Reset to "" at the start of each call and returned on failure; as an instance field it is
     * shared by all calls on the same object.
     */
    private String xml_result = "";

    /**
     * All ten pairs are always sent, even unused ones, so three empty pairs at the end add
     * "&=&=&=" to the body. Keys are appended as given, without encoding.
     */
    public String sendMediaItem(String url_path,
                                String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4, String key5, String value5, String key6, String value6, String key7, String value7, String key8, String value8, String key9, String value9, String key10, String value10) {


        xml_result = "";
        try {
            URL url = new URL(url_path);

            // 포스트 방식으로 접속할 URL셋팅

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // 캐쉬 사용하지 않기
            connection.setDefaultUseCaches(false);
            // DoOutput must be set before getOutputStream can send the request body.
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Request Method 셋팅
            connection.setRequestMethod("POST");

            connection.setRequestProperty("content-type",
                    "application/x-www-form-urlencoded");

            // 보낼 데이터를 이름=값 이런식으로 만들어준다. (값은 EUC-KR로 URL 인코딩)
            StringBuffer buffer = new StringBuffer();
            // Builds key1=value1&...&key10=value10 with no trailing &; for example, key user_id
            // with value "kim" becomes user_id=kim.
            buffer.append(key1)
                    .append("=").append(encode(value1)).append("&")
                    .append(key2)
                    .append("=").append(encode(value2)).append("&")
                    .append(key3).append("=").append(encode(value3)).append("&")
                    .append(key4)
                    .append("=").append(encode(value4)).append("&")
                    .append(key5)
                    .append("=").append(encode(value5)).append("&")
                    .append(key6)
                    .append("=").append(encode(value6)).append("&")
                    .append(key7)
                    .append("=").append(encode(value7)).append("&")
                    .append(key8)
                    .append("=").append(encode(value8)).append("&")
                    .append(key9)
                    .append("=").append(encode(value9)).append("&")
                    .append(key10)
                    .append("=").append(encode(value10));


// OutputStreamWriter로 post 전송
            OutputStreamWriter outStream = new OutputStreamWriter(
                    connection.getOutputStream(), "EUC-KR");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();
            writer.close();

// 데이터가 들어간 상태로 서버에 보내고,
// inputStream으로 값을 받을 수 있는 상태로
// 만들어준다.
            InputStreamReader tmp = new InputStreamReader(
                    connection.getInputStream(), "EUC-KR");
            BufferedReader reader = new BufferedReader(tmp);
            StringBuilder builder = new StringBuilder();
            String str;
            // readLine strips line ends, so each line gets "\n" added back; the result ends with a
            // newline whenever any line was read.
            while ((str = reader.readLine()) != null) {
                builder.append(str + "\n");
            }

            xml_result = builder.toString();
            reader.close();
            connection.disconnect();

            return xml_result;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
// 연결될 수 없는 주소라면 이쪽으로~
            e.printStackTrace();
        } catch (Exception e) {
// 기타 예외사항~
            e.printStackTrace();
        }
        return xml_result;
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of failing.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "EUC-KR");
    }

}
