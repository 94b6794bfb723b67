/*
 * Shows one category list fetched from the server and sends a tapped row either to a live stream
 * player or to a deeper media list. onCreate reads the list path and title from the starting
 * intent, shows a blocking progress dialog and starts CateTask. The task parses the list on a
 * background thread into arrayMedia. Its UI-thread completion then builds the adapter and
 * dismisses the dialog. Row clicks read arrayMedia, which is filled only after the task has run.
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

import java.util.ArrayList;

public class CateListView extends AppCompatActivity implements View.OnClickListener{
 
    ParsingMedia xmlParser;
    CateListViewAdapter adapter;
    /**
     * Written by CateTask.doInBackground and read on the UI thread afterward. It is null until the
     * background parse returns.
     */
    ArrayList<DataCenter> arrayMedia;
    private ProgressDialog progress;

    private ListView listview;
    private TextView textLeft, textCenter;
    private Intent intent;
    private GlobalApplication globalApplication;

    private String strUrl;
    private String strTitle;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cate_list);       

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub);

        globalApplication = ((GlobalApplication) getApplication());

        listview = (ListView)findViewById(R.id.listview_cate);
        textLeft = (TextView) findViewById(R.id.text_left_menu);
        textCenter = (TextView) findViewById(R.id.text_center);

        textLeft.setOnClickListener(this);

        intent = getIntent();
        strUrl = intent.getStringExtra("strUrl");
        strTitle= intent.getStringExtra("strTitle");
        textCenter.setText(strTitle);

        xmlParser = new ParsingMedia();
        progress = new ProgressDialog(this);
        progress.setMessage("Loading..");
        // Non-cancelable so the list cannot be tapped while arrayMedia is still loading.
        progress.setCancelable(false);
        new CateTask(progress).execute();

        listview.setOnItemClickListener(new ListViewItemClickListener());
    }

    private class ListViewItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Row numbers 101 through 105 are live channels. The last digit is appended to app_id
            // to build the HLS playlist path on port 1935. For example, number 103 gives
            // server_live + ":1935/" + app_id + "3/stream1/playlist.m3u8". Both link extras carry
            // the same URL, with strRtsp set to "false" and strNo set to "l".
            if ( arrayMedia.get(position).getNo().equals("101") ) {
                Intent intent = new Intent(CateListView.this, ContentVideoViewPlayer.class);
                intent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"1/stream1/playlist.m3u8");
                intent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"1/stream1/playlist.m3u8");
                intent.putExtra("strRtsp", "false");
                intent.putExtra("strNo", "l");
                startActivity(intent);
            } else if ( arrayMedia.get(position).getNo().equals("102") ) {
                Intent intent = new Intent(CateListView.this, ContentVideoViewPlayer.class);
                intent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"2/stream1/playlist.m3u8");
                intent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"2/stream1/playlist.m3u8");
                intent.putExtra("strRtsp", "false");
                intent.putExtra("strNo", "l");
                startActivity(intent);
            } else if ( arrayMedia.get(position).getNo().equals("103") ) {
                Intent intent = new Intent(CateListView.this, ContentVideoViewPlayer.class);
                intent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"3/stream1/playlist.m3u8");
                intent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"3/stream1/playlist.m3u8");
                intent.putExtra("strRtsp", "false");
                intent.putExtra("strNo", "l");
                startActivity(intent);
            } else if ( arrayMedia.get(position).getNo().equals("104") ) {
                Intent intent = new Intent(CateListView.this, ContentVideoViewPlayer.class);
                intent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"4/stream1/playlist.m3u8");
                intent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"4/stream1/playlist.m3u8");
                intent.putExtra("strRtsp", "false");
                intent.putExtra("strNo", "l");
                startActivity(intent);
            } else if ( arrayMedia.get(position).getNo().equals("105") ) {
                Intent intent = new Intent(CateListView.this, ContentVideoViewPlayer.class);
                intent.putExtra("strLink", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"5/stream1/playlist.m3u8");
                intent.putExtra("strLink2", getString(R.string.server_live) + ":1935/" + getString(R.string.app_id) +"5/stream1/playlist.m3u8");
                intent.putExtra("strRtsp", "false");
                intent.putExtra("strNo", "l");
                startActivity(intent);
            } else {
                Intent intent = new Intent(CateListView.this, MediaListView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("strUrl", arrayMedia.get(position).getNo());
                intent.putExtra("strTitle", arrayMedia.get(position).getTitle());
                intent.putExtra("strKeyword", "");

                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.text_left_menu :
			finish();
			break;
			}
		// Runs for every click, so the fade animation also applies when the back label finishes
		// this screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Uses the dialog handed to its constructor. onCreate passes the same one it created.
	 */
	public class CateTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress;

		public CateTask(ProgressDialog progress) {
			this.progress=progress;
		}

		@Override
		public void onPreExecute() {
			progress.show();
		}
		
	    @Override
	    public Void doInBackground(Void... unused) {
	    	// The intent's strUrl is a path appended to server_address, and the whole address is
	    	// parsed with "cate" as the second argument.
	    	String URL=getString(R.string.server_address)+strUrl;
	    	arrayMedia = xmlParser.parsingData(URL, "cate");
			return(null);
	    }
	 
	    @Override
	    public void onPostExecute(Void unused) {
	    	// Runs on the UI thread, so the adapter is attached here. The toast tells the user
	    	// that no content is registered when the parsed list is empty, and the dialog is
	    	// dismissed last.
	    	adapter = new CateListViewAdapter(getBaseContext(), R.layout.row_cate, arrayMedia);
			listview.setAdapter(adapter);

			if ( arrayMedia.size()==0 ) {
				 Toast.makeText(getBaseContext(), "등록된 컨텐츠가 없습니다.", Toast.LENGTH_SHORT).show();
			}			
			progress.dismiss();	  
		}
	}	
}
