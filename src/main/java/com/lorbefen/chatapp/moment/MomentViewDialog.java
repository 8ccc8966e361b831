/*
 * Shows one moment in a MaterialDialog whose custom layout holds a three-page ViewPager: details
 * at index 0, comments at 1 and likes at 2. The constructor builds the dialog, the pager and both
 * list adapters from that layout, so it must run before setMoment or show. populateMoment
 * dereferences the moment field, so a moment must be set before show is called. Like, unlike and
 * comment each send a Service request and then fetch the moment again through refreshMoment, which
 * repaints all three pages, jumps to the page that changed and asks the owning fragment for its
 * moments again. Delete and report instead dismiss the dialog and reload the fragment's moments.
 */
package com.lorbefen.chatapp.moment;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.nebhale.jsonpath.JsonPath;
import com.rengwuxian.materialedittext.MaterialEditText;

public class MomentViewDialog {
    private Moment moment;
    private MaterialDialog dialog;
    private ViewPager viewPager;
    private BaseMomentsFragment fragment;
    /**
     * True only while onPageSelected runs its populate switch, so a page-selection callback nested
     * inside that work is ignored.
     */
    private boolean navigating;
    /**
     * Created lazily by populateMoment on its first call and reused for every later moment shown
     * in this dialog.
     */
    private MomentViewHolder momentViewHolder;
    private ListView lstComments;
    private MomentCommentsAdapter commentAdapter;
    private ListView lstLikes;
    private MomentLikesAdapter likesAdapter;

    public Moment getMoment() {
        return moment;
    }

