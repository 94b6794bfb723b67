/*
 * One banner page of the main screen's pager: shows the banner image and opens its link when
 * tapped. An empty link makes the tap do nothing.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewPager extends Fragment {

    String link, link2, type, image, nnew;
    Context context;

    /**
     * context is what starts the link's activity, so it has to be usable whenever the page is
     * tapped.
     */
    public ViewPager(String link, String link2, String type, String image, String nnew, Context context) {
        this.link = link;
        this.link2 = link2;
        this.type = type;
        this.image = image;
        this.nnew = nnew;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_page, container, false);

        ImageView pageImage = (ImageView) view.findViewById(R.id.page_image);
        // The image is fetched again each time the view is created, for example when the pager
        // rebuilds a page it had released.
        new DownloadImage(pageImage).execute(image);

        pageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // link must not be null because equals is called on it, and "" is the value
                // meaning no link.
                if (!link.equals("")) {
                    // ACTION_VIEW on the parsed URI lets the system choose the app to open it,
                    // usually the browser for an http link.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });

        return view;
    }
}
