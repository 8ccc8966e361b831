/*
 * Shows one user's profile (cover and avatar photos, name, distance, greeting, age, region,
 * ethnicity, about-me, interests and up to three moment thumbnails) and turns it into an editor
 * when the profile is the signed-in user's own. The caller must call setUsername before the
 * fragment resumes, because onResume, the moments feed and the service calls all read that
 * username. getProfile then either renders a preset User or fetches one. Data flows from
 * asynchronous Service calls through CustomFutureCallBack into the user field, and populateProfile
 * redraws the views from that field and then asks the server whether this user is already a
 * contact. Photo uploads, property updates and photo removals all end in retrieveProfile, so the
 * screen is redrawn from the server's copy rather than patched locally; add, delete, block and
 * report go through confirmation dialogs, and those four plus opening a chat each send an
 * analytics event.
 */
package com.lorbefen.chatapp.contacts;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.home.ChatsFragment;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatAppDate;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.FieldNameValueView;
import com.lorbefen.chatapp.ui.ImageViewerActivity;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.nebhale.jsonpath.JsonPath;

import java.util.Arrays;
import java.util.List;

/**
 * Relies on BaseFragment for showProgressOverlay, hideProgressOverlay, getBaseActivity and
 * getThisFragment, which the flows below use throughout.
 */
public class ProfileFragment extends BaseFragment {
    /**
     * Holds the cover image; populateProfile hides it only on another user's profile that has no
     * cover photo.
     */
    private RelativeLayout rlCover;
    private ImageView imgCover;
    private ImageView imgAvatar;
    private TextView txtUsername;
    private TextView txtName;
    private TextView txtDistance;
    private TextView txtGreeting;
    /**
     * Made visible only by setEditable, so it appears on the signed-in user's own profile.
     */
    private TextView txtTapToChangeCoverPhoto;
    private TextView btnEditGreeting;
    private TextView btnEditName;
    private FieldNameValueView fieldAge;
    private FieldNameValueView fieldRegion;
    private FieldNameValueView fieldEthnicity;
    private FieldNameValueView fieldAboutMe;
    private FieldNameValueView fieldInterests;
    private Button btnAddContact;
    private Button btnDeleteContact;
    private Button btnBlockContact;
    private Button btnChatContact;
    /**
     * Holds the add, delete, block and chat buttons; setEditable hides it, since these actions
     * make no sense on your own profile.
     */
    private View contactActionsContainer;

    /**
     * Thumbnails for the first, second and third moments returned by getMoments; slots with no
     * moment are set INVISIBLE rather than GONE.
     */
    private ImageView imgMoment1;
    private ImageView imgMoment2;
    private ImageView imgMoment3;
    private LinearLayout llMoments;

    /**
     * Shown in place of llMoments when the feed returns no moments; both views open the same
     * moments screen.
     */
    private TextView txtEmpty;

    /**
     * Editor dialogs are built on the first tap in setEditable and then reused, so each field
     * keeps a single dialog instance for the life of the fragment.
     */
    private GreetingEditorDialog editGreetingDialog;
    private NameEditorDialog editNameDialog;
    private RegionEditorDialog editRegionDialog;
    private BirthdayEditorDialog editBirthdayDialog;
    private EthnicityEditorDialog editEthnicityDialog;
    private AboutMeEditorDialog editAboutMeDialog;
    private InterestsEditorDialog editInterestsDialog;

    /**
     * Request code for the moments screen; onActivityResult reloads the thumbnails when it sees
     * this code and sends any other code to the image chooser.
     */
    public static final int REQUEST_USER_MOMENTS = 100;
    /**
     * Created only in setUsername, so it stays null until then; getMoments and the back-button
     * branch of onClick both dereference it.
     */
    private Feed.UserMomentsFeed userMomentsFeed;

