/*
 * Binds LobbyActivity's rooms list to list rows of a single layout, reusing row views through a
 * ViewHolder kept in each view's tag. Count and row content are read straight from the activity's
 * list, so the activity must call notifyDataSetChanged after changing that list.
 */
package kr.co.dralevia.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LobbyRoomListAdapter extends BaseAdapter {
	private LobbyActivity lobby;
	private LayoutInflater inflater;

	class ViewHolder {
		public TextView titleTextView;
		public TextView peopleTextView;
	}

	public LobbyRoomListAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be a LobbyActivity; any other context fails this cast.
		this.lobby = (LobbyActivity) context;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	public int getCount() {
		return lobby.rooms.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is offered; the holder stored as its tag
		// saves repeated view lookups on reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.cell_robby_room, parent, false);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.room_text_title);
			holder.peopleTextView = (TextView) convertView.findViewById(R.id.room_text_people);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RoomItem item = lobby.rooms.get(position);
		// Locked rooms get a "(s)" prefix, and the second field reads usercount/maxuser, e.g.
		// "2/4".
		if(item.isLock == 1){
			holder.titleTextView.setText("(s)"+item.title);
		}else{
			holder.titleTextView.setText(item.title);
		}
		
		holder.peopleTextView.setText(item.usercount + "/" + item.maxuser);
		holder.titleTextView.setTextColor(Color.BLACK);
		holder.peopleTextView.setTextColor(Color.GRAY);

		return convertView;
	}
}
