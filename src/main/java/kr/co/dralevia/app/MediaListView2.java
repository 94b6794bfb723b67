/*
 * The media list of a board that members write to: the same list as MediaListView, plus the
 * request button that opens RequestActivity for the board's category.
 */
package kr.co.dralevia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MediaListView2 extends MediaListView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button buttonRequest = (Button) findViewById(R.id.media_request);
        buttonRequest.setVisibility(View.VISIBLE);
        buttonRequest.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_request) {
            Intent intent = new Intent(this, RequestActivity.class);
            intent.putExtra("strUrl", strUrl);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            super.onClick(v);
        }
    }
}
