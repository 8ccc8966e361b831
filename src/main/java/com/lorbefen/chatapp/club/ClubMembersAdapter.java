/*
 * Supplies a FreeFlow container with one section of club participants, each drawn as a coloured
 * tile. The members list and the section's data are kept in step: setClubMembers replaces both,
 * append adds to both, and clear starts both fresh. Each tile shows the member's name, username
 * and photo. A remove control appears when the member is not the club owner and the viewer is
 * either that member or the owner. Confirming a removal calls the remove service, then refreshes
 * the club through the fragment's ClubProfileFragment. Binding depends on that fragment already
 * having a loaded club.
 */
package com.lorbefen.chatapp.club;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.ClubParticipant;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ClubMembersAdapter implements SectionedAdapter {

    /**
     * Tile background palette of 13 colours, chosen by position modulo the array length.
     */
    public static int[] colors = new int[]{-13388315, -14052937, -10697494,
            -8006673, -5381643, -14717559,
            -2690822, -892601, -4043207,
            -14267304, -7259605, -687764,
            -548719};

    /**
     * Mirrors the section's data. Every mutator updates both so they stay the same length.
     */
    private ArrayList<ClubParticipant> clubMembers;
    private Section section;
    private Activity context;
    private ClubMembersFragment clubMembersFragment;

    public ClubMembersAdapter(Activity context, ClubMembersFragment clubMembersFragment) {
        this.context = context;
        this.clubMembersFragment = clubMembersFragment;
        // Creates an empty list and section, so the adapter can be attached before any data
        // arrives.
        clear();
    }

    public ArrayList<ClubParticipant> getClubMembers() {
        return clubMembers;
    }

    public void setClubMembers(ArrayList<ClubParticipant> clubMembers) {
        // Stores the caller's list itself. A later append() therefore also adds to the caller's
        // list.
        this.clubMembers = clubMembers;
        section.clearData();
        section.getData().addAll(clubMembers);
    }

    public void append(ArrayList<ClubParticipant> feed) {
        clubMembers.addAll(feed);
        section.getData().addAll(feed);
    }

    public void clear() {
        clubMembers = new ArrayList<>();
        // Builds a new Section object rather than emptying the old one. getSection() returns the
        // new one from then on.
        section = new Section();
        section.setSectionTitle("Club Members");
    }

    @Override
    public long getItemId(int section, int position) {
        // Encodes section and position into one id. Section 0, position 5 gives 5. Ids stay unique
        // only while positions are below 1000, because section 0, position 1000 would collide with
        // section 1, position 0.
        return section * 1000 + position;
    }

    @Override
    public View getItemView(int sectionIndex, final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.box_club_members, parent, false);
            holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);
            holder.txtRemove = (TextView) convertView.findViewById(R.id.txtRemove);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For example, position 14 uses colour 14 % 13 = 1.
        int colorId = position % colors.length;
        convertView.setBackgroundColor(colors[colorId]);

        // A recycled tile may still show the previous member's photo, subtitle or remove control,
        // so they are reset before binding.
        holder.imgPic.setImageDrawable(null);
        holder.txtSubtitle.setVisibility(View.GONE);
        holder.txtRemove.setVisibility(View.GONE);

        // With an empty section there is no member to read, and the tile is left blank.
        if (section.getData().size() > 0) {
            ClubParticipant member = (ClubParticipant) section.getData().get(position);

            holder.txtTitle.setText(member.getName());

            holder.txtSubtitle.setText(member.getUser());
            holder.txtSubtitle.setVisibility(View.VISIBLE);

            // The owner never gets a remove control. The viewer sees it on their own tile, or on
            // every non-owner tile if the viewer is the owner.
            if (!member.getUser().equals(clubMembersFragment.getClubProfileFragment().getClub().getOwner().getUser())) {
                if (member.getUser().equals(((ChatApp) context.getApplication()).getCurrentUser().getUsername()) || clubMembersFragment.getClubProfileFragment().getClub().getOwner().getUser().equals(((ChatApp) context.getApplication()).getCurrentUser().getUsername())) {
                    holder.txtRemove.setVisibility(View.VISIBLE);
                    // The member is stored in the view's tag and read back in the click handler,
                    // so a recycled tile acts on the member it was last bound to.
                    holder.txtRemove.setTag(member);
                    holder.txtRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ClubParticipant member = (ClubParticipant) v.getTag();
                            new ConfirmationMaterialDialogBuilder(context)
                                    .title(String.format("%s Remove Member", context.getString(R.string.icon_warning)))
                                    .content(String.format("Remove %s member?", member.getUser()))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Only onFail hides the overlay here. On success,
                                            // control passes to refreshClub.
                                            clubMembersFragment.getClubProfileFragment().showProgressOverlay("Removing Member...");
                                            Service.RemoveClubMemberService service = new Service.RemoveClubMemberService((ChatApp) context.getApplication(), clubMembersFragment.getClubProfileFragment().getClub().getId(), member.getUser());
                                            service.execute(new CustomFutureCallBack() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    clubMembersFragment.getClubProfileFragment().refreshClub();
                                                    // After a successful removal the hosting activity's
                                                    // result is set to OK.
                                                    clubMembersFragment.getClubProfileFragment().getBaseActivity().setResult(Activity.RESULT_OK);
                                                }

                                                @Override
                                                public void onFail(String message) {
                                                    clubMembersFragment.getClubProfileFragment().hideProgressOverlay();
                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onPostExecute() {

                                                }
                                            });
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    });
                }
            }

            // With no photo, the image stays cleared by the reset above.
            if (member.getPhoto() != null) {
                String imageUrl = Service.MediaService.generateImageUrl(member.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
                Ion.with(holder.imgPic).load(imageUrl);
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
        // Reports zero sections while empty, so the container draws nothing.
        return section.getData().size() == 0 ? 0 : 1;
    }

    @Override
    public Section getSection(int index) {
        // The index is ignored because there is only ever one section.
        return section;
    }

    @Override
    public Class[] getViewTypes() {
        return new Class[]{LinearLayout.class};
    }

    @Override
    public Class getViewType(FreeFlowItem proxy) {
        return LinearLayout.class;
    }

    @Override
    public boolean shouldDisplaySectionHeaders() {
        // Headers are off, which matches getHeaderViewForSection returning null.
        return false;
    }

    public Activity getContext() {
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

    private class ViewHolder {
        public ImageView imgPic;
        public TextView txtTitle;
        public TextView txtSubtitle;
        public TextView txtRemove;
    }
}
