/*
 * Shows the user's blocked contacts in a FreeFlow grid and lets the user unblock one by tapping
 * it. onViewCreated sizes each cell to a quarter of the screen width and wires up a
 * ContactsAdapter and a click listener. onResume sets up the action bar and reloads the list, so
 * the list refreshes every time the fragment returns to view. A tap asks for confirmation and
 * calls UnblockContactService. On success it reloads through getBlockedUsers, which parses the
 * response into a UsersList and rebuilds the grid.
 */
package com.lorbefen.chatapp.contacts;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.VGridLayout;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class BlockedUsersFragment extends BaseFragment {

    private ContactsAdapter blockedUsersAdapter;

    private FreeFlowContainer blockedUsersFreeFlowContainer;

    private VGridLayout vgridLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blocked_users, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The size is in pixels; on a 1080-pixel-wide display each cell becomes 270 by 270.
        display.getSize(size);

        blockedUsersFreeFlowContainer = (FreeFlowContainer) getView().findViewById(R.id.blockedUsersFreeFlowContainer);
        vgridLayout = new VGridLayout();
        VGridLayout.LayoutParams params = new VGridLayout.LayoutParams(size.x/4, size.x/4);
        vgridLayout.setLayoutParams(params);

        // The adapter starts empty; getBlockedUsers fills it.
        blockedUsersAdapter = new ContactsAdapter(getBaseActivity());
        blockedUsersFreeFlowContainer.setLayout(vgridLayout);
        blockedUsersFreeFlowContainer.setAdapter(blockedUsersAdapter);

        blockedUsersFreeFlowContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {
                // proxy.data holds the User bound to the tapped cell; only its username is used.
                User u = (User)proxy.data;
                confirmUnblock(u.getUsername());
            }
        });
    }

    /**
     * Required by BaseFragment; this screen handles no view clicks here.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the back icon is shown; the other slots are set to null so nothing from the
        // previous screen remains.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);

        getBlockedUsers();
    }

    private void confirmUnblock(final String username) {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(getString(R.string.unblock_contact_title))
                .content(String.format("Unblock %s?", username))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // On success this overlay is left to getBlockedUsers, which shows its own
                        // and hides it in onPostExecute; on failure it is hidden at once.
                        showProgressOverlay("Removing from block list...");
                        Service.UnblockContactService unblockContactService = new Service.UnblockContactService(getBaseActivity(), username);
                        unblockContactService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(getActivity().getApplicationContext(), "User removed from block list.", Toast.LENGTH_SHORT).show();
                                getBlockedUsers();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                hideProgressOverlay();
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

    /**
     * Also called after each successful unblock, so the grid drops the user who was removed.
     */
    public void getBlockedUsers() {
        showProgressOverlay("Retrieving Block List...");

        // The service is built with the application object from ChatApp.getApp(), not the
        // activity.
        Service.GetBlockedUsersService getBlockedUsersService = new Service.GetBlockedUsersService(ChatApp.getApp());
        getBlockedUsersService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The path expects a response shaped like {"data":{"contacts":{"result":[...]}}}
                // and maps the array to a UsersList.
                UsersList users = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);
                blockedUsersAdapter.setUsersList(users);
                // Tells the container to rebuild its cells from the adapter's new data.
                blockedUsersFreeFlowContainer.dataInvalidated(false);
            }

            @Override
            public void onFail(String message) {
                // On failure the grid keeps whatever list it showed before.
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }
}
