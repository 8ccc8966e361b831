/*
 * Feeds a list widget with one row per club for a ClubsFragment, with an optional leading "Create
 * a Club" row when isMyClub is set. In that mode getCount, getItem, getView and the click listener
 * all shift club positions by one. getView reuses row views through a ViewHolder tag and fills in
 * the avatar, name, distance, member and applicant text. It attaches a per-position click handler
 * and notifies every registered OnEndReachedListener when the last row is bound. Clicks open an
 * edit screen for the user's own clubs, passing the club as JSON, or a profile screen for other
 * clubs, passing the club id.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.home.ClubsFragment;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.ClubsList;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ClubsListAdapter extends BaseAdapter {

    private ClubsFragment fragment;
    private ClubsList clubsList;
    /**
     * Each listener is fired from getView every time the last row is bound, with the current row
     * count.
     */
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;
    /**
     * Package-visible flag that adds the leading create row; changing it changes getCount and the
     * meaning of every position.
     */
    boolean isMyClub;

    public ClubsListAdapter(ClubsFragment fragment) {
        this.fragment = fragment;
        // Starts with an empty ClubsList, so getCount and getItem work before any data arrives.
        clear();
        onScrollEndListenerList = new ArrayList<OnEndReachedListener>();
    }

    public void addOnEndReachedListener(OnEndReachedListener listener) {
        this.onScrollEndListenerList.add(listener);
    }

    public void clear() {
        this.clubsList = new ClubsList();
    }

    public ClubsList getClubsList() {
        return clubsList;
    }

    public void setClubsList(ClubsList clubs) {
        this.clubsList = clubs;
    }

    public void appendClubsList(ClubsList clubs) {
        // Adds to whatever list is current, which after setClubsList is the instance the caller
        // passed in.
        this.clubsList.addAll(clubs);
    }

    public boolean getIsMyClub() {
        return isMyClub;
    }

    public void setIsMyClub(boolean isMyClub) {
        this.isMyClub = isMyClub;
    }

    @Override
    public boolean isEnabled(int position) {
        // The list itself never treats a row as selectable; taps reach the listener that getView
        // sets on each row view.
        return false;
    }

    @Override
    public int getCount() {
        // With 3 clubs and isMyClub true there are 4 rows; with isMyClub false there are 3.
        return isMyClub ? clubsList.size() + 1 : clubsList.size();
    }

    @Override
    public Object getItem(int position) {
        // In my-club mode position 0 yields the Integer 0 placeholder rather than a Club, and
        // position 2 yields clubsList.get(1).
        return isMyClub ? (position == 0 ? 0 : clubsList.get(position - 1)) : clubsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(fragment.getBaseActivity()).inflate(R.layout.row_club, parent, false);
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
            viewHolder.txtDescriprion = (TextView) convertView.findViewById(R.id.txtDescription);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Clears any avatar left on a reused row, so clubs without a photo, or whose image is
        // still loading, show no stale picture.
        viewHolder.imgAvatar.setImageDrawable(null);
        if(isMyClub && position == 0) {
            viewHolder.imgAvatar.setImageResource(R.drawable.new_club);
            viewHolder.txtName.setText("Create a Club");
            viewHolder.txtInfo.setText("About whatever you are interested in");
            viewHolder.txtDescriprion.setText("");
        } else {
            Club club = (Club) getItem(position);
            if (club.getPhoto() != null)
                Ion.with(viewHolder.imgAvatar).load(Service.MediaService.generateImageUrl(club.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
            viewHolder.txtName.setText(club.getName());
            String distance = Utils.formatDistance(club.getDistance());
            int numOfMembers = club.getMembers().size();
            int numOfApplicants = club.getApplicants().size();
            // If formatDistance returns "1.2" for 5 members and 2 applicants, the text reads "1.2
            // miles - 5 members, 2 applicants"; the applicant part is added only when the count is
            // above zero.
            String clubInfoText = distance + " miles - " + String.valueOf(numOfMembers) + " members";
            if (numOfApplicants > 0) {
                clubInfoText += ", " + String.valueOf(numOfApplicants) + " applicants";
            }
            viewHolder.txtInfo.setText(clubInfoText);
            viewHolder.txtDescriprion.setText(club.getDescription());
        }
        // A new listener is created on every bind, so a reused row always opens the club it
        // currently shows.
        convertView.setOnClickListener(new onClickListener(position));

        // Binding the last row again, for example after scrolling back to it, fires the listeners
        // again; the count includes the create row in my-club mode.
        if (position == getCount() - 1) {
            for (OnEndReachedListener listener : onScrollEndListenerList) {
                listener.fire(getCount());
            }
        }

        return convertView;
    }

    /**
     * Inner class that reads the adapter's isMyClub when clicked, not when bound.
     */
    class onClickListener implements View.OnClickListener {

        int position;

        onClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            if (isMyClub) {
                if (position == 0) {
                    fragment.addClub();
                } else {
                    Intent i = new Intent(fragment.getBaseActivity(), ClubEditActivity.class);
                    // position is an adapter position, so getItem applies the one-row shift.
                    Club club = (Club) getItem(position);
                    Gson gson = new Gson();
                    // The whole club is serialized with Gson into the "club" extra; the edit
                    // screen must read back the same JSON shape.
                    String jsonRepresentation = gson.toJson(club);
                    i.putExtra("club", jsonRepresentation);
                    fragment.getBaseActivity().startActivityForResult(i, ClubsFragment.REQUEST_CLUB_EDIT, true);
                }
            } else {
                Intent i = new Intent(fragment.getBaseActivity(), ClubProfileActivity.class);
                Club club = (Club) getItem(position);
                // The profile screen receives only the club id.
                i.putExtra("clubId", club.getId());
                fragment.getBaseActivity().startActivityForResult(i, ClubsFragment.REQUEST_CLUB_PROFILE, true);
            }
        }
    }

    private class ViewHolder {
        ImageView imgAvatar;
        TextView txtName;
        TextView txtInfo;
        TextView txtDescriprion;
    }
}
