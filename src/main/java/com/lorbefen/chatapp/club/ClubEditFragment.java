/*
 * Builds the screen for creating, editing or deleting a club, with name and description fields,
 * cover and avatar images, and a map where a tap places the club's location marker. Tapping an
 * image opens a chooser. The chosen file is resized and uploaded, and the returned value is kept
 * in strCoverUrl or strAvatarUrl. The add and update services take those values, the text fields
 * and the marker position. setClub must be called before onMapReady and getClubInfo run, because
 * both read the club, and getClubInfo also needs the views found in onViewCreated. A successful
 * add, update or delete sets RESULT_OK on the host activity and finishes it; a failed one shows a
 * toast and finishes it too.
 */
package com.lorbefen.chatapp.club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.MapZoomLevelResolution;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.ImageViewerActivity;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The fragment registers itself as the map-ready callback, so the map is configured in onMapReady
 * only after getMapAsync delivers it.
 */
public class ClubEditFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Static, so it is shared by every instance of this fragment; it is reassigned each time a
     * view is created and handed to the map fragment.
     */
    public static ScrollView scrollView;
    private Club club;
    /**
     * Holds the upload result or the club's stored background value, not a full URL; an empty
     * string means no cover, and it is sent as-is to the add and update services.
     */
    private String strCoverUrl = "";
    /**
     * Same role as strCoverUrl, for the club photo; empty means no avatar has been chosen or
     * loaded.
     */
    private String strAvatarUrl = "";
    private ImageView imgCover;
    private ImageView imgAvatar;
    private MaterialEditText txtClubName;
    private MaterialEditText txtClubDescription;
    /**
     * Created only when LocationUtils.getBruteLocation returns a position; the camera listener
     * resizes it while it is non-null.
     */
    private Circle circleLocation;

    private Button btnAdd;
    private Button btnUpdate;
    private Button btnDelete;

    private LocationManager locationManager;
    private GoogleMap map;
    /**
     * Stays null until the user taps the map or the club already has coordinates; add and update
     * refuse to send anything while it is null.
     */
    private Marker clubLocationMarker;
    private MyMapFragment fragmentMap;

    /**
     * Keeps the most recently opened chooser so that onActivityResult can forward the picker
     * result to it.
     */
    private ImageChooserDialog imageChooserDialog;
    private ImageChooserDialog.OnImageSelected onCoverPhotoSelected;
    private ImageChooserDialog.OnImageSelected onAvatarPhotoSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_club_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view inflated in onCreateView, so these lookups are valid from
        // this point on.
        scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        imgCover = (ImageView) getView().findViewById(R.id.imgCover);
        imgAvatar = (ImageView) getView().findViewById(R.id.imgAvatar);

        txtClubName = (MaterialEditText) getView().findViewById(R.id.txtClubName);
        txtClubDescription = (MaterialEditText) getView().findViewById(R.id.txtClubDescription);

        /// ------ MAP FRAGMENT ----------
        fragmentMap = (MyMapFragment) getActivity().getFragmentManager().findFragmentById(R.id.fragmentMap);
        fragmentMap.setScrollView(scrollView);
        fragmentMap.getMapAsync(this);
        /// ------------------------------

        btnAdd = (Button) getView().findViewById(R.id.btnAdd);
        btnUpdate = (Button) getView().findViewById(R.id.btnUpdate);
        btnDelete = (Button) getView().findViewById(R.id.btnDelete);

        imgCover.setOnClickListener(new ImageCoverClickListner());
        imgAvatar.setOnClickListener(new ImageAvatarClickListner());

        // Shows an overlay, builds a resized and rotation-corrected temp copy, and uploads that
        // copy. On success the returned value is stored and displayed; the temp file is removed in
        // onPostExecute, not in onSuccess or onFail.
        onCoverPhotoSelected = new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                showProgressOverlay("Submitting...");
                imageWrapper.createResizedTempWithRotationFix();

                Service.UploadFileService uploadService = new Service.UploadFileService(getBaseActivity(), imageWrapper.getResizedTempFile());
                uploadService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        hideProgressOverlay();
                        strCoverUrl = result;
                        // generateImageUrl turns the stored value into a displayable URL at the
                        // large moment size; the raw value, not this URL, is what gets submitted.
                        Ion.with(imgCover).load(Service.MediaService.generateImageUrl(strCoverUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
                    }

                    @Override
                    public void onFail(String message) {
                        hideProgressOverlay();
                        Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                        imageWrapper.deleteResizedTemp();
                    }
                });
            }
        };

        // Identical flow to the cover callback, but it writes strAvatarUrl and loads the image at
        // the profile size.
        onAvatarPhotoSelected = new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                showProgressOverlay("Submitting...");
                imageWrapper.createResizedTempWithRotationFix();

                Service.UploadFileService uploadService = new Service.UploadFileService(getBaseActivity(), imageWrapper.getResizedTempFile());
                uploadService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        hideProgressOverlay();
                        strAvatarUrl = result;
                        Ion.with(imgAvatar).load(Service.MediaService.generateImageUrl(strAvatarUrl, Service.MediaService.IMAGE_SIZE_PROFILE));
                    }

                    @Override
                    public void onFail(String message) {
                        hideProgressOverlay();
                        Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                        imageWrapper.deleteResizedTemp();
                    }
                });
            }
        };

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The delete case calls deleteClub and then reaches
        // default, which only breaks.
        switch (v.getId()) {
            case R.id.btnAdd:
                addClub();
                break;

            // Tapping the layout background hides the keyboard for both text fields.
            case R.id.linearLayout:
                getBaseActivity().hideKeyboard(txtClubName.getWindowToken());
                getBaseActivity().hideKeyboard(txtClubDescription.getWindowToken());
                break;

            case R.id.btnUpdate:
                updateClub();
                break;

            case R.id.btnDelete:
                deleteClub();

            default:
                break;
        }
    }


    private void addClub() {
        boolean ok = true;
        // Only the emptiness check uses the trimmed text; the request below reads the field text
        // again as typed.
        String clubName = txtClubName.getText().toString().trim();
        if (clubName.isEmpty()) {
            txtClubName.setError("Name cannot be empty.");
            txtClubName.requestFocus();
            YoYo.with(Techniques.Shake).duration(1000).playOn(txtClubName);
            ok = false;
        }

        String clubDescription = txtClubDescription.getText().toString().trim();
        if (clubDescription.isEmpty()) {
            txtClubDescription.setError("Description cannot be empty.");
            // If both fields are empty, the description takes focus because its check runs last,
            // while both fields show their errors and shake.
            txtClubDescription.requestFocus();
            YoYo.with(Techniques.Shake).duration(1000).playOn(txtClubDescription);
            ok = false;
        }

        if (clubLocationMarker == null) {
            Toast.makeText(getActivity().getApplicationContext(), "Tap the map to set the club location.", Toast.LENGTH_SHORT).show();
            ok = false;
        }

        // Both fields and the location are checked before this point so that every missing value
        // is flagged in one pass, not only the first one. The request is only sent when all passed.
        if (ok) {            showProgressOverlay("Adding Club...");

        // The avatar and cover values are sent even when they are empty strings, which is the case
        // when no image was uploaded.
        Service.AddClubService addClubService = new Service.AddClubService(getBaseActivity(),
                txtClubName.getText().toString(),
                txtClubDescription.getText().toString(),
                strAvatarUrl,
                strCoverUrl,
                clubLocationMarker.getPosition().latitude,
                clubLocationMarker.getPosition().longitude
                );

        addClubService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The analytics event is sent only after the server confirms the add.
                EasyTracker easyTracker = EasyTracker.getInstance(getBaseActivity());
                easyTracker.send(MapBuilder.createEvent("Clubs", "AddClub", null, null).build());

                getBaseActivity().setResult(Activity.RESULT_OK);
                getBaseActivity().finish();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                // A failure also closes the screen, but without calling setResult, so the caller
                // receives the activity's default result, which is RESULT_CANCELED unless it was
                // set earlier.
                getBaseActivity().finish();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }
    }

    /**
     * Update checks only the marker; the name and description are sent without the emptiness
     * checks used by addClub.
     */
    private void updateClub() {
        if (clubLocationMarker == null) {
            Toast.makeText(getActivity().getApplicationContext(), "Tap the map to set the club location.", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressOverlay("Updating Club...");

        // The club id comes from the object passed to setClub, so setClub must have been called
        // with the club being edited.
        Service.UpdateClubService updateClubService = new Service.UpdateClubService(getBaseActivity(),
                getClub().getId(),
                txtClubName.getText().toString(),
                txtClubDescription.getText().toString(),
                strAvatarUrl,
                strCoverUrl,
                clubLocationMarker.getPosition().latitude,
                clubLocationMarker.getPosition().longitude
        );

        updateClubService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                getBaseActivity().setResult(Activity.RESULT_OK);
                getBaseActivity().finish();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                getBaseActivity().finish();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    /**
     * Nothing is sent until the user confirms in the dialog. The title prefixes the warning icon
     * string resource, and the content names the current club.
     */
    private void deleteClub() {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(String.format("%s Delete Club", getString(R.string.icon_warning)))
                .content(String.format("Delete %s club?", club.getName() ) )
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showProgressOverlay("Deleting Club...");

                        // Follows the same callback pattern as update: RESULT_OK and finish on
                        // success, a toast and finish on failure, and the overlay hidden in
                        // onPostExecute.
                        Service.DeleteClubService deleteClubService = new Service.DeleteClubService(getBaseActivity(), getClub().getId());
                        deleteClubService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                getBaseActivity().setResult(Activity.RESULT_OK);
                                getBaseActivity().finish();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                                getBaseActivity().finish();
                            }

                            @Override
                            public void onPostExecute() {
                                hideProgressOverlay();
                            }
                        });
                    }
                })
                .build()
                .show();
    }

    public Club getClub() {
        return club;
    }

    public void setClub(Club club) {
        this.club = club;
    }

    /**
     * A null club or an id of 0 is treated as a new club: only Add is shown. Any other id shows
     * Update and Delete instead.
     */
    public void getClubInfo() {
        if (getClub() == null || getClub().getId() == 0) {
            btnAdd.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }
        else {
            btnAdd.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }


        // Only a non-empty stored value replaces strCoverUrl, so an empty background leaves the
        // current value and image untouched.
        if (getClub().getBackground() != null && ! getClub().getBackground().isEmpty()) {
            strCoverUrl = getClub().getBackground();
            Ion.with(imgCover).load(Service.MediaService.generateImageUrl(strCoverUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
        }

        // Same rule for the photo: an empty or null value keeps whatever strAvatarUrl already
        // holds.
        if (getClub().getPhoto() != null && ! getClub().getPhoto().isEmpty()) {
            strAvatarUrl = getClub().getPhoto();
            Ion.with(imgAvatar).load(Service.MediaService.generateImageUrl(strAvatarUrl, Service.MediaService.IMAGE_SIZE_PROFILE));
        }

        // The name and description fields are overwritten with the club's values each time this
        // runs.
        txtClubName.setText(getClub().getName());
        txtClubDescription.setText(getClub().getDescription());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are forwarded only after a chooser has been opened on this fragment;
        // before that they are ignored.
        if (imageChooserDialog != null) {
            imageChooserDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With a cover already present, a list dialog offers option 0 to pick a new image and option 1
     * to open the current one in ImageViewerActivity; any other index does nothing. Without a
     * cover, it goes straight to the chooser.
     */
    private class ImageCoverClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getBaseActivity().hideKeyboard(txtClubName.getWindowToken());
            getBaseActivity().hideKeyboard(txtClubDescription.getWindowToken());

            if (strCoverUrl != null && !strCoverUrl.isEmpty()) {
                // Create the default material dialog layout
                MaterialDialog coverDialog = new MaterialDialog.Builder(getActivity())
                        .items(R.array.club_cover_photo_options)
                        .itemColorRes(R.color.chatapp_dark_text)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                                if (i == 0) {
                                    // The cover chooser is built with false and the avatar chooser
                                    // with true; the selected file goes to onCoverPhotoSelected.
                                    imageChooserDialog = new ImageChooserDialog(getBaseActivity(), false);
                                    imageChooserDialog.setOnImageSelected(onCoverPhotoSelected);
                                    imageChooserDialog.openImageChooser();
                                } else if (i == 1) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                                    // The viewer receives the stored cover value under the
                                    // "imageUrl" extra, not a URL built by generateImageUrl.
                                    intent.putExtra("imageUrl", strCoverUrl);

                                    getBaseActivity().startActivity(intent);
                                }
                                return true;
                            }
                        })
                        .build();
                coverDialog.show();
            } else {
                imageChooserDialog = new ImageChooserDialog(getBaseActivity(), false);
                imageChooserDialog.setOnImageSelected(onCoverPhotoSelected);
                imageChooserDialog.openImageChooser();
            }
        }
    }

    /**
     * Mirrors the cover listener for the avatar, using the profile options array, a chooser built
     * with true, and onAvatarPhotoSelected.
     */
    private class ImageAvatarClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getBaseActivity().hideKeyboard(txtClubName.getWindowToken());
            getBaseActivity().hideKeyboard(txtClubDescription.getWindowToken());

            if (strAvatarUrl != null && !strAvatarUrl.isEmpty()) {
                // Create the default material dialog layout
                MaterialDialog avatarDialog = new MaterialDialog.Builder(getActivity())
                        .items(R.array.club_profile_photo_options)
                        .itemColorRes(R.color.chatapp_dark_text)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                                if (i == 0) {
                                    imageChooserDialog = new ImageChooserDialog(getBaseActivity(), true);
                                    imageChooserDialog.setOnImageSelected(onAvatarPhotoSelected);
                                    imageChooserDialog.openImageChooser();
                                } else if (i == 1) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                                    intent.putExtra("imageUrl", strAvatarUrl);

                                    getBaseActivity().startActivity(intent);
                                }
                                return true;
                            }
                        })
                        .build();
                avatarDialog.show();
            } else {
                imageChooserDialog = new ImageChooserDialog(getBaseActivity(), true);
                imageChooserDialog.setOnImageSelected(onAvatarPhotoSelected);
                imageChooserDialog.openImageChooser();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored in the field so that the tap listener can add markers through
        // ClubEditFragment.this.map.
        this.map = map;

        // Rotation is turned off and zoom buttons are shown. setMyLocationEnabled needs location
        // permission to have been granted already.
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.setMyLocationEnabled(true);

        // Each tap hides the keyboard, then creates the marker on the first tap or moves the
        // existing one, so this listener never leaves more than one location marker.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                getBaseActivity().hideKeyboard(txtClubName.getWindowToken());
                getBaseActivity().hideKeyboard(txtClubDescription.getWindowToken());

                if (clubLocationMarker == null) {
                    // no club location yet, place a new marker where the map was tapped
                    MarkerOptions newMarkerOption = new MarkerOptions();
                    newMarkerOption.position(latLng);
                    newMarkerOption.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    clubLocationMarker = ClubEditFragment.this.map.addMarker(newMarkerOption);
                } else {
                    clubLocationMarker.setPosition(latLng);
                }
            }
        });

        // Keeps the circle's radius tied to the zoom level. For example, at zoom 14.6 the cast
        // gives (int) 15.1 = 15, and the radius becomes the resolution for level 15 divided by 20;
        // at zoom 14.4 it uses level 14.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (circleLocation != null) {
                    circleLocation.setRadius(MapZoomLevelResolution.getMapZoomLevelResolution((int) (cameraPosition.zoom + 0.5)) / 20.0);
                }
            }
        });

        // The camera target prefers the brute location and falls back to the last known position;
        // it stays null if neither is available.
        LatLng currentLatLng = null;
        LatLng bruteLocation = LocationUtils.getBruteLocation(getActivity());
        if (bruteLocation != null) {
            // brute location retrieved
            currentLatLng = bruteLocation;

            // The circle is drawn only for the brute location, with a red 3-pixel stroke and a
            // blue fill.
            circleLocation = this.map.addCircle(new CircleOptions()
                    .center(bruteLocation)
                    .strokeColor(Color.RED)
                    .fillColor(Color.BLUE));
            circleLocation.setStrokeWidth(3);
            // Uses the same rounding and divide-by-20 rule as the camera listener, based on the
            // zoom at the moment the map is ready.
            circleLocation.setRadius(MapZoomLevelResolution.getMapZoomLevelResolution((int) (this.map.getCameraPosition().zoom + 0.5)) / 20.0);
        } else {
            // else, use last known location
            LatLng lastKnownLatLng = LocationUtils.getLastKnownLatLng();
            if (lastKnownLatLng != null) {
                currentLatLng = lastKnownLatLng;
            }
        }

        // if the club location is not set, move the camera to the current location
        if (club.getLatitude() == 0.0 &&  club.getLongitude() == 0.0) {
            // The camera moves to the current location but keeps its zoom; with no location at
            // all, the camera is not moved.
            if (currentLatLng != null) {
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, this.map.getCameraPosition().zoom));
            }
        }
        else {
            // just mark from club location
            LatLng markerLatLng = new LatLng(club.getLatitude(), club.getLongitude());
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(markerLatLng);
            markerOption.icon(bitmapDescriptor);

            clubLocationMarker = this.map.addMarker(markerOption);
            this.map.animateCamera(CameraUpdateFactory.newLatLng(markerLatLng));
        }
    }
}
