/*
 * Supplies a FreeFlow layout with moments as colored tiles in a single section titled "Moments",
 * whose header is never displayed. It keeps two collections in step, momentsList and the section's
 * data: setMomentsList replaces both and append adds to both. Each tile shows the first image as a
 * thumbnail, the name, a gender icon and the like and comment counts. Drawing the last tile calls
 * every registered OnEndReachedListener with the current item count.
 */
package com.lorbefen.chatapp.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class MomentsArtbookAdapter implements SectionedAdapter {

    private BaseMomentsFragment context;
    private MomentsList momentsList;
    private Section section;
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;

    /**
     * Tile backgrounds cycle through these 13 colors by position. For example, position 14 uses
     * index 14 % 13 = 1.
     */
    private static final int colors[] = {
            0xFF33B5E5,
            0xFF2991B7,
            0xFF5CC4EA,
            0xFF85D3EF,
            0xFFADE1F5,
            0xFF1F6D89,
            0xFFD6F0FA,
            0xFFF26147,
            0xFFC24E39,
            0xFF264C58,
            0xFF913A2B,
            0xFFF5816C,
            0xFFF7A091
    };

    /**
     * clear() creates the initial empty list and section, so setMomentsList and append can be
     * called straight away.
     */
    public MomentsArtbookAdapter(BaseMomentsFragment context) {
        this.context = context;

        onScrollEndListenerList = new ArrayList<OnEndReachedListener>();

        clear();
    }

    public void addOnEndReachedListener(OnEndReachedListener listener) {
        onScrollEndListenerList.add(listener);
    }

    public MomentsList getMomentsList() {
        return momentsList;
    }

    /**
     * Replaces the list, empties the section and copies the list's entries into the section's
     * data.
     */
    public void setMomentsList(MomentsList momentsList) {
        this.momentsList = momentsList;
        section.clearData();
        section.getData().addAll(momentsList);
    }

    public void append(MomentsList feed) {
        momentsList.addAll(feed);
        section.getData().addAll(feed);
    }

    /**
     * Creates new empty objects instead of emptying the old ones, so a section obtained earlier
     * through getSection keeps its old data.
     */
    public void clear() {
        momentsList = new MomentsList();
        section = new Section();
        section.setSectionTitle("Moments");
    }

    @Override
    public long getItemId(int section, int position) {
        // Packs the section and position into one id. For example, section 1 at position 5 gives
        // 1005; ids stay distinct only while positions stay below 1000.
        return (section * 1000) + position;
    }

    private class ViewHolder {
        ImageView imgPic;
        TextView txtTitle;
        TextView txtSubtitleLeft;
        TextView txtSubtitleCenter;
        TextView txtSubtitleRight;
    }

    @Override
    public View getItemView(final int sectionIndex, final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context.getActivity().getApplicationContext()).inflate(R.layout.box_freeflow, parent, false);

            viewHolder.imgPic               = (ImageView)convertView.findViewById(R.id.imgPic);
            viewHolder.txtTitle             = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.txtSubtitleLeft      = (TextView) convertView.findViewById(R.id.txtSubtitleLeft);
            viewHolder.txtSubtitleCenter    = (TextView) convertView.findViewById(R.id.txtSubtitleCenter);
            viewHolder.txtSubtitleRight     = (TextView) convertView.findViewById(R.id.txtSubtitleRight);
            convertView.setTag(viewHolder);
        }

        // Recycled views keep their previous contents, so the color, image and subtitles are reset
        // before the new moment is bound.
        ViewHolder vh = (ViewHolder)convertView.getTag();
        int idx = position % colors.length;
        convertView.setBackgroundColor(colors[idx]);
        vh.imgPic.setImageDrawable(null);
        vh.txtSubtitleLeft.setText("");
        vh.txtSubtitleCenter.setText("");
        vh.txtSubtitleRight.setText("");

        if (section.getData().size() > 0) {
            Moment m = (Moment) section.getData().get(position);
            vh.txtTitle.setText(m.getName());
            vh.txtSubtitleLeft.setText(context.getString(m.getGender().equals("m") ? R.string.icon_male : R.string.icon_female));
            vh.txtSubtitleCenter.setText(m.getName());
            vh.txtSubtitleRight.setText(String.format("%s %s %s %s", m.getLikes().size(), context.getString(R.string.icon_heart), m.getComments().size(), context.getString(R.string.icon_comment)));

            if (m.getImages() != null && m.getImages().size() > 0) {
                String imageUrl = Service.MediaService.generateImageUrl(m.getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_THUMBNAIL);
                Ion.with(vh.imgPic).load(imageUrl);
            }

            // notify listeners when the last item is shown
            if (position == section.getData().size() -1) {
                // With 20 moments, drawing position 19 calls fire(20) on each listener, and the
                // listeners are called again each time that tile is redrawn.
                for (OnEndReachedListener listener : onScrollEndListenerList) {
                    listener.fire(section.getData().size());
                }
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
        // Reports no sections while the data is empty. Otherwise there is exactly one section,
        // which is why getSection ignores its index.
        return section.getData().size() == 0 ? 0 : 1;
    }

    @Override
    public Section getSection(int index) {
        return section;
    }

    @Override
    public Class[] getViewTypes() {
        return new Class[]{LinearLayout.class};
    }

    @Override
    public Class getViewType(FreeFlowItem freeFlowItem) {
        return LinearLayout.class;
    }

    @Override
    public boolean shouldDisplaySectionHeaders() {
        return false;
    }

}
