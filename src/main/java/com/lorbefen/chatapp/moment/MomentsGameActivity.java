/*
 * Starts the moments game by passing the username from the launching intent to the layout's
 * MomentsGameFragment and asking it to fetch moments, then shows the instruction dialog.
 */
package com.lorbefen.chatapp.moment;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.guiang.chatapp.indonesia.R;

public class MomentsGameActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_game);

    	setTitle("Moments Game");
    	
    	String username = getIntent().getStringExtra("username");
    	// The fragment is declared in the layout set above, so setContentView must run before this
    	// lookup; otherwise findFragmentById returns null.
    	MomentsGameFragment momentsGameFragment = (MomentsGameFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMomentsGame);
    	momentsGameFragment.setUserName(username);
    	momentsGameFragment.getMoments(true);
    	
    	BaseMaterialDialogBuilder builder = new BaseMaterialDialogBuilder(MomentsGameActivity.this);
    	builder.title("Moments Game")
    			.positiveText("Ok")
    			.content("Tap on the moments in order of your favorite first.")
    			.build()
    			.show();
	}

}
