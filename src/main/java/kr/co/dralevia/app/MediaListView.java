/*
 * Shows the media entries of one category (strUrl) or of the search words (strKeyword) and opens
 * the tapped entry's content screen by its type. The list is loaded again whenever the screen
 * comes back to the front, so entries written or deleted meanwhile show.
 */
package kr.co.dralevia.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MediaListView extends AppCompatActivity implements View.OnClickListener {

    MediaListViewAdapter adapter;
    /**
     * Replaced by each MediaTask. The item click listener indexes it by row position, so it must
     * stay the list the current adapter was built from.
     */
    ArrayList<DataCenter> arrayMedia;
    private ProgressDialog progress;

    private ListView listview;
    private TextView textLeft, textCenter;
    private Intent intent;

    /**
     * Category id sent as cate. MediaListView2 also passes it on to RequestActivity.
     */
    String strUrl;
    String strTitle;
    String strKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_list);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        listview = (ListView) findViewById(R.id.listview_media);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        textLeft.setOnClickListener(this);

        intent = getIntent();
        strUrl = intent.getStringExtra("strUrl");
        strTitle = intent.getStringExtra("strTitle");
        strKeyword = intent.getStringExtra("strKeyword");
        // A list opened without a search gets an empty keyword, because URLEncoder.encode would
        // throw on null.
        if (strKeyword == null) {
            strKeyword = "";
        }
        textCenter.setText(strTitle);

        // One dialog is shared by every MediaTask. It is not cancelable, so the user waits for
        // each load to finish.
        progress = new ProgressDialog(this);
        progress.setMessage("Loading..");
        progress.setCancelable(false);

        listview.setOnItemClickListener(new ListViewItemClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this call is the first load as well as every
        // reload.
        new MediaTask(progress).execute();
    }

    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The position maps straight into arrayMedia because the adapter wraps that same list.
            DataCenter item = arrayMedia.get(position);
            Intent intent;

            // The type string picks the content screen. Any value other than video, photo, pdf,
            // product or member, an empty one included, opens ContentMediaView.
            if (item.getType().equals("video")) {
                intent = new Intent(MediaListView.this, ContentVideoView.class);
            } else if (item.getType().equals("photo")) {
                intent = new Intent(MediaListView.this, ContentPhotoView.class);
            } else if (item.getType().equals("pdf")) {
                intent = new Intent(MediaListView.this, ContentPdfView.class);
            } else if (item.getType().equals("product")) {
                intent = new Intent(MediaListView.this, ContentProductView.class);
            } else if (item.getType().equals("member")) {
                intent = new Intent(MediaListView.this, ContentMemberView.class);
            } else {
                intent = new Intent(MediaListView.this, ContentMediaView.class);
            }

            // Every field of the entry travels as an extra, so the content screen can show it
            // without asking the server for the entry again.
            intent.putExtra("strNo", item.getNo());
            intent.putExtra("strTitle", item.getTitle());
            intent.putExtra("strDate", item.getDate());
            intent.putExtra("strImage", item.getImage());
            intent.putExtra("strLink", item.getLink());
            intent.putExtra("strLink2", item.getLink2());
            intent.putExtra("strOpen", item.getOpen());
            intent.putExtra("strMember", item.getMember());
            intent.putExtra("strMember_no", item.getMember_no());
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left_menu:
                finish();
                break;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public class MediaTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progress;

        public MediaTask(ProgressDialog progress) {
            this.progress = progress;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        public Void doInBackground(Void... unused) {
            try {
                // The keyword is percent-encoded as EUC-KR bytes, so a space becomes + and each
                // Korean letter becomes two %XX escapes. strUrl is appended as it is.
                String URL = getString(R.string.server_address) + "/media_list.php?cate=" + strUrl + "&keyword=" + URLEncoder.encode(strKeyword, "euc-kr");
                arrayMedia = new ParsingMedia().parsingData(URL, "media");
            } catch (Exception e) {
                e.printStackTrace();
                arrayMedia = new ArrayList<DataCenter>();
            }
            return (null);
        }

        @Override
        public void onPostExecute(Void unused) {
            // A new adapter on every load replaces all the old rows at once.
            adapter = new MediaListViewAdapter(getBaseContext(), arrayMedia);
            listview.setAdapter(adapter);

            // An empty result still sets an empty adapter first, so rows from a previous load
            // don't linger under the toast.
            if (arrayMedia.size() == 0) {
                Toast.makeText(getBaseContext(), "등록된 컨텐츠가 없습니다.", Toast.LENGTH_SHORT).show();
            }
            // Dismissed last, once the list is in place.
            progress.dismiss();
        }
    }
}
