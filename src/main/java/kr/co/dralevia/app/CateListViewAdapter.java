/*
 * Supplies category rows for the list. Each row shows only the title of its DataCenter entry.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CateListViewAdapter extends ArrayAdapter<DataCenter> {

    private int resourceId = 0;
    private LayoutInflater inflater;

    public CateListViewAdapter(Context context, int resource, List<DataCenter> objects) {
        super(context, 0, objects);
        resourceId = resource;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        // Recycled row views are reused as they are. A new row_cate layout is inflated only when
        // there is nothing to recycle, and attachToRoot false leaves it to the ListView to add the
        // row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_cate, parent, false);
        }

    	TextView textTitle;

        textTitle=(TextView)convertView.findViewById(R.id.cate_title);

		textTitle.setText(getItem(position).getTitle());

        return(convertView);
    }

}