    /**
     * The chooser most recently opened from an avatar or cover tap; it is kept in a field so
     * onActivityResult can pass the picker's result back to it, and each new tap replaces it.
     */
    private ImageChooserDialog imageChooserDialog;
    /**
     * Both callbacks are built in onViewCreated; they differ only in the profile property the
     * uploaded file is stored under.
     */
    private ImageChooserDialog.OnImageSelected onProfilePhotoSelected;
    private ImageChooserDialog.OnImageSelected onCoverPhotoSelected;

    /**
     * username drives every service request and the own-profile checks; user holds the loaded
     * profile and may be preset through setUser before getProfile so that no fetch is needed.
     */
    private String username;
    private User user;

    /**
     * Only inflates the layout; view lookups wait for onViewCreated, once getView() returns the
     * inflated tree.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Caches every view, builds the two photo-upload callbacks, sizes the moments strip and wires
     * its taps. It must run before populateProfile or getMoments, which use these fields without
     * null checks.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlCover = (RelativeLayout)getView().findViewById(R.id.rlCover);
        imgCover = (ImageView)getView().findViewById(R.id.imgCover);
        imgAvatar = (ImageView)getView().findViewById(R.id.imgAvatar);
        txtUsername = (TextView)getView().findViewById(R.id.txtUsername);
        txtName = (TextView)getView().findViewById(R.id.txtName);
        txtDistance = (TextView)getView().findViewById(R.id.txtDistance);
        txtGreeting = (TextView)getView().findViewById(R.id.txtGreeting);
        txtTapToChangeCoverPhoto = (TextView)getView().findViewById(R.id.txtTapToChangeCoverPhoto);
        btnEditGreeting = (TextView)getView().findViewById(R.id.btnEditGreeting);
        btnEditName = (TextView)getView().findViewById(R.id.btnEditName);
        fieldAge = (FieldNameValueView)getView().findViewById(R.id.fieldAge);
        fieldRegion = (FieldNameValueView)getView().findViewById(R.id.fieldRegion);
        fieldEthnicity = (FieldNameValueView)getView().findViewById(R.id.fieldEthnicity);
        fieldAboutMe = (FieldNameValueView)getView().findViewById(R.id.fieldAboutMe);
        fieldInterests = (FieldNameValueView)getView().findViewById(R.id.fieldInterests);
        btnAddContact = (Button)getView().findViewById(R.id.btnAddContact);
        btnDeleteContact = (Button)getView().findViewById(R.id.btnDeleteContact);
        btnBlockContact = (Button)getView().findViewById(R.id.btnBlockContact);
        btnChatContact = (Button)getView().findViewById(R.id.btnChatContact);
        contactActionsContainer = getView().findViewById(R.id.contactActionsContainer);

        onProfilePhotoSelected = new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                // The overlay stays up during the upload. On success setProperty shows its own
                // overlay and hides it when the update completes, so only the failure branch below
                // has to hide this one.
                showProgressOverlay("Submitting...");

                // The resized, rotation-corrected temp copy is what gets uploaded, not the file
                // the user picked.
                imageWrapper.createResizedTempWithRotationFix();

                Service.UploadFileService uploadService = new Service.UploadFileService(getBaseActivity(), imageWrapper.getResizedTempFile());
                uploadService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // The upload's result string becomes the value of the "photo" property;
                        // setProperty then refetches the profile, so the new avatar is loaded from
                        // the server's record.
                        setProperty("photo", result);
                    }

                    @Override
                    public void onFail(String message) {
                        hideProgressOverlay();
                        Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                        // The temp copy is deleted in onPostExecute rather than in onSuccess, the
                        // same hook the other callbacks here use for cleanup such as hiding the
                        // overlay.
                        imageWrapper.deleteResizedTemp();
                    }
                });
            }
        };

        // Same flow as the avatar upload above, but the uploaded file is stored under the
        // "background" property.
        onCoverPhotoSelected = new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                showProgressOverlay("Submitting...");

                imageWrapper.createResizedTempWithRotationFix();

                Service.UploadFileService uploadService = new Service.UploadFileService(getBaseActivity(), imageWrapper.getResizedTempFile());
                uploadService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // Stored under "background", which populateProfile later reads back
                        // through getCoverPhoto after the refetch.
                        setProperty("background", result);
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

        llMoments = (LinearLayout)getView().findViewById(R.id.llMoments);
        imgMoment1 = (ImageView)getView().findViewById(R.id.imgMoment1);
        imgMoment2 = (ImageView)getView().findViewById(R.id.imgMoment2);
        imgMoment3 = (ImageView)getView().findViewById(R.id.imgMoment3);

        // Screen width in pixels is used to size the moments strip.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup.LayoutParams params = llMoments.getLayoutParams();
        // The strip's height is one third of the screen width, matching its three thumbnails side
        // by side; for example, a 1080-pixel-wide screen gives a height of 360.
        params.height = size.x / 3;
        llMoments.setLayoutParams(params);

        // Opens the moments screen for this profile's username with REQUEST_USER_MOMENTS; when it
        // returns, onActivityResult calls getMoments to refresh the thumbnails.
        llMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent i = new Intent(getActivity(), UserMomentsActivity.class);
                i.putExtra("username", getUsername());
                getBaseActivity().startActivityForResult(i, REQUEST_USER_MOMENTS, true);
            }
        });

        txtEmpty = (TextView)getView().findViewById(R.id.txtEmpty);
        // Same action as tapping the strip, so a profile with no moments still leads to the
        // moments screen.
        txtEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent i = new Intent(getActivity(), UserMomentsActivity.class);
                i.putExtra("username", getUsername());
                getBaseActivity().startActivityForResult(i, REQUEST_USER_MOMENTS, true);
            }
        });
    }

    /**
     * Requires username to be set before resume; a null username throws at the comparison below.
     */
    public void onResume() {
        super.onResume();

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        // The right-hand action, handled in onClick as actionBtnRight2 and leading to
        // reportProfile, gets an icon only when viewing someone else's profile, so users cannot
        // report themselves from here.
        getBaseActivity().setActionBarRight2((!username.equals(ChatApp.getApp().getCurrentUser().getUsername())) ? getString(R.string.icon_cross_circle) : null);
    }

