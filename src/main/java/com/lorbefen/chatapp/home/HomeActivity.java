/*
 * Hosts the main tabbed screen after sign-in. onCreate starts location updates and may start an
 * update check. It restores the current user and token from saved settings when the app object
 * lacks them, then builds five tabs in a fixed order: Chats, Clubs, Radar, Moments, Me. On the
 * first launch after sign-up it shows a tap-through guide that ends on the user's profile; on
 * later launches it may show a profile photo reminder. When brute location is off, it fetches
 * latitude and then longitude from the server and stores them as the last known position. The
 * running instance sits in a static field so other code can reach it, for example to set the
 * unread chat badge.
 */
package com.lorbefen.chatapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.TabNavigation;
import com.lorbefen.chatapp.utils.GCMUtils;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.notice.Notice;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
	/**
	 * Latest created instance. It is set in onCreate and cleared in onDestroy only while it still
	 * points at the instance being destroyed, so an older activity going away does not wipe a
	 * newer one's reference.
	 */
	public static HomeActivity homeActivity;
	private TabNavigation homeTabNavigation;
	// app guide
	private int indexAppGuide;
	/**
	 * The guide views below are looked up only on the first launch after sign-up; on other
	 * launches they stay null.
	 */
	private RelativeLayout rlAppGuide;
	private TextView txtAppGuide;
	private TextView txtArrow1;
	private TextView txtArrow2;
	private TextView txtArrow3;
	private TextView txtArrow4;
	private TextView txtArrow5;

	public static HomeActivity getHomeActivity() {
		return homeActivity;
	}

	public static void setHomeActivity(HomeActivity homeActivity) {
		HomeActivity.homeActivity = homeActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Registered before anything else in onCreate, so later steps and callbacks can reach this
		// activity through getHomeActivity.
		HomeActivity.setHomeActivity(this);
		
		// update location
		LocationUtils.startLocationUpdates(ChatApp.getApp());

		// One settings object serves every step below, including the dialog callback that writes
		// the reminder flag later.
		SettingsPreferences settings = new SettingsPreferences(
				getApplicationContext());
		
		// check app version
		boolean upgradeVersion = Boolean.parseBoolean(settings
				.getPreference(SettingsPreferences.SETTINGS_KEY_UPGRADE_VERSION));
		// Boolean.parseBoolean gives false for null and for anything but "true" in any letter
		// case, so the update check runs only when the setting is explicitly true.
		if (upgradeVersion) {
			new UpdateChecker(this);
			// One successful check is enough before the library shows its notice, which is posted
			// as a notification using the app's notification icon.
			UpdateChecker.setSuccessfulChecksRequired(1);
			UpdateChecker.setNotice(Notice.NOTIFICATION);
			UpdateChecker.setNoticeIcon(
					ChatApp.getApp().getAppnotificationIconResID());
			UpdateChecker.start();
		}

		// get user and token if null
		if (ChatApp.getApp().getCurrentUser() == null
				|| ChatApp.getApp().getToken() == null) {
			// If either value is missing, both are reloaded: the user is parsed from the JSON
			// string saved in settings, and the token is read as stored.
			ChatApp.getApp().setUser(
					new Gson().fromJson(settings
							.getPreference(SettingsPreferences.SETTINGS_KEY_USER),
							User.class));
			ChatApp.getApp().setToken(
					settings.getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN));
		}

		Toolbar chatAppActionBar = (Toolbar) findViewById(R.id.chatappActionBar);
		if (chatAppActionBar != null) {
			setSupportActionBar(chatAppActionBar);
		}

		homeTabNavigation = (TabNavigation) findViewById(R.id.homeTabNavigation);
		homeTabNavigation.setActivity(this);

		// The order of this list fixes the tab indices: Chats 0, Clubs 1, Radar 2, Moments 3, Me
		// 4. setUnreadChat relies on Chats being index 0.
		List<NavigationFragment> fragments = new ArrayList<NavigationFragment>();

		ChatsFragment chatsFragment = new ChatsFragment();
		chatsFragment.setNavName(getString(R.string.nav_label_chats));
		chatsFragment.setNavIcon(getString(R.string.nav_icon_chats));
		fragments.add(chatsFragment);

		ClubsFragment clubsFragment = new ClubsFragment();
		clubsFragment.setNavName(getString(R.string.nav_label_clubs));
		clubsFragment.setNavIcon(getString(R.string.nav_icon_clubs));
		fragments.add(clubsFragment);

		RadarFragment radarFragment = new RadarFragment();
		radarFragment.setNavName(getString(R.string.nav_label_radar));
		radarFragment.setNavIcon(getString(R.string.nav_icon_radar));
		fragments.add(radarFragment);

		MomentsFragment momentsFragment = new MomentsFragment();
		momentsFragment.setNavName(getString(R.string.nav_label_moments));
		momentsFragment.setNavIcon(getString(R.string.nav_icon_moments));
		fragments.add(momentsFragment);

		MeFragment meFragment = new MeFragment();
		meFragment.setNavName(getString(R.string.nav_label_me));
		meFragment.setNavIcon(getString(R.string.nav_icon_me));
		fragments.add(meFragment);

		int index = 0;
		for (NavigationFragment fragment : fragments) {
			// Each tab gets its label, icon string and fragment, plus the pressed and normal
			// button drawables; the last two arguments are the same for every tab.
			homeTabNavigation.addTab(index++, fragment.getNavName(),
					fragment.getNavIcon(), fragment, getResources()
							.getDrawable(R.drawable.btn_dark_p), getResources()
							.getDrawable(R.drawable.btn_dark_n), -1, 0xc0ffffff);
		}

		// set Chats as on focus fragment
		homeTabNavigation.navigateToIndex(0);

		// Boolean.valueOf also gives false for null or non-"true" text. The flag is reset to false
		// and saved before the guide is shown, so the guide appears on one launch only.
		boolean firstSignUp = Boolean.valueOf(settings
				.getPreference(SettingsPreferences.SETTINGS_KEY_FIRST_SIGNUP));
		if (firstSignUp) {
			settings.setPreference(SettingsPreferences.SETTINGS_KEY_FIRST_SIGNUP,
					"false");
			settings.save();

			rlAppGuide = (RelativeLayout) findViewById(R.id.rlAppGuide);
			txtAppGuide = (TextView) findViewById(R.id.txtAppGuide);
			txtArrow1 = (TextView) findViewById(R.id.txtArrow1);
			txtArrow2 = (TextView) findViewById(R.id.txtArrow2);
			txtArrow3 = (TextView) findViewById(R.id.txtArrow3);
			txtArrow4 = (TextView) findViewById(R.id.txtArrow4);
			txtArrow5 = (TextView) findViewById(R.id.txtArrow5);

			rlAppGuide.setVisibility(View.VISIBLE);
			txtAppGuide.setText("Welcome to ChatApp. Meet new people and be friendly.");
			// hide all arrows
			txtArrow1.setVisibility(View.INVISIBLE);
			txtArrow2.setVisibility(View.INVISIBLE);
			txtArrow3.setVisibility(View.INVISIBLE);
			txtArrow4.setVisibility(View.INVISIBLE);
			txtArrow5.setVisibility(View.INVISIBLE);

			// Each tap on the overlay advances this counter. Steps 1 to 3 change the text and show
			// only arrow 3, 4 and 2 respectively. Step 4 hides every arrow, and step 5 hides the
			// overlay and opens the profile. Values past 5 match no case.
			indexAppGuide = 0;
			rlAppGuide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					indexAppGuide++;
					switch (indexAppGuide) {
					case 1:
						txtAppGuide.setText("Search the Radar and say hi to someone new.");
						txtArrow1.setVisibility(View.INVISIBLE);
						txtArrow2.setVisibility(View.INVISIBLE);
						txtArrow3.setVisibility(View.VISIBLE);
						txtArrow4.setVisibility(View.INVISIBLE);
						txtArrow5.setVisibility(View.INVISIBLE);
						break;
					case 2:
						txtAppGuide.setText("Browse through Moments to see what's happening around you.");
						txtArrow1.setVisibility(View.INVISIBLE);
						txtArrow2.setVisibility(View.INVISIBLE);
						txtArrow3.setVisibility(View.INVISIBLE);
						txtArrow4.setVisibility(View.VISIBLE);
						txtArrow5.setVisibility(View.INVISIBLE);
						break;
					case 3:
						txtAppGuide.setText("Start a Club and people will connect with you about your interests.");
						txtArrow1.setVisibility(View.INVISIBLE);
						txtArrow2.setVisibility(View.VISIBLE);
						txtArrow3.setVisibility(View.INVISIBLE);
						txtArrow4.setVisibility(View.INVISIBLE);
						txtArrow5.setVisibility(View.INVISIBLE);
						break;
					case 4:
						txtAppGuide.setText("Please start by setting your profile.");
						txtArrow1.setVisibility(View.INVISIBLE);
						txtArrow2.setVisibility(View.INVISIBLE);
						txtArrow3.setVisibility(View.INVISIBLE);
						txtArrow4.setVisibility(View.INVISIBLE);
						txtArrow5.setVisibility(View.INVISIBLE);
						break;
					case 5:
						rlAppGuide.setVisibility(View.GONE);
						// The profile screen receives the username and the whole current user
						// serialized with Gson.
						Intent i = new Intent(getApplicationContext(),
								ProfileActivity.class);
						i.putExtra("username", ChatApp.getApp().getCurrentUser()
								.getUsername());
						i.putExtra("user",
								new Gson().toJson(ChatApp.getApp().getCurrentUser()));
						startActivity(i, true);
						break;
					}
				}
			});
		} else {
			// check if user has profile photo
			if (!ChatApp.getApp().getCurrentUser().hasProfPhoto()
					&& Boolean.valueOf(settings
							.getPreference(SettingsPreferences.SETTINGS_KEY_PROFILE_PIC_REMINDER))) {
				// Reached only when the user has no profile photo and the reminder flag is
				// explicitly true. The saved sign-up time must parse as a long of epoch
				// milliseconds.
				long signUpTime = Long.valueOf(settings
						.getPreference(SettingsPreferences.SETTINGS_KEY_SIGN_UP_TIME));
				// 259200000 ms is 3 × 24 × 60 × 60 × 1000. A user who signed up two days ago sees
				// no dialog; one who signed up three or more days ago does. The dialog returns on
				// each launch until a photo is added or "Don't show again" is chosen.
				if ((System.currentTimeMillis() - signUpTime) >= 259200000) { // 3
																				// days
					new BaseMaterialDialogBuilder(this)
							.positiveText("Ok")
							.negativeText("Don't show again")
							.content("Add a profile pic to improve your profile.")
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									Intent i = new Intent(
											getApplicationContext(),
											ProfileActivity.class);
									i.putExtra(
											"username",
											ChatApp.getApp().getCurrentUser()
													.getUsername());
									i.putExtra(
											"user",
											new Gson().toJson(ChatApp.getApp()
													.getCurrentUser()));
									startActivity(i, true);
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									// Setting the flag to false stops the reminder on later
									// launches, because the check above needs it to be true.
									settings.setPreference(
											SettingsPreferences.SETTINGS_KEY_PROFILE_PIC_REMINDER,
											"false");
									settings.save();
								}
							}).build().show();
				}
			}
		}
		
		// without brute location, fetch the last known latitude and longitude from the server
		boolean enableLocation = Boolean.parseBoolean(settings
				.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION));
		// The two requests run in sequence: the longitude call starts only inside the latitude
		// success callback, so both results are in hand when the position is set. A failure at
		// either step shows the message as a toast and sets no position.
		if (!enableLocation) {
			Service.GetPropertyService getLatitudeService = new Service.GetPropertyService(
					this, "latitude");
			getLatitudeService.execute(new CustomFutureCallBack() {
				@Override
				public void onSuccess(final String latitudeResult) {
					Service.GetPropertyService getLongitudeService = new Service.GetPropertyService(
							HomeActivity.this, "longitude");
					getLongitudeService.execute(new CustomFutureCallBack() {
						@Override
						public void onSuccess(final String longitudeResult) {
							// Both responses are read from the same "$.data.property" path.
							Double currentLatitude = JsonPath.compile(
									"$.data.property").read(latitudeResult,
									Double.class);
							Double currentLongitude = JsonPath.compile(
									"$.data.property").read(longitudeResult,
									Double.class);
							LocationUtils.setLastKnownLatLng(new LatLng(
									currentLatitude, currentLongitude));
						}

						@Override
						public void onFail(String message) {
							Toast.makeText(
									ChatApp.getApp().getApplicationContext(),
									message, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onPostExecute() {
						}
					});
				}

				@Override
				public void onFail(String message) {
					Toast.makeText(ChatApp.getApp().getApplicationContext(),
							message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPostExecute() {
				}
			});
		}

		// push gcmId
		GCMUtils.pushGCMId(ChatApp.getApp());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Updates the badge on tab 0 (Chats). Zero clears it, counts below 100 show the number, and
	 * 100 or more show "99+". For example, 42 shows "42" and 150 shows "99+"; a negative count is
	 * below 100 and shown as is.
	 */
	public void setUnreadChat(int unreadChat) {
		if (unreadChat == 0) {
			homeTabNavigation.getTabs().get(0).getNavItem()
					.clearNotification();
		} else {
			String unreadChatStr = unreadChat < 100 ? Integer
					.toString(unreadChat) : "99+";
			homeTabNavigation.getTabs().get(0).getNavItem()
					.showNotificationText(unreadChatStr);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the location updates that onCreate started.
		LocationUtils.stopLocationUpdates(ChatApp.getApp());
		if (homeActivity == this) {
			setHomeActivity(null);
		}
		super.onDestroy();
	}

	public TabNavigation getHomeTabNavigation() {
		return homeTabNavigation;
	}

	public void setHomeTabNavigation(TabNavigation homeTabNavigation) {
		this.homeTabNavigation = homeTabNavigation;
	}
}
