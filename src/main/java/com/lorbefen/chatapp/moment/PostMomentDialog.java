/*
 * Shows a dialog for posting a photo with a description as a moment. Posting runs as a chain:
 * upload the resized image, post the moment with the returned file name and the last known
 * location, then reload the owning fragment's moments. The fragment passed in must be a
 * BaseMomentsFragment, because the constructor casts it. Since autoDismiss is off, the dialog
 * closes only through explicit dismiss calls, and each failing step shows it again so the user can
 * retry with the same temp file. The resized temp file is created in the constructor and deleted
 * on cancel or after a successful post.
 */
package com.lorbefen.chatapp.moment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PostMomentDialog {
    private BaseMomentsFragment fragment;
    private MaterialDialog dialog;
    private MaterialEditText txtMomentDescription;
    private ImageFileWrapper image;
    private ImageView imgMomentPhoto;

    public PostMomentDialog(BaseFragment fragment, ImageFileWrapper image) {
        setFragment((BaseMomentsFragment) fragment);

        dialog = new MaterialDialog.Builder(fragment.getActivity())
                .customView(R.layout.view_post_moment, false)
                .titleColorRes(R.color.chatapp_dark_text)
                .positiveText("post")
                .positiveColorRes(android.R.color.holo_blue_light)
                .negativeText("cancel")
                .negativeColor(0xFFAAAAAA)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        postMoment();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        getImage().deleteResizedTemp();
                        getDialog().dismiss();
                    }
                })
                .build();

        // The button callbacks read the image through getImage when clicked, so it only has to be
        // set before the dialog is shown, not before the builder runs.
        setImage(image);

        txtMomentDescription = (MaterialEditText) dialog.getCustomView().findViewById(R.id.txtMomentDescription);
        imgMomentPhoto = (ImageView) dialog.getCustomView().findViewById(R.id.imgMomentPhoto);

        // The resized, rotation-fixed temp file must exist before decoding, because the preview
        // and the upload both read that file rather than the original.
        getImage().createResizedTempWithRotationFix();
        Bitmap bm = BitmapFactory.decodeFile(getImage().getResizedTempFile().getAbsolutePath());
        imgMomentPhoto.setImageBitmap(bm);
    }

    /**
     * The dialog is dismissed before the upload starts and the overlay covers the fragment for the
     * whole chain. The analytics event is sent on each post tap regardless of outcome.
     */
    private void postMoment() {
        getFragment().showProgressOverlay("Posting Moment...");
        dismiss();
        uploadFile();

        EasyTracker tracker = EasyTracker.getInstance(fragment.getBaseActivity());
        tracker.send(MapBuilder.createEvent("Moments", "Post", null, null).build());
    }

    /**
     * Second step of the chain, called with the upload result as the file name. The description is
     * trimmed before it is sent.
     */
    private void addMoment(String filename) {
        LatLng latLng = LocationUtils.getLastKnownLatLng();

        // A missing location, or exactly 0,0, ends the post, leaving the uploaded file without a
        // moment; the dialog is shown again for a retry.
        if (latLng == null || (latLng.latitude == 0.0 && latLng.longitude == 0.0)) {
            Toast.makeText(getFragment().getActivity().getApplicationContext(), "Current location isn't captured yet.\nPlease try again a little later", Toast.LENGTH_SHORT).show();
            show();
            getFragment().hideProgressOverlay();
            return;
        }

        Service.PostMomentService postMomentService = new Service.PostMomentService(
                getFragment().getBaseActivity(),
                txtMomentDescription.getText().toString().trim(),
                filename,
                latLng.latitude,
                latLng.longitude
        );

        postMomentService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // On success the dialog stays dismissed, the temp file is removed and the fragment
                // reloads its moments from the start.
                Toast.makeText(getFragment().getActivity().getApplicationContext(), "Moment successfully added", Toast.LENGTH_SHORT).show();
                getImage().deleteResizedTemp();
                getFragment().getMoments(true, 0);
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getFragment().getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                show();
            }

            @Override
            public void onPostExecute() {
                getFragment().hideProgressOverlay();
            }
        });
    }

    /**
     * Uploads the resized file and passes the returned file name to addMoment. The temp file is
     * kept for a retry until the moment is posted or the dialog cancelled.
     */
    private void uploadFile() {
        Service.UploadFileService uploadFileService = new Service.UploadFileService(
                getFragment().getBaseActivity(),
                image.getResizedTempFile()
        );

        uploadFileService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                addMoment(result);
            }

            @Override
            public void onFail(String message) {
                // Upload failure hides the overlay here because this callback's onPostExecute is
                // empty. On success the overlay stays up into addMoment, which hides it in every
                // branch.
                Toast.makeText(getFragment().getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                show();
                getFragment().hideProgressOverlay();
            }

            @Override
            public void onPostExecute() {
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public BaseMomentsFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseMomentsFragment fragment) {
        this.fragment = fragment;
    }

    public MaterialDialog getDialog() {
        return dialog;
    }

    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public ImageFileWrapper getImage() {
        return image;
    }

    public void setImage(ImageFileWrapper image) {
        this.image = image;
    }
}
