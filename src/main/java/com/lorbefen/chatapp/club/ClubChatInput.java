/*
 * Compound view for typing and sending a club discussion message. It inflates its own layout, and
 * the send button passes the trimmed text to an optional OnClubChatInputListener. Keyboard show
 * and hide go through the InputMethodManager of the activity behind the attached
 * ClubDiscussionCommentsFragment. setOnClubChatInputListener must therefore run before
 * showKeyboard or hideKeyboard.
 */
package com.lorbefen.chatapp.club;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ClubChatInput extends RelativeLayout {

    private View containerMessage;
    private MaterialEditText txtMessage;
    private Button btnSend;
    /**
     * Optional; taps on send are ignored while no listener is set.
     */
    private OnClubChatInputListener onClubChatInputListener;
    /**
     * Needed only to reach an Activity for the InputMethodManager; showKeyboard and hideKeyboard
     * dereference it.
     */
    private ClubDiscussionCommentsFragment fragment;

    public interface OnClubChatInputListener {
        public void onSendMessage(String message);
    }

    public ClubChatInput(Context context) {
        super(context);
        initView();
    }

    public ClubChatInput(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public void initView() {
        View.inflate(getContext(), R.layout.view_club_chat_input, this);
        containerMessage = findViewById(R.id.containerMessage);
        btnSend = (Button) findViewById(R.id.btnSend);
        txtMessage = (MaterialEditText) findViewById(R.id.txtMessage);

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClubChatInputListener != null) {
                    // The listener receives trimmed text, which can be empty; clearing the field
                    // after sending is left to the caller through clearText().
                    onClubChatInputListener.onSendMessage(getText());
                }
            }
        });
    }

    public MaterialEditText getTxtMessage() {
        return txtMessage;
    }

    public void openKeyboard() {
        // The container is revealed with a 250 ms slide-in only when it is currently GONE; an
        // already visible container is not re-animated.
        if (containerMessage.getVisibility() == View.GONE && containerMessage != null) {
            containerMessage.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft).duration(250).playOn(containerMessage);
        }
    }

    /**
     * Sets the listener and the fragment together, which is what makes the keyboard helpers
     * usable.
     */
    public void setOnClubChatInputListener(ClubDiscussionCommentsFragment fragment,OnClubChatInputListener onClubChatInputListener) {
        this.onClubChatInputListener = onClubChatInputListener;
        setFragment(fragment);
    }

    public void showKeyboard(View view) {
        //Keyboard is shown by asking the active input (must be edittext) from inputmethodmanager
        view.requestFocus();
        //open keyboard
        InputMethodManager imm = (InputMethodManager) getFragment().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft keyboard attaches to the focused view; flags 0
        // means no special show behaviour.
        imm.showSoftInput(view, 0);


    }

    public void hideKeyboard(IBinder token) {
        //Hide keyboard from currentfocused window
        InputMethodManager imm = (InputMethodManager) getFragment().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token should belong to a view in the window currently holding the keyboard, for
        // example the message field's window token.
        imm.hideSoftInputFromWindow(token, 0);//hide the keyboard
    }

    public String getText() {
        return txtMessage.getText().toString().trim();
    }

    public void clearText() {
        txtMessage.setText("");
    }

    public ClubDiscussionCommentsFragment getFragment() {
        return fragment;
    }

    public void setFragment(ClubDiscussionCommentsFragment fragment) {
        this.fragment = fragment;
    }
}
