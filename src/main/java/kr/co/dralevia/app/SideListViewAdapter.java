/*
 * Supplies the side menu rows. Each row shows the title and the image of its DataCenter entry.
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

public class SideListViewAdapter extends ArrayAdapter<DataCenter> {

    /**
     * Row layout chosen by the caller. It must contain side_title and side_image, which getView
     * looks up.
     */
    private int resourceId = 0;

    public SideListViewAdapter(Context context, int resource, List<DataCenter> objects) {
        // 0 goes to ArrayAdapter because getView inflates resourceId itself.
        super(context, 0, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a missing row is inflated, and a recycled one keeps its views.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
        }

        TextView textTitle = (TextView) convertView.findViewById(R.id.side_title);
        textTitle.setText(getItem(position).getTitle());

        // Each bind starts a download. A recycled row shows its old picture until the new one
        // arrives, and keeps it if the download fails.
        new DownloadImage((ImageView) convertView.findViewById(R.id.side_image)).execute(getItem(position).getImage());

        return convertView;
    }

}
