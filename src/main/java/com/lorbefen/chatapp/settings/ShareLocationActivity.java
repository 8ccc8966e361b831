/*
 * Lets the user pick a point on a map and returns a JPEG snapshot of the map to the caller. Each
 * map tap places a single marker the first time and moves it afterwards, centring the camera on
 * it. The send button works only once a marker exists: it requests a map snapshot with this
 * activity as the callback. onSnapshotReady then writes the image to the public Pictures
 * directory, adds it to the gallery, and finishes with the file path in the "imageFilePath" extra.
 */
package com.lorbefen.chatapp.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseMapActivity;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.guiang.chatapp.indonesia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareLocationActivity extends BaseMapActivity implements GoogleMap.SnapshotReadyCallback {

    /**
     * Null until the first map tap; the send button checks it to require a chosen location.
     */
    private Marker sharedLocationMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(String.format("%s Set Location", getString(R.string.icon_earth)));
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarRight2(getString(R.string.icon_send));
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        super.onMapReady(map);
        // Registered once the map is ready; reusing the one marker keeps at most one pin on the
        // map.
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (sharedLocationMarker == null)
                    sharedLocationMarker = getMap().addMarker(new MarkerOptions().position(latLng));
                else
                    sharedLocationMarker.setPosition(latLng);

                getMap().animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;

            case R.id.actionBtnRight2:
                // Without a marker a toast is shown and no snapshot is requested, so the activity
                // stays open with no result set.
                if (sharedLocationMarker != null) {
                    getMap().animateCamera(CameraUpdateFactory.newLatLng(sharedLocationMarker.getPosition()));
                    // The bitmap arrives later, delivered to onSnapshotReady because this activity
                    // implements SnapshotReadyCallback.
                    getMap().snapshot(this);
                }
                else
                    Toast.makeText(getApplicationContext(), "Must set a location.", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        try {
            // The name is "Map_" plus the current local date and time to the second plus ".jpg",
            // saved in the shared Pictures directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "Map_" + timeStamp + ".jpg";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String filepath = String.format("%s/%s", storageDir.getAbsolutePath(), imageFileName);

            FileOutputStream out = new FileOutputStream(filepath);
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            ImageFileWrapper imgWrapper = new ImageFileWrapper(getApplicationContext(), filepath);
            Utils.addImageToGallery(getApplicationContext(), imgWrapper);

            Intent data = new Intent();
            // The caller reads the saved file's path from the "imageFilePath" extra that comes
            // with RESULT_OK.
            data.putExtra("imageFilePath", filepath);

            setResult(RESULT_OK, data);
            finish(true);
        }
        catch (Exception ex) {
            // Any failure while writing or registering the image only prints the stack trace; the
            // activity stays open and no result is set.
            ex.printStackTrace();
        }
    }
}
