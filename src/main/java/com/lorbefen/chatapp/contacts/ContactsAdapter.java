/*
 * Feeds a FreeFlow layout with one section of users whose header is never displayed. The section's
 * data list mirrors usersList: setUsersList replaces both and append adds to both. getItemView
 * binds each user row, reuses recycled views through a ViewHolder stored in the view tag, tints
 * the row from a fixed palette by position, and loads a profile photo through Ion. Each time the
 * last row of the section is bound, every registered OnEndReachedListener is fired with the
 * current item count.
 */
package com.lorbefen.chatapp.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ContactsAdapter implements SectionedAdapter{

    private BaseActivity context;
    private Section section;
    private UsersList usersList;
    /**
     * Row background palette, indexed by position modulo its 13 entries; being static, it is
     * shared by every adapter instance.
     */
    public static int[] colors=
            {
                    0xff33B5E5,
                    0xff2991B7,
                    0xff5CC4EA,
                    0xff85D3EF,
                    0xffADE1F5,
                    0xff1F6D89,
                    0xffD6F0FA,
                    0xffF26147,
                    0xffC24E39,
                    0xff264C58,
                    0xff913A2B,
                    0xffF5816C,
                    0xffF7A091
            };

    // The ordered list of OnScrollEndListeners
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;


    public ContactsAdapter(BaseActivity context){
        this.context = context;
        this.onScrollEndListenerList = new ArrayList<>();
        // clear() creates the initial empty list and section, so setUsersList and getItemView
        // never meet a null section.
        clear();
    }

    public void addOnEndReachedListener(OnEndReachedListener l){
        onScrollEndListenerList.add(l);
    }


    public UsersList getUserList() {
        return usersList;
    }

    public void setUsersList(UsersList list) {
        // usersList keeps the passed object itself, while the section is emptied first so its
        // contents are replaced rather than extended.
        this.usersList = list;
        section.clearData();
        section.getData().addAll(list);
    }

    public void append(UsersList feed) {
        // The same items go into both collections so the adapter's list and the displayed section
        // stay the same length.
        this.usersList.addAll(feed);
        section.getData().addAll(feed);
    }

    public void clear() {
        // Replaces the section object instead of emptying it, so a section fetched earlier through
        // getSection() no longer reflects the adapter; registered listeners are kept.
        this.usersList = new UsersList();
        section = new Section();
        section.setSectionTitle("Contacts");
    }

    @Override
    public long getItemId(int section, int position) {
        // Position 5 in section 0 gives id 5; position 2 in section 1 gives 1002.
        return section * 1000 + position;
    }

    @Override
    public View getItemView(int sectionIndex, int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new view is inflated only when there is nothing to recycle; its child views are cached
        // in the tag so later binds skip findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.box_contact, parent, false);
            holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // With 13 colours, position 15 maps to index 2, so the colours repeat every 13 rows.
        int idx = position%colors.length;
        convertView.setBackgroundColor(colors[idx]);
        // A recycled view may still show the previous user's photo or greeting, so both are reset
        // before binding.
        holder.imgPic.setImageDrawable(null);
        holder.txtSubtitle.setVisibility(View.GONE);
        // With an empty section only the background is set and no user is read.
        if(section.getData().size()>0) {
            User user = (User) section.getData().get(position);
            holder.txtTitle.setText(user.getUsername());
            // The subtitle appears only for a greeting that is non-null and non-empty.
            if (user.getGreeting()!=null && user.getGreeting().length()>0) {
                holder.txtSubtitle.setText(user.getGreeting());
                holder.txtSubtitle.setVisibility(View.VISIBLE);
            }

            if( user.getProfPhoto() != null ) {
                // Builds the URL for the stored photo at profile size; rows without a photo keep
                // the image cleared above.
                String imageUrl = Service.MediaService.generateImageUrl( user.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
                Ion.with(holder.imgPic)
                        .load(imageUrl);
            }

            // when the last item is shown, notify every registered listener
            if(position == getSection().getData().size()-1){
                // With 20 items, binding position 19 calls each listener with 20, in registration
                // order; this repeats each time that row is bound again.
                for(OnEndReachedListener l : onScrollEndListenerList)
                    l.fire(getSection().getData().size());
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderViewForSection(int section, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getNumberOfSections() {
        // Reports no sections while the data is empty, so the layout has nothing to place.
        return section.getData().size()==0?0:1;
    }

    @Override
    public Section getSection(int index) {
        // The index is ignored; every index returns the single section.
        return this.section;
    }

    @Override
    public Class[] getViewTypes() {
        // Every row uses the same view type, matching getViewType below.
        return new Class[] { LinearLayout.class };
    }

    @Override
    public Class getViewType(FreeFlowItem proxy) {
        return LinearLayout.class;
    }

    @Override
    public boolean shouldDisplaySectionHeaders() {
        return false;
    }

    private class ViewHolder {
        ImageView imgPic;
        TextView txtTitle;
        TextView txtSubtitle;
    }

    public ArrayList<OnEndReachedListener> getOnScrollEndListenerList() {
        return onScrollEndListenerList;
    }

    public void setOnScrollEndListenerList(ArrayList<OnEndReachedListener> onScrollEndListenerList) {
        this.onScrollEndListenerList = onScrollEndListenerList;
    }

    public BaseActivity getContext() {
        return context;
    }

    public void setContext(BaseActivity context) {
        this.context = context;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }
}