    /**
     * Fetches the current moment by id, parses the object at $.data.moment, repaints every page
     * through setMoment and then selects page. Callers pass 2 after a like, 1 after a comment and
     * 0 after an unlike, so the user lands on the page that changed. A failure only shows the
     * server message as a toast and leaves the dialog as it was.
     */
    private void refreshMoment(final int page) {
        Service.GetMomentService getMomentService = new Service.GetMomentService(getFragment().getBaseActivity(),
                getMoment().getMomentId());

        getMomentService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                Moment m = JsonPath.compile("$.data.moment").read(result, Moment.class);

                setMoment(m);
                viewPager.setCurrentItem(page);
                // After the dialog shows the new data, the fragment is asked for its moments
                // again, passing true and 0.
                getFragment().getMoments(true, 0);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onPostExecute() {}
        });
    }

    /**
     * On success the moment is refreshed onto the likes page (index 2). The analytics event is
     * sent as soon as the request is issued, outside the callback, so it is recorded whether the
     * like succeeds or fails.
     */
    private void likeMoment() {
        Service.LikeMomentService likeMomentService =
                new Service.LikeMomentService(getFragment().getBaseActivity(), getMoment().getMomentId());
        likeMomentService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                refreshMoment(2);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onPostExecute() {}
        });

        EasyTracker easyTracker = EasyTracker.getInstance(fragment.getBaseActivity());
        easyTracker.send(MapBuilder.createEvent("Moments", "Like", null, null).build());
    }

    /**
     * Mirrors likeMoment but returns to the details page (index 0) on success and records no
     * analytics event.
     */
    private void unlikeMoment() {
        Service.UnlikeMomentService unlikeMomentService =
                new Service.UnlikeMomentService(getFragment().getBaseActivity(), getMoment().getMomentId());
        unlikeMomentService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                refreshMoment(0);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onPostExecute() {}
        });
    }

    /**
     * Deletion runs only when the positive button of the confirmation dialog is pressed; any other
     * way of closing it does nothing.
     */
    private void confirmDeleteMoment() {
        new ConfirmationMaterialDialogBuilder(getFragment().getActivity())
                .title(getFragment().getString(R.string.delete_moment_title))
                .content(getFragment().getString(R.string.dialog_confirm_delete_moment))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        deleteMoment();
                    }
                })
                .build()
                .show();
    }

    /**
     * On success the dialog is dismissed, because the deleted moment can no longer be shown, and
     * the fragment reloads its moments. On failure the dialog stays open with the moment
     * unchanged.
     */
    private void deleteMoment() {
        Service.DeleteMomentService deleteMomentService =
                new Service.DeleteMomentService(getFragment().getBaseActivity(), getMoment().getMomentId());
        deleteMomentService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), "Moment deleted", Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
                getFragment().getMoments(true, 0);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onPostExecute() {}
        });
    }

    /**
     * Same confirmation flow as deletion, reached when the moment belongs to another user.
     */
    private void confirmReportMoment() {
        new ConfirmationMaterialDialogBuilder(getFragment().getActivity())
                .title(getFragment().getString(R.string.report_moment_title))
                .content(getFragment().getString(R.string.dialog_confirm_report_moment))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ReportMoment();
                    }
                })
                .build()
                .show();
    }

    /**
     * Reports the moment through the block request. Success dismisses the dialog and reloads the
     * fragment's moments as a deletion does, and the report analytics event is sent regardless of
     * the outcome.
     */
    private void ReportMoment() {
        Service.BlockMomentService blockMomentService =
                new Service.BlockMomentService(getFragment().getBaseActivity(), getMoment().getMomentId());
        blockMomentService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), "Moment reported as inappropriate", Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
                getFragment().getMoments(true, 0);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override public void onPostExecute() {}
        });

        EasyTracker easyTracker = EasyTracker.getInstance(fragment.getBaseActivity());
        easyTracker.send(MapBuilder.createEvent("Moments", "Report", null, null).build());
    }

    /**
     * The send button stays disabled for the life of the request, so a second tap cannot post the
     * same text twice. onPostExecute re-enables it after either success or failure.
     */
    private void sendComment(String comment) {
        momentViewHolder.btnSendComment.setEnabled(false);

        Service.CommentMomentService commentMomentService =
                new Service.CommentMomentService(getFragment().getBaseActivity(), getMoment(), comment);
        commentMomentService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                // Refreshes onto the comments page (index 1).
                refreshMoment(1);
                // The input is cleared only on success, so the text of a failed send stays in the
                // field for another try.
                momentViewHolder.txtComment.setText("");
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                momentViewHolder.btnSendComment.setEnabled(true);
            }
        });

        EasyTracker easyTracker = EasyTracker.getInstance(fragment.getBaseActivity());
        easyTracker.send(MapBuilder.createEvent("Moments", "Comment", null, null).build());
    }

    /**
     * Passes the moment's comment list to the adapter and shows the empty-state label when that
     * list is null or has no entries. It then scrolls to the last row. Nothing happens while no
     * moment is set.
     */
    public void populateComments() {
        if (moment != null) {
            commentAdapter.setCommentsList(moment.getComments());

            if (moment.getComments() != null && moment.getComments().size() > 0) {
                getDialog().getCustomView().findViewById(R.id.txtEmptyMomentComments).setVisibility(View.GONE);
            } else {
                getDialog().getCustomView().findViewById(R.id.txtEmptyMomentComments).setVisibility(View.VISIBLE);
            }

            commentAdapter.notifyDataSetChanged();
            lstComments.setSelection(commentAdapter.getCount() - 1);
        }
    }

    /**
     * Same steps as populateComments, applied to likes and without the scroll.
     */
    public void populateLikes() {
        if (moment != null) {
            likesAdapter.setLikesList(moment.getLikes());

            if (moment.getLikes() != null && moment.getLikes().size() > 0) {
                getDialog().getCustomView().findViewById(R.id.txtEmptyMomentLikes).setVisibility(View.GONE);
            } else {
                getDialog().getCustomView().findViewById(R.id.txtEmptyMomentLikes).setVisibility(View.VISIBLE);
            }

            likesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the details page from the moment field and creates the view holder on the first call.
     * The same views are reused for every moment, so optional rows are hidden first and shown
     * again only when there is data for them.
     */
    public void populateMoment() {
        if (momentViewHolder == null) {
            initViewHolder();
        }

        // Gender "m" picks the male icon; any other value, including null, picks the female icon.
        momentViewHolder.txtUsername.setText(String.format("%s %s",
                getFragment().getString("m".equals(moment.getGender()) ? R.string.icon_male : R.string.icon_female),
                moment.getUsername()));
        momentViewHolder.txtTimestamp.setText(String.format("%s %s",
                getFragment().getString(R.string.icon_clock),
                Utils.formatDate(moment.getDateCreated())));

        // Distance is shown only when it is strictly positive, so 0 hides the row. For example,
        // 2.5 is shown as the marker icon followed by "2.5".
        momentViewHolder.txtDistance.setVisibility(View.GONE);
        if (moment.getDistance() > 0) {
            momentViewHolder.txtDistance.setText(String.format("%s %s",
                    getFragment().getString(R.string.icon_geo_marker),
                    Double.toString(moment.getDistance())));
            momentViewHolder.txtDistance.setVisibility(View.VISIBLE);
        }

        // Location is shown only when it is neither null nor an empty string.
        momentViewHolder.txtLocation.setVisibility(View.GONE);
        if (moment.getLocation() != null && !moment.getLocation().isEmpty()) {
            momentViewHolder.txtLocation.setText(String.format("%s %s",
                    getFragment().getString(R.string.icon_location),
                    moment.getLocation()));
            momentViewHolder.txtLocation.setVisibility(View.VISIBLE);
        }

        momentViewHolder.txtDescription.setText(moment.getName());

        // The tag is cleared first so that a moment without images does not keep the previous
        // moment's key. When images exist, only the first is loaded at the large size, and its key
        // is stored in the tag.
        momentViewHolder.imgMoment.setTag(R.string.tag_image, null);
        if (moment.getImages() != null && moment.getImages().size() > 0) {
            String imageUrl = Service.MediaService.generateImageUrl(moment.getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_LARGE);
            Ion.with(momentViewHolder.imgMoment).load(imageUrl);
            momentViewHolder.imgMoment.setTag(R.string.tag_image, moment.getImages().get(0));
        }

        // The drawable is cleared before loading, so a moment without a photo shows no avatar
        // instead of the previous one. The username tag travels with the view that is passed to
        // fragment.onClick.
        momentViewHolder.imgAvatar.setImageDrawable(null);
        momentViewHolder.imgAvatar.setTag(R.string.tag_username, moment.getUsername());
        if (moment.getPhoto() != null) {
            Ion.with(momentViewHolder.imgAvatar).load(Service.MediaService.generateImageUrl(moment.getPhoto(),
                    Service.MediaService.IMAGE_SIZE_PROFILE));
        }

        // A null list counts as zero. For example, three likes are shown as "3" followed by the
        // heart icon, and comments use the same format.
        int likesCount = getMoment().getLikes() == null ? 0 : getMoment().getLikes().size();
        momentViewHolder.txtLikesCount.setText(String.format("%s %s",
                likesCount,
                getFragment().getString(R.string.icon_heart)));

        int commentsCount = getMoment().getComments() == null ? 0 : getMoment().getComments().size();
        momentViewHolder.txtCommentsCount.setText(String.format("%s %s",
                commentsCount,
                getFragment().getString(R.string.icon_comment)));

        // The label shows whether the current user already likes this moment, and the like
        // button's click listener reads it back to choose between liking and unliking.
        boolean like = Utils.hasLike(moment, ChatApp.getApp().getCurrentUser());
        momentViewHolder.btnLike.setText(getFragment().getString(like ? R.string.btn_unlike : R.string.btn_like));
        // The same button deletes the user's own moment and reports anyone else's, so both its
        // label and its click action depend on isMyMoment.
        momentViewHolder.btnDeleteMoment.setText(getFragment().getString(isMyMoment() ? R.string.dialog_delete : R.string.dialog_inappropriate));
    }

    /**
     * Ownership is decided only by comparing the moment's username with the current user's
     * username.
     */
    public boolean isMyMoment() {
        return moment.getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername());
    }

    /**
     * Replaces the moment and repaints all three pages at once, so the dialog's views must already
     * exist.
     */
    public void setMoment(final Moment moment) {
        this.moment = moment;
        populateMoment();
        populateComments();
        populateLikes();
    }

    /**
     * Views of the details page plus the comment input, each looked up once from the dialog's
     * custom view.
     */
    private class MomentViewHolder {
        ImageView imgAvatar;
        ImageView imgMoment;
        TextView txtUsername;
        TextView txtTimestamp;
        TextView txtLocation;
        TextView txtDistance;
        TextView txtDescription;
        TextView txtLikesCount;
        TextView txtCommentsCount;
        TextView btnLike;
        TextView btnComment;
        TextView btnDeleteMoment;

        // comments tab
        Button btnSendComment;
        MaterialEditText txtComment;
    }

    /**
     * Looks up every view once and wires the click handlers. All lookups go through getCustomView,
     * so the dialog built in the constructor must already exist.
     */
    private void initViewHolder() {
        momentViewHolder = new MomentViewHolder();

        momentViewHolder.imgAvatar = (ImageView) getDialog().getCustomView().findViewById(R.id.imgAvatar);
        momentViewHolder.imgMoment = (ImageView) getDialog().getCustomView().findViewById(R.id.imgMoment);
        momentViewHolder.txtUsername = (TextView) getDialog().getCustomView().findViewById(R.id.txtUsername);
        momentViewHolder.txtTimestamp = (TextView) getDialog().getCustomView().findViewById(R.id.txtTimestamp);
        momentViewHolder.txtDistance = (TextView) getDialog().getCustomView().findViewById(R.id.txtDistance);
        momentViewHolder.txtLocation = (TextView) getDialog().getCustomView().findViewById(R.id.txtLocation);
        momentViewHolder.txtDescription = (TextView) getDialog().getCustomView().findViewById(R.id.txtDescription);
        momentViewHolder.txtLikesCount = (TextView) getDialog().getCustomView().findViewById(R.id.txtLikesCount);
        momentViewHolder.txtCommentsCount = (TextView) getDialog().getCustomView().findViewById(R.id.txtCommentsCount);
        momentViewHolder.btnComment = (TextView) getDialog().getCustomView().findViewById(R.id.btnComment);
        momentViewHolder.btnLike = (TextView) getDialog().getCustomView().findViewById(R.id.btnLike);
        momentViewHolder.btnDeleteMoment = (TextView) getDialog().getCustomView().findViewById(R.id.btnDeleteMoment);

        momentViewHolder.btnSendComment = (Button) getDialog().getCustomView().findViewById(R.id.btnSendComment);
        momentViewHolder.txtComment = (MaterialEditText) getDialog().getCustomView().findViewById(R.id.txtComment);

        // Avatar and image taps are forwarded to the fragment with the tagged view that was filled
        // in populateMoment.
        momentViewHolder.imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClick(v);
            }
        });

        momentViewHolder.imgMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClick(v);
            }
        });

        momentViewHolder.btnSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed before the empty check, so input such as "   " sends
                // nothing.
                String comment = momentViewHolder.txtComment.getText().toString().trim();
                if (comment != null && !comment.isEmpty()) {
                    sendComment(comment);
                }
            }
        });

        // Each view's existing paint flags are kept and the underline flag is added, so these
        // three text views draw underlined text.
        momentViewHolder.btnLike.setPaintFlags(momentViewHolder.btnLike.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        momentViewHolder.btnComment.setPaintFlags(momentViewHolder.btnComment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        momentViewHolder.btnDeleteMoment.setPaintFlags(momentViewHolder.btnDeleteMoment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        momentViewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like is sent only when the label equals "like" exactly; any other label sends
                // an unlike.
                if (momentViewHolder.btnLike.getText().equals("like")) {
                    likeMoment();
                } else {
                    unlikeMoment();
                }
            }
        });

        momentViewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches to the comments page, with animation; comments are posted from
                // btnSendComment.
                viewPager.setCurrentItem(1, true);
            }
        });

        momentViewHolder.btnDeleteMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyMoment()) {
                    confirmDeleteMoment();
                } else {
                    confirmReportMoment();
                }
            }
        });
    }

    public MaterialDialog getDialog() {
        return this.dialog;
    }

    public void setDialog(final MaterialDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Cancels all pending requests on the default Ion instance, including image loads started for
     * earlier views. It then shows the dialog, repaints the details and moves to page 0 without
     * animation.
     */
    public void show() {
        Ion.getDefault(getFragment().getActivity().getApplicationContext()).cancelAll();
        getDialog().show();
        populateMoment();
        viewPager.setCurrentItem(0, false);
    }

    /**
     * Builds the dialog with a gray "close" negative button and connects the pager and both lists
     * to views inside its custom layout. The moment itself arrives later through setMoment or
     * refreshMoment.
     */
    public MomentViewDialog(BaseMomentsFragment fragment) {

        setFragment(fragment);

        dialog = new MaterialDialog.Builder(fragment.getActivity())
                .customView(R.layout.dialog_moment, false)
                .negativeText("close")
                .negativeColor(Color.parseColor("#AAAAAA"))
                .build();

        viewPager = (ViewPager) getDialog().getCustomView().findViewById(R.id.momentDetailsViewPager);
        final MomentDialogPagerAdapter pagerAdapter = new MomentDialogPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        lstComments = (ListView)getDialog().getCustomView().findViewById(R.id.lstMomentComments);
        commentAdapter = new MomentCommentsAdapter(fragment);
        lstComments.setAdapter(commentAdapter);

        lstLikes = (ListView)getDialog().getCustomView().findViewById(R.id.lstMomentLikes);
        likesAdapter = new MomentLikesAdapter(fragment);
        lstLikes.setAdapter(likesAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Repaints only the page that was selected. A position outside 0 to 2 falls through
            // the switch and does nothing.
            @Override
            public void onPageSelected(int position) {
                if (!navigating) {
                    navigating = true;

                    switch (position) {
                        case 0:
                            populateMoment();
                            break;
                        case 1:
                            populateComments();
                            break;
                        case 2:
                            populateLikes();
                            break;
                    }

                    navigating = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public BaseMomentsFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseMomentsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Serves the three pages that already exist in the dialog layout instead of inflating new
     * ones. instantiateItem returns the existing view for a position, and destroyItem leaves it in
     * place, so pages are never removed.
     */
    private class MomentDialogPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.pageMomentDetails;
                    break;
                case 1:
                    resId = R.id.pageMomentComments;
                    break;
                case 2:
                    resId = R.id.pageMomentLikes;
                    break;
            }
            return getDialog().getCustomView().findViewById(resId);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Matches by identity because each page object is the view itself.
            return view == ((View) o);
        }
    }

}
