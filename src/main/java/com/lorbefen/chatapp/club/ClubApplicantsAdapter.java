/*
 * Feeds a FreeFlow container with a single, headerless section of club applicants, one colored
 * cell per applicant. The applicant list and the Section's data are filled together through
 * setClubApplicants and append. getNumberOfSections reports no section while the data is empty.
 * When the signed-in user owns the club, each cell also shows approve and reject actions. These
 * actions call the club invitation service and then ask the owning ClubProfileFragment, reached
 * through ClubApplicantsFragment, to refresh the club and set the activity result.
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

public class ClubApplicantsAdapter implements SectionedAdapter {

    /**
     * Background colors cycled across cells by position; each entry is a packed ARGB int as
     * accepted by View.setBackgroundColor.
     */
    public static int[] colors = {
            -13388315,
            -14052937,
            -10697494,
            -8006673,
            -5381643,
            -14717559,
            -2690822,
            -892601,
            -4043207,
            -14267304,
            -7259605,
            -687764,
            -548719
    };

    private Activity context;
    /**
     * The only section this adapter exposes; getSection ignores its index and always returns it.
     */
    private Section section;
    /**
     * Kept alongside section's data; setClubApplicants stores the caller's list object itself, so
     * a later append also adds to that caller-owned list.
     */
    private ArrayList<ClubParticipant> clubApplicants;
    private ClubApplicantsFragment clubApplicantsFragment;


    /**
     * clear() runs here so that both the list and the section exist before any setter or append is
     * called.
     */
    public ClubApplicantsAdapter(Activity context,ClubApplicantsFragment clubApplicantsFragment){
        this.context=context;
        this.clubApplicantsFragment=clubApplicantsFragment;
        clear();
    }

    public ArrayList<ClubParticipant> getClubApplicants() {
        return clubApplicants;
    }

    /**
     * Replaces the section's contents with the new items rather than adding to them.
     */
    public void setClubApplicants(ArrayList<ClubParticipant> clubApplicants){

        this.clubApplicants=clubApplicants;
        section.clearData();
        section.getData().addAll(clubApplicants);
    }

    public void append(ArrayList<ClubParticipant> feed){
        clubApplicants.addAll(feed);
        section.getData().addAll(feed);
    }

    /**
     * Creates a new Section object instead of emptying the old one, so any reference obtained
     * earlier through getSection() no longer reflects this adapter's data.
     */
    public void clear(){
        clubApplicants=new ArrayList<ClubParticipant>();
        section=new Section();
        section.setSectionTitle("Club Applicants");
    }

    /**
     * Ids stay distinct while a section holds fewer than 1000 items; with the single section at
     * index 0, the id equals the position, e.g. position 7 gives 7.
     */
    @Override
    public long getItemId(int section, int position) {
        return section * 1000 + position;
    }

    /**
     * Recycles cells through a ViewHolder stored in the view's tag. Owner-only action buttons are
     * bound per applicant, and the applicant is stored in each button's tag so the click handlers
     * read it back from the clicked view.
     */
    @Override
    public View getItemView(int sectionIndex, int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Check if the View is null and inflate if necessary
        if(convertView== null){
            holder=new ViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.box_club_applicants,parent,false);

            holder.imgPic=(ImageView)convertView.findViewById(R.id.imgPic);
            holder.txtTitle=(TextView)convertView.findViewById(R.id.txtTitle);
            holder.txtSubtitle=(TextView)convertView.findViewById(R.id.txtSubtitle);
            holder.txtApprove=(TextView)convertView.findViewById(R.id.txtApprove);
            holder.txtReject=(TextView)convertView.findViewById(R.id.txtReject);

            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }

        // Colors repeat every 13 positions; position 14 gives 14 % 13 = 1, the second color.
        int idx = position % colors.length;
        convertView.setBackgroundColor(colors[idx]);

        // Recycled views keep the previous applicant's image and buttons, so these are reset
        // before binding and only re-shown when they apply.
        holder.imgPic.setImageDrawable(null);
        holder.txtSubtitle.setVisibility(View.GONE);
        holder.txtApprove.setVisibility(View.GONE);
        holder.txtReject.setVisibility(View.GONE);

        // Guards the get(position) below against an empty section.
        if(section.getData().size()>0){
            final ClubParticipant applicant=(ClubParticipant)section.getData().get(position);
            holder.txtTitle.setText(applicant.getName());
            holder.txtSubtitle.setText(applicant.getUser());
            holder.txtSubtitle.setVisibility(View.VISIBLE);

            /** Show approve and reject buttons if current user is owner */
            if(clubApplicantsFragment.getClubProfileFragment().getClub().getOwner().getUser().equals(((ChatApp) context.getApplication()).getCurrentUser().getUsername())){
                // Reached only when the club owner's user equals the current user's username, so
                // other members see the applicant without approve or reject actions.
                holder.txtApprove.setVisibility(View.VISIBLE);
                holder.txtApprove.setTag(applicant);
                holder.txtApprove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ClubParticipant applicant = (ClubParticipant) v.getTag();
                        clubApplicantsFragment.getClubProfileFragment().showProgressOverlay("Approving Applicant...");
                        // The final argument is true here for approval and false in the reject
                        // path below.
                        Service.ClubInvitationService service = new Service.ClubInvitationService((ChatApp) context.getApplication(), applicant.getUser(), clubApplicantsFragment.getClubProfileFragment().getClub().getId(), true);
                        service.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                // On success the club is refreshed and RESULT_OK is set on the
                                // hosting activity so that its caller receives an OK result.
                                clubApplicantsFragment.getClubProfileFragment().refreshClub();
                                clubApplicantsFragment.getClubProfileFragment().getBaseActivity().setResult(BaseActivity.RESULT_OK);
                            }

                            @Override
                            public void onFail(String message) {
                                // Failure shows the service message and removes the progress
                                // overlay so the owner can retry.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                clubApplicantsFragment.getClubProfileFragment().hideProgressOverlay();
                            }

                            @Override
                            public void onPostExecute() {

                            }
                        });
                    }
                });

                holder.txtReject.setVisibility(View.VISIBLE);
                holder.txtReject.setTag(applicant);
                holder.txtReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ClubParticipant applicant = (ClubParticipant) v.getTag();


                        // Rejection asks for confirmation first; the service is only called from
                        // onPositive.
                        new ConfirmationMaterialDialogBuilder(context).title(String.format("%s Rject Applicant", context.getString(R.string.icon_warning)))
                                .content(String.format("Reject %s applicant?", applicant.getUser()))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        clubApplicantsFragment.getClubProfileFragment().showProgressOverlay("Rejecting Applicant...");

                                        Service.ClubInvitationService service = new Service.ClubInvitationService((ChatApp) context.getApplication(), applicant.getUser(), clubApplicantsFragment.getClubProfileFragment().getClub().getId(), false);
                                        service.execute(new CustomFutureCallBack() {
                                            @Override
                                            public void onSuccess(String result) {
                                                clubApplicantsFragment.getClubProfileFragment().refreshClub();
                                                clubApplicantsFragment.getClubProfileFragment().getBaseActivity().setResult(BaseActivity.RESULT_OK);
                                            }

                                            @Override
                                            public void onFail(String message) {
                                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                clubApplicantsFragment.getClubProfileFragment().hideProgressOverlay();
                                            }

                                            @Override
                                            public void onPostExecute() {

                                            }
                                        });
                                    }
                                }).build().show();
                    }
                });
            }


            // Without a photo, the image stays cleared from the reset above.
            if(applicant.getPhoto()!=null){
                String imageUrl= Service.MediaService.generateImageUrl(applicant.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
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
        // Zero sections while the data is empty, so the container renders nothing instead of an
        // empty section.
        return section.getData().size() == 0 ? 0 : 1;
    }

    @Override
    public Section getSection(int index) {
        return section;
    }

    @Override
    public Class[] getViewTypes() {
        // A single view type; getViewType returns the same class for every item, so all cells
        // share one recycling pool.
        return new Class[]{ LinearLayout.class };
    }

    @Override
    public boolean shouldDisplaySectionHeaders() {
        return false;
    }

    @Override
    public Class getViewType(FreeFlowItem proxy) {
        return LinearLayout.class;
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

    /**
     * Caches the cell's child views so findViewById runs only when a cell is first inflated.
     */
    private class ViewHolder {
        ImageView imgPic;
        TextView txtTitle;
        TextView txtSubtitle;
        TextView txtApprove;
        TextView txtReject;

    }
}
