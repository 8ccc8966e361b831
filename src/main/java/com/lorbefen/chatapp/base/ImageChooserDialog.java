/*
 * Drives picking an image for an activity: the user takes a photo or chooses one from the gallery,
 * optionally followed by a square crop, and the result reaches an OnImageSelected listener as an
 * ImageFileWrapper. Each step starts another activity for a result, so the host must pass its
 * onActivityResult calls to this object, which uses the request code to pick the next step. The
 * image field carries the file between steps: the capture target, then the chosen file, then the
 * crop output.
 */
package com.lorbefen.chatapp.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;

import java.io.IOException;

@SuppressWarnings("unused")
public class ImageChooserDialog {
    /**
     * Distinct request codes that onActivityResult uses to tell the three flows apart; the host
     * must not reuse them for its own requests.
     */
    public static final int REQUEST_TAKE_PHOTO = 200;
    public static final int REQUEST_CHOOSE_EXISTING = 201;
    public static final int REQUEST_IMAGE_CROP = 202;

    private Activity activity;
    private boolean crop;
    private ImageFileWrapper image;
    private OnImageSelected onImageSelected;

    public ImageChooserDialog(Activity activity, boolean crop){
        this.activity = activity;
        setCrop(crop);
    }

    /**
     * Any resultCode other than RESULT_OK, such as a cancel, is ignored and the listener is not
     * called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // By now image points at the crop output file made by openCropIntent, so that file
                // is the one added to the gallery and passed on.
                Utils.addImageToGallery(activity, getImage());
                if (getOnImageSelected() != null) {
                    getOnImageSelected().OnImageSelected(getImage());
                }
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The camera wrote into the file made by openImageCapture; it goes into the
                    // gallery before it is either cropped or handed to the listener.
                    Utils.addImageToGallery(activity, getImage());

                    if (isCrop()) {
                        openCropIntent(getImage());
                    } else {
                        if (getOnImageSelected() != null) {
                            getOnImageSelected().OnImageSelected(getImage());
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CHOOSE_EXISTING) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The returned content URI is resolved to a file path and wrapped, replacing
                    // image; data must be non-null here. An IOException from the wrapper or the
                    // crop setup is printed, and the flow ends without calling the listener.
                    setImage(new ImageFileWrapper(activity, Utils.getPathFromUri(activity, data.getData())));
                    if (isCrop()) {
                        openCropIntent(getImage());
                    } else {
                        if (getOnImageSelected() != null) {
                            getOnImageSelected().OnImageSelected(getImage());
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public ImageFileWrapper getImage() {
        return this.image;
    }

    public void setImage(ImageFileWrapper image) {
        this.image = image;
    }

    /**
     * Without a camera the gallery opens directly. Otherwise a single-choice list with nothing
     * preselected (-1) shows image_chooser_options, where index 0 leads to capture and 1 to the
     * gallery.
     */
    public void openImageChooser() {
        if (Utils.systemHasFeature(activity, PackageManager.FEATURE_CAMERA)) {
            new BaseMaterialDialogBuilder(activity)
                    .items(R.array.image_chooser_options)
                    .itemsCallbackSingleChoice(-1,
                            new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    switch (which) {
                                        case 0:
                                            openImageCapture();
                                            break;
                                        case 1:
                                            openImageGallery();
                                            break;
                                    }
                                    return true;
                                }
                            }
                    ).build().show();
        } else {
            openImageGallery();
        }
    }

    /**
     * The chooser lets the user pick which app supplies an image; its result comes back under
     * REQUEST_CHOOSE_EXISTING.
     */
    public void openImageGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CHOOSE_EXISTING);
    }

    public void openImageCapture() {
        try {
            // The output file is created first so the camera can write to its URI; if no file was
            // made or no app handles the capture intent, nothing starts and no result arrives.
            image = new ImageFileWrapper(activity, 'o');

            if (image.getImageFile() != null) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, image.getImageUri());
                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * image is replaced with a new output file before the launch, so the REQUEST_IMAGE_CROP branch
     * later sees the cropped file rather than the source. The extras ask for a 600 by 600 output
     * at a 1:1 aspect ratio, written to that file's URI.
     */
    public void openCropIntent(ImageFileWrapper imageWrapper) throws IOException {
        ImageFileWrapper croppedImage = new ImageFileWrapper(activity, 'c');
        image = croppedImage;
        Intent intent = new Intent("com.android.camera.action.CROP");
        //image path and name
        intent.setDataAndType(imageWrapper.getImageUri(), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("output", croppedImage.getImageUri());
        activity.startActivityForResult(intent, REQUEST_IMAGE_CROP);
    }

    public OnImageSelected getOnImageSelected() {
        return onImageSelected;
    }

    public void setOnImageSelected(OnImageSelected onImageSelected) {
        this.onImageSelected = onImageSelected;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public interface OnImageSelected{
        void OnImageSelected(ImageFileWrapper image);
    }
}