    /**
     * Writes one profile property on the server and, on success, calls retrieveProfile, which puts
     * up its own overlay while it refetches. Failure only shows a toast, and onPostExecute hides
     * this method's overlay either way.
     */
    private void setProperty(String property, String value) {
        showProgressOverlay("Updating Profile...");

        Service.SetPropertyService setPropertyService = new Service.SetPropertyService(getBaseActivity(), property, value);
        setPropertyService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                retrieveProfile();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    /**
     * Routes clicks by view id. The back button stops the moments feed before leaving, so
     * setUsername must already have created that feed. Ids not listed here are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                userMomentsFeed.cancel();
                getBaseActivity().onBackPressed();
                break;
            case R.id.actionBtnRight2:
                reportProfile();

                break;
            case R.id.btnAddContact:

                addContact();

                break;
            case R.id.btnDeleteContact:

                deleteContact();

                break;
            case R.id.btnBlockContact:

                blockContact();

                break;
            case R.id.btnChatContact:

                openChat();

                break;
        }
    }

    /**
     * Asks for confirmation, then reports the profile by username and toasts the outcome.
     */
    public void reportProfile() {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(getString(R.string.report_profile_title))
                .content(getString(R.string.dialog_confirm_report_profile))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showProgressOverlay("Reporting Profile...");

                        Service.ReportProfileService reportProfileService = new Service.ReportProfileService(getBaseActivity(), getUsername());
                        reportProfileService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(getActivity().getApplicationContext(), getUsername() + " profile reported as inappropriate", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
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

        // The event is sent as soon as the dialog is shown, whether or not the user confirms the
        // report.
        EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
        tracker.send(MapBuilder.createEvent("Profile", "Report", null, null).build());
    }

    /**
     * Builds a two-member participant list of the signed-in user and this profile's user and has
     * Utils.findChat resolve a Chat for it, given "chats.json". The Chat is passed to
     * ChatDetailsActivity as a Gson JSON string under "chat", using ChatsFragment's request code.
     */
    private void openChat() {
        UsersList participants = new UsersList();
        participants.addAll(Arrays.asList(ChatApp.getApp().getCurrentUser(), getUser()));
        Chat c = Utils.findChat(getActivity().getApplicationContext(), participants, "chats.json");

        Intent i = new Intent(getActivity().getApplicationContext(), ChatDetailsActivity.class);
        i.putExtra("chat", new Gson().toJson(c));
        getBaseActivity().startActivityForResult(i, ChatsFragment.REQUEST_CHAT_DETAILS, true);

        EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
        tracker.send(MapBuilder.createEvent("Profile", "Chat", null, null).build());
    }

    /**
     * After a confirmed add, populateProfile is run rather than retrieveProfile; it ends in
     * checkIfContact, which asks the server again and switches the add button to delete.
     */
    private void addContact() {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(getString(R.string.add_contact_title))
                .content(String.format("Add %s in your contacts?", getUser().getUsername()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showProgressOverlay("Adding Contact...");

                        Service.AddContactService addContactService = new Service.AddContactService(getBaseActivity(), getUser().getUsername());
                        addContactService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(getActivity().getApplicationContext(), "Contact added.", Toast.LENGTH_SHORT).show();
                                populateProfile();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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

        EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
        tracker.send(MapBuilder.createEvent("Profile", "AddContact", null, null).build());
    }

    /**
     * Mirrors addContact. After a successful delete, populateProfile runs checkIfContact again,
     * which brings the add button back.
     */
    private void deleteContact() {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(getString(R.string.delete_contact_title))
                .content(String.format("Delete %s from your contacts?", getUser().getUsername()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showProgressOverlay("Deleting Contact...");

                        Service.DeleteContactService deleteContactService = new Service.DeleteContactService(getBaseActivity(), getUser().getUsername());
                        deleteContactService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(getActivity().getApplicationContext(), "Contact deleted.", Toast.LENGTH_SHORT).show();
                                populateProfile();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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

        EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
        tracker.send(MapBuilder.createEvent("Profile", "DeleteContact", null, null).build());
    }

    /**
     * Unlike add and delete, a successful block does not redraw the profile, so the buttons stay
     * as they were.
     */
    private void blockContact() {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(getString(R.string.block_contact_title))
                .content(String.format("Block %s?", getUser().getUsername()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showProgressOverlay("Blocking User...");

                        Service.BlockContactService blockContactService = new Service.BlockContactService(getBaseActivity(), getUser().getUsername());
                        blockContactService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(getActivity().getApplicationContext(), "User blocked.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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

        EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
        tracker.send(MapBuilder.createEvent("Profile", "BlockContact", null, null).build());
    }

    /**
     * Redraws every view from the user field, so user must be set first. It runs after each fetch,
     * contact change and late property load, and it finishes by starting the asynchronous contact
     * check.
     */
    private void populateProfile() {
        //set cover photo
        if(getUser().getCoverPhoto() != null) {
            rlCover.setVisibility(View.VISIBLE);

            Ion.with(imgCover).load(Service.MediaService.generateImageUrl(getUser().getCoverPhoto(), Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
        }
        else {
            // On the user's own profile the cover area stays visible, with an empty image, so the
            // user can still tap it to add a cover.
            if(!getUser().getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                rlCover.setVisibility(View.GONE);
            }

            // Clears any image loaded by an earlier redraw, because the same ImageView is reused
            // every time this method runs.
            imgCover.setImageBitmap(null);
        }

        //set profile photo
        if(getUser().getProfPhoto() != null) {
            Ion.with(imgAvatar).load(Service.MediaService.generateImageUrl(getUser().getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
        }
        else {
            imgAvatar.setImageBitmap(null);
        }

        //set username, name, distance and greeting
        txtUsername.setText(String.format("%s %s", getString("m".equals(getUser().getGender()) ? R.string.icon_male : R.string.icon_female), getUser().getUsername()));
        txtName.setText(getUser().getName());

        // Zero or negative distances hide the line. Otherwise Utils.formatDistance formats the
        // value, with the geo icon placed before it and "miles" after it.
        if(getUser().getDistance() > 0) {
            txtDistance.setText(String.format("%s %s miles", getString(R.string.icon_geo_marker), Utils.formatDistance(getUser().getDistance())));
            txtDistance.setVisibility(View.VISIBLE);
        }
        else {
            txtDistance.setVisibility(View.GONE);
        }

        if(getUser().getGreeting() != null) {
            txtGreeting.setText(String.format("%s %s", getString(R.string.icon_greeting), getUser().getGreeting()));
            txtGreeting.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the greeting's space in the layout when there is no
            // greeting.
            txtGreeting.setVisibility(View.INVISIBLE);
        }

        //set age
        if(getUser().getBirthday() != null) {
            // Null fields below are skipped rather than cleared, so a field keeps whatever value a
            // previous redraw gave it; the same applies to an age of 100 or more.
            int age = Utils.getAge(getUser().getBirthday());

            //ages of 100 and above are left unset
            if(age < 100) {
                fieldAge.setFieldValue(String.format("%s yrs old", age));
            }
        }

        //set region
        if(getUser().getRegion() != null) {
            fieldRegion.setFieldValue(getUser().getRegion());
        }

        //set ethnicity
        if(getUser().getEthnicity() != null) {
            fieldEthnicity.setFieldValue(getUser().getEthnicity());
        }

        //set about me
        if(getUser().getAboutme() != null) {
            fieldAboutMe.setFieldValue(getUser().getAboutme());
        }

        //set interests
        if(getUser().getInterest() != null) {
            // Interests arrive either as a pipe-separated string or as a list; for a string,
            // "music|travel" is shown as "music, travel".
            if(getUser().getInterest().getClass() == String.class) {
                fieldInterests.setFieldValue(((String)getUser().getInterest()).replaceAll("\\|", ", "));
            }
            else {
                // For a list, toString gives "[music, travel]", and substring drops the first and
                // last characters, leaving "music, travel".
                List<String> interestsArr = (List<String>) getUser().getInterest();
                String interestsStr = interestsArr.toString();
                fieldInterests.setFieldValue(interestsStr.substring(1, interestsStr.length() - 1));
            }
        }

        //If profile belongs to user, display editable fields.
        if(getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
            setEditable(true);
        }
        else {
            //else set profile photo and cover photo onclick
            if(getUser().hasProfPhoto()) {
                imgAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent i = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                        i.putExtra("imageUrl", getUser().getProfPhoto());
                        getBaseActivity().startActivity(i);
                    }
                });
            }

            if(getUser().hasCoverPhoto()) {
                imgCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent i = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                        i.putExtra("imageUrl", getUser().getCoverPhoto());
                        getBaseActivity().startActivity(i);
                    }
                });
            }
        }

        // Runs on every redraw, so the add and delete buttons are refreshed each time the profile
        // is drawn.
        checkIfContact();
    }

    /**
     * Searches the signed-in user's "friends" for this profile's username and shows either the add
     * or the delete button depending on the answer.
     */
    private void checkIfContact() {
        Service.SearchContactService searchContactService = new Service.SearchContactService(getBaseActivity(), getUser().getUsername(), "friends");
        searchContactService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {

                // Reads the matching users from $.data.contacts.result in the response.
                UsersList list = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);

                boolean isContact = false;

                // A search can return several users, so only an exact username match counts as
                // being a contact.
                for(User u : list) {
                    if(u.getUsername().equals(getUser().getUsername())) {
                        isContact = true;
                        break;
                    }
                }

                if(isContact) {
                    btnAddContact.setVisibility(View.GONE);
                    btnDeleteContact.setVisibility(View.VISIBLE);
                }
                else {
                    btnAddContact.setVisibility(View.VISIBLE);
                    btnDeleteContact.setVisibility(View.GONE);
                }

            }

            // A failed search leaves both buttons in whatever state they already had.
            @Override
            public void onFail(String message) {

            }

            @Override
            public void onPostExecute() {

            }
        });
    }

    /**
     * Only a true argument does anything; passing false leaves the views unchanged. It makes the
     * profile fields editable, shows the edit controls and hides the contact actions.
     */
    private void setEditable(boolean editable) {
        if(editable) {
            fieldAge.setEditable(true);
            fieldRegion.setEditable(true);
            fieldEthnicity.setEditable(true);
            fieldAboutMe.setEditable(true);
            fieldInterests.setEditable(true);

            btnEditGreeting.setVisibility(View.VISIBLE);
            btnEditName.setVisibility(View.VISIBLE);
            txtTapToChangeCoverPhoto.setVisibility(View.VISIBLE);
            contactActionsContainer.setVisibility(View.GONE);

            btnEditGreeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is created on the first tap and reused after that; each editor
                    // below follows the same pattern.
                    if(editGreetingDialog == null) {
                        editGreetingDialog = new GreetingEditorDialog(getThisFragment());
                    }

                    editGreetingDialog.show();
                }
            });

            btnEditName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editNameDialog == null) {
                        editNameDialog = new NameEditorDialog(getThisFragment());
                    }

                    editNameDialog.show();
                }
            });

            fieldEthnicity.setBtnEditValueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editEthnicityDialog == null) {
                        editEthnicityDialog = new EthnicityEditorDialog(getThisFragment());
                    }

                    editEthnicityDialog.show();
                }
            });

            fieldRegion.setBtnEditValueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editRegionDialog == null) {
                        editRegionDialog = new RegionEditorDialog(getThisFragment());
                    }

                    editRegionDialog.show();
                }
            });

            // The age field edits the birthday, the value populateProfile turns into an age.
            fieldAge.setBtnEditValueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editBirthdayDialog == null) {
                        editBirthdayDialog = new BirthdayEditorDialog(getThisFragment());
                    }

                    editBirthdayDialog.show();
                }
            });

            fieldAboutMe.setBtnEditValueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editAboutMeDialog == null) {
                        editAboutMeDialog = new AboutMeEditorDialog(getThisFragment());
                    }

                    editAboutMeDialog.show();
                }
            });

            fieldInterests.setBtnEditValueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editInterestsDialog == null) {
                        editInterestsDialog = new InterestsEditorDialog(getThisFragment());
                    }

                    editInterestsDialog.show();
                }
            });

            // Replaces any click listener set earlier. When the user has a profile photo, a menu
            // offers update, view and remove; without one, the tap goes straight to the image
            // chooser.
            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    //Show profile photo options if a photo exists, otherwise open the image chooser
                    if(getUser().hasProfPhoto()) {
                        MaterialDialog avatarDialog = new MaterialDialog.Builder(getActivity())
                                .items(R.array.user_profile_photo_options)
                                .itemColorRes(R.color.chatapp_dark_text)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        //if update
                                        if(i == 0) {
                                            // The profile chooser is created with true and the
                                            // cover chooser with false. It is stored in the field
                                            // so onActivityResult can deliver the picked image to
                                            // it.
                                            imageChooserDialog = new ImageChooserDialog(getBaseActivity(), true);
                                            imageChooserDialog.setOnImageSelected(onProfilePhotoSelected);
                                            imageChooserDialog.openImageChooser();
                                        }
                                        //if view
                                        else if(i == 1) {
                                            Intent intent = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                                            intent.putExtra("imageUrl", getUser().getProfPhoto());
                                            getBaseActivity().startActivity(intent);
                                        }
                                        //if remove
                                        else if(i == 2) {
                                            showProgressOverlay("Removing User Profile Photo...");

                                            // Passes false here, while the cover removal below
                                            // passes true; on success the profile is refetched so
                                            // the cleared photo disappears.
                                            Service.ResetUserPhotoService resetUserPhotoService = new Service.ResetUserPhotoService(getBaseActivity(), getUser().getUsername(), false);
                                            resetUserPhotoService.execute(new CustomFutureCallBack() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "User profile photo removed.", Toast.LENGTH_SHORT).show();
                                                    retrieveProfile();
                                                }

                                                @Override
                                                public void onFail(String message) {
                                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onPostExecute() {
                                                    hideProgressOverlay();
                                                }
                                            });
                                        }

                                        // Returns true for every choice, including indices outside
                                        // 0 to 2, which do nothing.
                                        return true;
                                    }
                                })
                                .build();

                        avatarDialog.show();
                    }
                    else {
                        imageChooserDialog = new ImageChooserDialog(getBaseActivity(), true);
                        imageChooserDialog.setOnImageSelected(onProfilePhotoSelected);
                        imageChooserDialog.openImageChooser();
                    }

                }
            });

            // Same structure as the avatar handler above, using the cover options, the cover
            // upload callback and the true flag for removal.
            imgCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    //Show cover photo options if a photo exists, otherwise open the image chooser
                    if(getUser().hasCoverPhoto()) {
                        MaterialDialog coverDialog = new MaterialDialog.Builder(getActivity())
                                .items(R.array.user_cover_photo_options)
                                .itemColorRes(R.color.chatapp_dark_text)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        //if update
                                        if(i == 0) {
                                            imageChooserDialog = new ImageChooserDialog(getBaseActivity(), false);
                                            imageChooserDialog.setOnImageSelected(onCoverPhotoSelected);
                                            imageChooserDialog.openImageChooser();
                                        }
                                        //if view
                                        else if(i == 1) {
                                            Intent intent = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                                            intent.putExtra("imageUrl", getUser().getCoverPhoto());
                                            getBaseActivity().startActivity(intent);
                                        }
                                        //if remove
                                        else if (i == 2) {
                                            showProgressOverlay("Removing User Cover Photo...");

                                            Service.ResetUserPhotoService resetUserPhotoService = new Service.ResetUserPhotoService(getBaseActivity(), getUser().getUsername(), true);
                                            resetUserPhotoService.execute(new CustomFutureCallBack() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "User cover photo removed.", Toast.LENGTH_SHORT).show();
                                                    retrieveProfile();
                                                }

                                                @Override
                                                public void onFail(String message) {
                                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onPostExecute() {
                                                    hideProgressOverlay();
                                                }
                                            });
                                        }

                                        return true;
                                    }
                                })
                                .build();

                        coverDialog.show();
                    }
                    else {
                        imageChooserDialog = new ImageChooserDialog(getBaseActivity(), false);
                        imageChooserDialog.setOnImageSelected(onCoverPhotoSelected);
                        imageChooserDialog.openImageChooser();
                    }

                }
            });
        }
    }

    /**
     * With a preset user this only redraws and makes no request. The else branch is reached only
     * when user is null, so any call without a preset user fetches from the server.
     */
    public void getProfile() {
        if(getUser() != null) {
            populateProfile();
        }
        else if(getUser() == null || getUser().getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
            retrieveProfile();
        }
    }

    /**
     * Fetches the profile for the username field. A missing user in the response changes nothing
     * beyond hiding the overlay.
     */
    public void retrieveProfile() {
        showProgressOverlay("Fetching profile info...");

        Service.ProfileService profileService = new Service.ProfileService(getBaseActivity(), getUsername());
        profileService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // Takes the first entry of $.data.users as this profile.
                User user = JsonPath.compile("$.data.users[0]").read(result, User.class);

                if(user != null) {
                    setUser(user);
                    populateProfile();

                    // When this is the signed-in user's own profile, the app-wide current user is
                    // replaced and saved to settings as JSON, so other screens pick up the fresh
                    // copy.
                    if(user.getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                        ChatApp.getApp().setUser(user);

                        SettingsPreferences settingsPreferences = new SettingsPreferences(getActivity().getApplicationContext());
                        settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new Gson().toJson(user));
                        settingsPreferences.save();

                        // If ethnicity or birthday is missing from the profile response, both are
                        // fetched again separately.
                        if(user.getEthnicity() == null || user.getBirthday() == null) {
                            updateEthnicityAndBirthday();
                        }
                    }
                }
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    /**
     * A result from the moments screen reloads the thumbnails. Any other result goes to the latest
     * image chooser and is dropped if no chooser has been opened yet.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_USER_MOMENTS) {
            getMoments();
        }
        else {
            if (imageChooserDialog != null) {
                imageChooserDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public String getUsername() {
        return username;
    }

    /**
     * Each call creates a new moments feed for the given username and discards the previous one,
     * so this must run before getMoments or the back button is used.
     */
    public void setUsername(String username) {
        this.username = username;
        userMomentsFeed = new Feed.UserMomentsFeed(getBaseActivity(), 3, username);
    }

    public User getUser() {
        return user;
    }

    /**
     * Presetting a user lets getProfile render straight away without a network request.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Starts two independent property requests that may finish in either order. Each stores its
     * value on the current user object and redraws, so populateProfile, and with it
     * checkIfContact, can run twice; a failed request leaves its field unchanged.
     */
    private void updateEthnicityAndBirthday() {
        Service.GetPropertyService getEthnicityService = new Service.GetPropertyService(getBaseActivity(), "ethnicity");
        getEthnicityService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The property value is read from $.data.property as a plain string.
                String ethnicity = JsonPath.compile("$.data.property").read(result, String.class);

                getUser().setEthnicity(ethnicity);
                populateProfile();
            }

            @Override
            public void onFail(String message) {

            }

            @Override
            public void onPostExecute() {

            }
        });

        Service.GetPropertyService getBirthdayService = new Service.GetPropertyService(getBaseActivity(), "birthday");
        getBirthdayService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The same path is read as a ChatAppDate, the type populateProfile passes to
                // Utils.getAge.
                ChatAppDate birthday = JsonPath.compile("$.data.property").read(result, ChatAppDate.class);

                getUser().setBirthday(birthday);
                populateProfile();
            }

            @Override
            public void onFail(String message) {

            }

            @Override
            public void onPostExecute() {

            }
        });
    }

    /**
     * Refills the three thumbnails from the user's moments feed, or shows the empty label when
     * there are none.
     */
    public void getMoments() {
        // Placeholders are set first, so thumbnails from an earlier load do not stay visible while
        // the new request is pending.
        imgMoment1.setImageResource(R.drawable.image_placeholder);
        imgMoment2.setImageResource(R.drawable.image_placeholder);
        imgMoment3.setImageResource(R.drawable.image_placeholder);

        // The feed is reset before fetching, so each call, including the one made after returning
        // from the moments screen, starts the feed again rather than continuing from the last
        // fetch.
        userMomentsFeed.reset();
        userMomentsFeed.getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                MomentsList momentsList = JsonPath.compile("$.data.moments.result").read(result, MomentsList.class);

                // Zero moments swaps the strip for txtEmpty; both views open the same moments
                // screen when tapped.
                if(momentsList.size() == 0) {
                    txtEmpty.setVisibility(View.VISIBLE);
                    llMoments.setVisibility(View.GONE);
                }
                else {
                    txtEmpty.setVisibility(View.GONE);
                    llMoments.setVisibility(View.VISIBLE);

                    // Only the first image of each moment is shown, so every returned moment must
                    // have at least one image.
                    Ion.with(imgMoment1).load(Service.MediaService.generateImageUrl(momentsList.get(0).getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_THUMBNAIL));

                    // With one moment, slots two and three become INVISIBLE; with two, only slot
                    // three does. INVISIBLE keeps the first thumbnail at its one-third width.
                    if(momentsList.size() > 1) {
                        imgMoment2.setVisibility(View.VISIBLE);
                        Ion.with(imgMoment2).load(Service.MediaService.generateImageUrl(momentsList.get(1).getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_THUMBNAIL));
                    }
                    else {
                        imgMoment2.setVisibility(View.INVISIBLE);
                    }

                    if(momentsList.size() > 2) {
                        imgMoment3.setVisibility(View.VISIBLE);
                        Ion.with(imgMoment3).load(Service.MediaService.generateImageUrl(momentsList.get(2).getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_THUMBNAIL));
                    }
                    else {
                        imgMoment3.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {

            }
        });
    }
}
