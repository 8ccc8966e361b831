package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.guiang.chatapp.indonesia.R;
import com.nineoldandroids.animation.Animator;

/**
 * Full overlay whose show and hide are animated by overriding setVisibility.
 */
public class ProgressOverlay extends RelativeLayout {

	private TextView txtProgressMessage;
	private View     progressBox;
	private boolean  hiding;
	
	/**
	 * Hiding defers the real GONE until the zoom-out ends, so the animation stays visible while it
	 * plays; a show during the zoom-out keeps the overlay.
	 */
	private Animator.AnimatorListener onHideAnimationListener = new Animator.AnimatorListener() {
		
		@Override public void onAnimationStart(Animator animation) {}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if (hiding) ProgressOverlay.this.setSuperVisibility(View.GONE);
		}
		
		@Override public void onAnimationCancel(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}
	};
	
	
	public ProgressOverlay(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		inflate(context, R.layout.progress_overlay, this);
		
		this.txtProgressMessage = (TextView)findViewById(R.id.txtProgressMessage);
		this.progressBox        = findViewById(R.id.progressBox);
	}
	
	/**
	 * Bypasses the animated override and sets visibility directly.
	 */
	private void setSuperVisibility(int visiblity) {
		super.setVisibility(visiblity);
	}
	
	/**
	 * Only GONE to VISIBLE and VISIBLE to GONE are handled, an overlay still fading out counting as
	 * GONE; INVISIBLE and repeated calls with the current state are ignored entirely.
	 */
	@Override
	public void setVisibility(int visiblity) {
		if((this.getVisibility() == View.GONE || hiding) && visiblity == View.VISIBLE) {
			hiding = false;
			YoYo.with(Techniques.FadeIn).duration(300).playOn(this);
			YoYo.with(Techniques.ZoomIn).duration(300).playOn(progressBox);
			// Showing becomes visible at once so the fade and zoom in can be seen.
			setSuperVisibility(visiblity);
		} else if(this.getVisibility() == View.VISIBLE && !hiding && visiblity == View.GONE) {
			hiding = true;
			YoYo.with(Techniques.FadeOut).duration(300).playOn(this);
			YoYo.with(Techniques.ZoomOut).duration(300).withListener(onHideAnimationListener).playOn(progressBox);
		}
	}
	
	public void setProgressMessage(String progressMessage) {
		this.txtProgressMessage.setText(progressMessage);
	}
}
