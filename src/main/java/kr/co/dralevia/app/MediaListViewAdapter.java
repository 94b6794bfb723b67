/*
 * Supplies media list rows. Each row shows the title, date and image of its DataCenter entry.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MediaListViewAdapter extends ArrayAdapter<DataCenter> {

    public MediaListViewAdapter(Context context, List<DataCenter> objects) {
        // getView inflates row_media itself, so the 0 resource handed to ArrayAdapter plays no
        // part in the rows.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is, and only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_media, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.list_title)).setText(getItem(position).getTitle());
        ((TextView) convertView.findViewById(R.id.list_date)).setText(getItem(position).getDate());
        // Every bind starts a fresh download for the row's image URL. The picture appears when it
        // arrives, and a failed download keeps whatever image the recycled view already held.
        new DownloadImage((ImageView) convertView.findViewById(R.id.list_image)).execute(getItem(position).getImage());

        return convertView;
    }

}
