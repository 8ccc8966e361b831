/*
 * Provides the Me tab: it inflates its layout, shows the build version, and routes clicks by view
 * id to the profile, moments, account, contacts, settings, privacy and about screens, to social
 * page dialogs, or to logout. Social pages open in a dialog holding a JavaScript-enabled WebView
 * sized to the full screen width and three quarters of its height. Logout first overwrites the
 * push id on the server. Only if that succeeds does it delete local caches, close any Facebook
 * session, clear the saved and in-memory token and user, and go to the login screen. Each time the
 * tab is navigated to, it reports a screen view and clears the four action bar slots.
 */
package com.lorbefen.chatapp.home;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.contacts.ContactsActivity;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.preferences.ContactsCache;
import com.lorbefen.chatapp.preferences.MomentsCache;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.settings.AboutActivity;
import com.lorbefen.chatapp.settings.MyAccountActivity;
import com.lorbefen.chatapp.settings.PrivacyActivity;
import com.lorbefen.chatapp.settings.SettingsActivity;
import com.lorbefen.chatapp.ui.KeyValueButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class MeFragment extends NavigationFragment {
	/**
	 * Found through the host activity's view tree rather than through this fragment's own view.
	 */
	private KeyValueButton kvMyProfile, kvMyMoments, kvMyAccount;

	/**
	 * Pages loaded by openSocialNetwork; MyWebViewClient also reloads the Facebook and Instagram
	 * ones after certain pages finish.
	 */
	private final String URL_FACEBOOK = "http://www.facebook.com/plugins/like.php?"
			+ "href=https%3A%2F%2Fwww.facebook.com%2FsampleBrandPage&width&layout=standard&action=like&show_faces=true&share=true&height=80";
	private final String URL_INSTAGRAM = "https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&"
			+ "redirect_uri=https://instagram.com/sampleBrandPage&response_type=token";
	private final String URL_TWITTER = "https://twitter.com/intent/user?screen_name=sampleBrandPage";
	private final String URL_TUMBLR = "http://platform.tumblr.com/v1/follow_button.html?button_type=1&tumblelog=sampleBrandPage&color_scheme=dark";

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false, so the fragment machinery adds the view to the container itself.
		return inflater.inflate(R.layout.fragment_me, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		kvMyProfile = (KeyValueButton) getActivity().findViewById(
				R.id.kvMyProfile);
		kvMyMoments = (KeyValueButton) getActivity().findViewById(
				R.id.kvMyMoments);
		kvMyAccount = (KeyValueButton) getActivity().findViewById(
				R.id.kvMyAccount);

		PackageInfo pInfo;
		try {
			pInfo = getBaseActivity().getPackageManager().getPackageInfo(
					getBaseActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			pInfo = null;
			e.printStackTrace();
		}

		// The default covers a failed package lookup. A real versionName of 2.3, for example,
		// shows "Build 2.3".
		String versionName = "1.0";
		if (pInfo != null) {
			versionName = pInfo.versionName;
		}

		// Unlike the buttons above, the version label is found in this fragment's own view.
		TextView txtVersionName = (TextView) getView().findViewById(
				R.id.txtVersionName);
		txtVersionName.setText("Build " + versionName);
	}

	@Override
	public void onClick(View v) {
		Intent i;

		switch (v.getId()) {
		case R.id.kvMyProfile:
			i = new Intent(getActivity().getApplicationContext(),
					ProfileActivity.class);
			// Same extras as the profile launch in HomeActivity: the username plus the whole user
			// as Gson JSON.
			i.putExtra("username", ChatApp.getApp().getCurrentUser().getUsername());
			i.putExtra("user",
					new Gson().toJson(ChatApp.getApp().getCurrentUser()));
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvMyMoments:
			i = new Intent(getActivity().getApplicationContext(),
					ProfileActivity.class);
			i.putExtra("username", ChatApp.getApp().getCurrentUser().getUsername());
			// My Moments also opens the profile screen, passing only the username and a start tab
			// of 1, with no serialized user.
			i.putExtra("startTab", 1);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvMyAccount:
			i = new Intent(getActivity().getApplicationContext(),
					MyAccountActivity.class);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvContacts:
			i = new Intent(getActivity().getApplicationContext(),
					ContactsActivity.class);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvSettings:
			i = new Intent(getActivity().getApplicationContext(),
					SettingsActivity.class);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvPrivacy:
			i = new Intent(getActivity().getApplicationContext(),
					PrivacyActivity.class);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvAbout:
			i = new Intent(getActivity().getApplicationContext(),
					AboutActivity.class);
			getBaseActivity().startActivity(i, true);
			break;
		case R.id.kvFacebook:
			// The dialog title joins the icon string resource with the network name, giving
			// "<icon> Facebook".
			openSocialNetwork(String.format("%s Facebook",
					getString(R.string.icon_social_facebook)), URL_FACEBOOK);
			break;
		case R.id.kvTwitter:
			openSocialNetwork(String.format("%s Twitter",
					getString(R.string.icon_social_twitter)), URL_TWITTER);
			break;
		case R.id.kvInstagram:
			openSocialNetwork(String.format("%s Instagram",
					getString(R.string.icon_social_instagram)), URL_INSTAGRAM);
			break;
		case R.id.kvLogout:
			logout();
			break;
		}
	}

	private void openSocialNetwork(String title, String url) {
		// The dialog has to be built before its WebView can be fetched from the custom view; its
		// close button is its only action.
		MaterialDialog socialDialog = new BaseMaterialDialogBuilder(
				getActivity()).title(title).negativeText("close")
				.customView(R.layout.view_webview, false).build();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		WebView webView = (WebView) socialDialog.getCustomView().findViewById(
				R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl(url);
		socialDialog.show();
		// The window is resized after show to the full screen width and the height minus a
		// quarter, using integer division. For example, a height of 1920 gives 1920 - 480 = 1440.
		socialDialog.getWindow().setLayout(size.x,
				size.y - size.y / 4);
	}

	private void logout() {
		showProgressOverlay("Logging out...");

		// Sets the server property "endroidGcmId" to the string "null". Nothing local is cleared
		// unless this call succeeds.
		Service.SetPropertyService setPropertyService = new Service.SetPropertyService(
				getBaseActivity(), "endroidGcmId", "null");
		setPropertyService.execute(new CustomFutureCallBack() {
			@Override
			public void onSuccess(String result) {
				// delete local cache
				new ContactsCache(getActivity().getApplicationContext(),
						"contacts.json").delete();
				// Both contacts cache files and the moments cache are deleted.
				new ContactsCache(getActivity().getApplicationContext(),
						"contacts_radar.json").delete();
				new MomentsCache(getActivity().getApplicationContext()).delete();

				// A Facebook session is closed only if one is active.
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().close();
				}

				SettingsPreferences settings = new SettingsPreferences(
						getActivity().getApplicationContext());
				// The token and user are cleared both in the saved settings and on the app object,
				// so HomeActivity's reload step finds nothing to restore.
				settings.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN,
						null);
				settings.setPreference(SettingsPreferences.SETTINGS_KEY_USER,
						null);
				settings.save();

				ChatApp.getApp().setUser(null);
				ChatApp.getApp().setToken(null);

				// Login activity
				Intent i = new Intent(getActivity().getApplicationContext(),
						LoginActivity.class);
				// The login screen is started before the host activity finishes, so login is left
				// as the visible screen.
				getActivity().startActivity(i);
				getBaseActivity().finish();
			}

			@Override
			public void onFail(String message) {
				// On failure only a toast is shown; the caches, the session and the saved user and
				// token are left as they were.
				Toast.makeText(getActivity().getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}

			public void onPostExecute() {
				// Hides the overlay that logout showed before the request.
				hideProgressOverlay();
			};
		});
	}

	@Override
	public void onNavigatedTo() {
		super.onNavigatedTo();

		// The screen name is set to this class's name before the screen view hit is sent.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", getClass().getName());
		tracker.send(MapBuilder.createAppView().build());

		// The Me tab shows no action bar buttons, so all four slots are cleared whenever it
		// becomes active.
		getBaseActivity().setActionBarLeft1(null);
		getBaseActivity().setActionBarLeft2(null);
		getBaseActivity().setActionBarRight1(null);
		getBaseActivity().setActionBarRight2(null);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the URL is handled and must not be loaded. URLs
			// without that literal return false and load in the WebView.
			if (url.contains("something"))
				return true;
			else
				return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// When Facebook's close-popup page finishes, the like plugin page is loaded again;
			// this branch skips the super call.
			if (url.startsWith("https://www.facebook.com/plugins/close_popup.php#_=_")) {
				String redirectUrl = URL_FACEBOOK;
				view.loadUrl(redirectUrl);
			} else {
				// When an Instagram authorize page finishes, URL_INSTAGRAM is loaded afresh before
				// the super call runs.
				if (url.startsWith("https://instagram.com/oauth/authorize/?client_id=")) {
					String redirectUrl = URL_INSTAGRAM;
					view.loadUrl(redirectUrl);
				}

				super.onPageFinished(view, url);
			}
		}
	}
}
