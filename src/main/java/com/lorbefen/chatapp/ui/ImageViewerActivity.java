/*
 * A full-screen viewer that loads one image from the "imageUrl" intent extra at the large media
 * size and makes it zoomable once loaded. The action bar has a back button and a share button; the
 * share button opens a dialog to save the image to the public Pictures folder or to share it.
 * Saving downloads the image again to a time-stamped file and registers it with the gallery, and
 * sharing runs that same save before building a send intent.
 */
package com.lorbefen.chatapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends BaseActivity {

    private ImageView imgImg;
    private String imgUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        setTitle("");
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(getString(R.string.icon_share));

        imgImg = (ImageView)findViewById(R.id.imgImg);
        // Without the extra nothing is loaded, imgUrl stays null and no progress overlay is shown.
        if (getIntent().hasExtra("imageUrl")) {
            imgUrl = getIntent().getStringExtra("imageUrl");
            // The incoming value is rewritten through the media service for the large size, and
            // that rewritten URL is also what save and share download.
            imgUrl = Service.MediaService.generateImageUrl(imgUrl, Service
                    .MediaService.IMAGE_SIZE_MOMENT_LARGE);

            showProgressOverlay("Loading...");
            Ion.with(imgImg)
                    .load(imgUrl)
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            // The overlay is hidden on both success and failure before the outcome
                            // is checked.
                            hideProgressOverlay();
                            if (e != null) {
                                Toast.makeText(getApplicationContext(), "Image loading failed!", Toast.LENGTH_SHORT).show();
                            } else {
                                // PhotoViewAttacher is attached only after a successful load, so
                                // zoom and pan work on the final drawable.
                                PhotoViewAttacher attacher = new PhotoViewAttacher(result);
                                attacher.update();
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the back and share buttons are handled; other view ids fall through unchanged.
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;

            case R.id.actionBtnRight2:
                openImageOptions();
                break;

            default:
                break;
        }
    }

    private void openImageOptions() {
        new BaseMaterialDialogBuilder(this).title("Select Action")
                .items(R.array.image_action_options)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view,
                                                       int i, CharSequence charSequence) {
                                // Item 0 saves and item 1 shares, following the order of
                                // R.array.image_action_options; other indices do nothing.
                                if (i == 0) {
                                    saveImage(new FutureCallback<File>() {
                                        @Override
                                        public void onCompleted(Exception e, File result) {
                                            Toast.makeText(getApplicationContext(), e == null ? "Image saved" : "Image loading failed!",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } else if (i == 1) {
                                    shareImage();
                                }

                                return true;
                            }
                        }
                )
                .build().show();
    }

    /**
     * Shares a freshly saved copy rather than the loaded view, so every share also leaves a file
     * in Pictures.
     */
    private void shareImage() {
        saveImage(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // Any exception while building the share intent, including from a failed download,
                // is caught and its message shown as a toast.
                try {
                    ImageFileWrapper imgWrapper = new ImageFileWrapper(getApplicationContext(),
                            result.getAbsolutePath());
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imgWrapper.getImageUri());
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent, "Share moment using..."));
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
    }

    private void saveImage(final FutureCallback<File> callback) {
        // The file name is built from the current time in yyyyMMdd_HHmmss form, so two saves
        // within the same second use the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "ChatAppImage_" + timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        final String filepath = String.format("%s/%s", storageDir.getAbsolutePath(), imageFileName);

        // The download runs asynchronously; the callback fires only after the file has been
        // written, and the gallery registers the file only then, if the download succeeded.
        Ion.with(getApplicationContext())
                .load(imgUrl)
                .write(new File(filepath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e == null) {
                            try {
                                ImageFileWrapper imgWrapper = new ImageFileWrapper(getApplicationContext(), filepath);
                                imgWrapper.saveToGallery();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Called on both success and failure, with the download's own exception,
                        // so callers decide what message to show.
                        callback.onCompleted(e, result);
                    }
                });
    }
}
