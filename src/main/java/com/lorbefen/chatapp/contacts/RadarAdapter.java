/*
 * Binds a list of nearby users to rows showing avatar, username, distance in miles, and either
 * their interests or their greeting. The adapter holds a UsersList that callers can replace,
 * extend with append() or reset with clear(). When the last row is bound, every registered
 * OnEndReachedListener is passed the current count, which callers can use to fetch and append the
 * next batch. Rows reuse their child views through a ViewHolder stored as the view's tag.
 */
package com.lorbefen.chatapp.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class RadarAdapter extends BaseAdapter {

    //region View Holder
    private class ViewHolder {
        ImageView imgAvatar;
        TextView txtName;
        TextView txtDistance;
        TextView txtInterest;
    }
    //endregion

    //region Properties
    private BaseActivity activity;
    private UsersList usersList;
    /**
     * Listeners can be added but not removed here, and they are called in the order they were
     * added.
     */
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;
    //endregion

    //region Constructor
    public RadarAdapter(BaseActivity activity) {
        this.activity = activity;
        this.onScrollEndListenerList = new ArrayList<OnEndReachedListener>();
        // Starting with an empty list lets getCount() and getView() work before any data is set.
        clear();
    }
    //endregion

    //region Methods
    public void addOnEndReachedListener(OnEndReachedListener listener) {
        this.onScrollEndListenerList.add(listener);
    }

    public UsersList getUserList() {
        return usersList;
    }

    public void setUsersList(UsersList list) {
        usersList = list;
    }

    public void append(UsersList feed) {
        // Adds to the list already held, so rows that are already shown keep their positions.
        this.usersList.addAll(feed);
    }

    public void clear() {
        usersList = new UsersList();
    }
    //endregion

    //region Overriden Methods
    @Override
    public int getCount() {
        return this.usersList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.usersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, so an id changes whenever the list is reordered or
        // cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.activity.getApplicationContext()).inflate(R.layout.row_radar, parent, false);

            holder.imgAvatar = (ImageView)convertView.findViewById(R.id.imgAvatar);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
            holder.txtInterest = (TextView) convertView.findViewById(R.id.txtInterest);

            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // A recycled row may still show the previous user's avatar. Clearing it first leaves users
        // without a photo blank and shows nothing until Ion finishes loading for the others.
        holder.imgAvatar.setImageDrawable(null);
        User user = (User)getItem(position);

        if (user.hasProfPhoto()) {
            Ion.with(holder.imgAvatar)
            .load(Service.MediaService.generateImageUrl(user.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
        }

        holder.txtName.setText(user.getUsername());
        holder.txtDistance.setText(Utils.formatDistance(user.getDistance()) + " miles");

        // Interest may arrive as a pipe-joined string or as a list. The string "a|b" becomes "a,
        // b", and a list prints as "[a, b]", whose brackets are cut off to give "a, b".
        String interest = "";
        if (user.getInterest() != null) {
            if (user.getInterest().getClass() == String.class) {
                interest = ((String)user.getInterest()).replaceAll("\\|", ", ");
            }
            else {
                List<String> interestsArr = (List<String>)user.getInterest();
                String interestsStr = interestsArr.toString();
                interest = interestsStr.substring(1, interestsStr.length() -1);
            }
        }

        if (!interest.isEmpty()) {
            holder.txtInterest.setText(interest);
        }
        else if (user.getGreeting() != null && !user.getGreeting().isEmpty()) {
            holder.txtInterest.setText(user.getGreeting());
        }
        else {
            // Empty text is set on purpose, so a recycled row doesn't keep another user's interest
            // or greeting.
            holder.txtInterest.setText("");
        }

        // This fires every time the last position is bound, including rebinds after scrolling
        // back, so listeners may receive the same count more than once.
        if (position == getCount() - 1) {
            for (OnEndReachedListener listener : onScrollEndListenerList) {
                listener.fire(getCount());
            }
        }

        return convertView;
    }
    //endregion
}
