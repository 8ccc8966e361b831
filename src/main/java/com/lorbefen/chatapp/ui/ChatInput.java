/*
 * A chat composer bar that switches between a text row and a hold-to-talk audio row, and slides an
 * attachment panel or an emoticon grid in and out beneath them. Button handlers forward results
 * through OnChatInputListener: typed text, images from ImageChooserDialog, and recorded audio
 * files; video, location and drawing buttons start activities through the host ChatDetailsFragment
 * instead. A 5 second Handler timer drives outgoing start and stop typing signals, and a list of
 * remote usernames drives the typing caption. setOnChatInputListener must run before the user
 * types or taps, because the handlers use the listener, dialog and fragment it sets.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.DefaultAnimationListener;
import com.lorbefen.chatapp.base.DefaultMediaContainer;
import com.lorbefen.chatapp.base.DefaultTextWatcher;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.chat.ChatDetailsFragment;
import com.lorbefen.chatapp.chat.DrawActivity;
import com.lorbefen.chatapp.chat.EmoticonsAdapter;
import com.lorbefen.chatapp.chat.VideoRecordingActivity;
import com.lorbefen.chatapp.settings.ShareLocationActivity;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.guiang.chatapp.indonesia.R;
import com.nineoldandroids.animation.Animator;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;

/**
 * Compound view that inflates its own layout in both constructors, so all child references are
 * ready as soon as construction returns.
 */
public class ChatInput extends RelativeLayout {

    /**
     * Callbacks to the host; only sendStartTyping and sendStopTyping are called from the typing
     * timer rather than from a user action.
     */
    public interface OnChatInputListener {
        void onSendMessage(String message);
        void onImageSelected(ImageFileWrapper imageWrapper);
        void onAudioRecordCompleted(File file);
        void sendStartTyping();
        void sendStopTyping();
    }

    private ImageChooserDialog imageChooserDialog;
    private OnChatInputListener onChatInputListener;
    private ChatDetailsFragment fragment;
    private View containerMessage;
    private View containerAudio;
    private View containerMore;
    private View containerEmoticons;
    private MaterialEditText txtMessage;
    private TextView txtTypingUsers;
    private GridView gridEmoticons;
    private EmoticonsAdapter emoticonsAdapter;
    private Button btnSend;
    private Button btnHoldToTalk;
    private Button btnAudio;
    private Button btnKeyboard;
    private Button btnMore;
    private Button btnEmoticon;
    private Button btnImage;
    private Button btnVideo;
    private Button btnShareLocation;
    private Button btnDraw;
    private Html.ImageGetter emoticonGetter;
    /**
     * True from the first text change until the 5 second timer fires, Send is tapped or onPause
     * runs; it stops a start-typing signal being sent on every keystroke.
     */
    private boolean typingState;
    /**
     * Usernames of remote users currently typing, in arrival order with no duplicates; this order
     * decides the caption text.
     */
    private ArrayList<String> typingUsersList;
    private Handler handler;
    private Runnable runnable;
    private TextWatcher textWatcher;
    /**
     * Created on the first touch of the hold-to-talk button and reused for later recordings.
     */
    private DefaultMediaContainer audioContainer;

    public ChatInput(Context context) {
        super(context);
        initView();
    }

    public ChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void initView(){
        View.inflate(getContext(), R.layout.view_chat_input, ChatInput.this);
        containerMessage = findViewById(R.id.containerMessage);
        containerAudio = findViewById(R.id.containerAudio);
        containerMore = findViewById(R.id.containerMore);
        containerEmoticons = findViewById(R.id.containerEmoticons);
        gridEmoticons = (GridView)findViewById(R.id.gridEmoticons);
        btnSend = (Button)findViewById(R.id.btnSend);
        btnHoldToTalk = (Button)findViewById(R.id.btnHoldToTalk);
        btnAudio = (Button)findViewById(R.id.btnAudio);
        btnKeyboard = (Button)findViewById(R.id.btnKeyboard);
        btnMore = (Button)findViewById(R.id.btnMore);
        btnEmoticon = (Button)findViewById(R.id.btnEmoticon);
        btnImage = (Button)findViewById(R.id.btnImage);
        btnVideo = (Button)findViewById(R.id.btnVideo);
        btnShareLocation = (Button)findViewById(R.id.btnShareLocation);
        btnDraw = (Button)findViewById(R.id.btnDraw);

        txtMessage = (MaterialEditText)findViewById(R.id.txtMessage);

        emoticonsAdapter = new EmoticonsAdapter(ChatInput.this);
        gridEmoticons.setAdapter(emoticonsAdapter);

        // Sends the trimmed text and cancels a pending stop-typing timer; it clears typingState
        // without calling sendStopTyping, and does not clear the field itself.
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatInputListener.onSendMessage(getText());
                if (typingState) {
                    handler.removeCallbacks(runnable);
                    typingState = false;
                }
            }
        });
        btnAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAudio();
            }
        });
        btnKeyboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openKeyboard();
            }
        });
        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the emoticon grid is showing, More only closes it; a second tap is needed
                // to toggle the attachment panel.
                if (containerEmoticons.getVisibility() == VISIBLE) {
                    closeEmoticons();
                } else{
                    toggleMore();
                }
            }
        });
        btnEmoticon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the attachment panel first so the two panels are not both visible.
                closeMore();
                openEmoticons();
            }
        });
        btnImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageChooserDialog.openImageChooser();
            }
        });
        btnVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), VideoRecordingActivity.class);
                getFragment().getBaseActivity().startActivityForResult(i, ChatDetailsFragment.REQUEST_VIDEO_CAPTURE, true);
            }
        });
        btnShareLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ShareLocationActivity.class);
                getFragment().getBaseActivity().startActivityForResult(i, ChatDetailsFragment.REQUEST_SHARE_LOCATION, true);
            }
        });
        btnDraw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), DrawActivity.class);
                getFragment().getBaseActivity().startActivityForResult(i, ChatDetailsFragment.REQUEST_CHAT_DRAW, true);
            }
        });
        btnHoldToTalk.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                if (audioContainer == null) {
                    audioContainer = new DefaultMediaContainer(getContext(), "test.mp4");
                }
                // Down starts recording only if idle and up stops it only if recording, so
                // repeated or stray events are ignored; returning false for other actions leaves
                // them to default handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        !audioContainer.isRecording()) {
                    audioContainer.startRecord();
                    btnHoldToTalk.setPressed(true);
                    btnHoldToTalk.setText("release to send");

                    processed = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP &&
                        audioContainer.isRecording()) {
                    audioContainer.stopRecord();
                    btnHoldToTalk.setPressed(false);
                    btnHoldToTalk.setText("hold to talk");

                    // Length bounds are inclusive: a length of 3 or 60 is sent, 2 or 61 only shows
                    // a toast, and no file is passed to the listener in those cases.
                    if (audioContainer.getLength() < 3) {
                        // Recording must be at least 3 seconds
                        Toast.makeText(getContext(),
                                "Recording must be at least 3 seconds long.",
                                Toast.LENGTH_SHORT).show();
                    } else if (audioContainer.getLength() > 60) {
                        // Recording must be at most 60 seconds
                        Toast.makeText(getContext(),
                                "Recording must be less than 60 seconds long.",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        onChatInputListener.onAudioRecordCompleted(audioContainer.getAudioFile());
                    }

                    processed = true;
                }

                return processed;
            }
        });

        // Returns the same smiley drawable for every source string, sized to 26 density units; at
        // density 2.0 that gives (int)(26 * 2.0 + 0.5) = 52 pixels square.
        emoticonGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable d = getFragment().getResources().getDrawable(R.drawable.smiley01);
                float scale = getContext().getResources().getDisplayMetrics().density;
                int pixels = (int) (26 * scale + 0.5f);
                d.setBounds(0, 0, pixels, pixels);

                Log.d("MessageAdapter.ImageGetter","source: " + source);

                return d;
            }
        };

        txtTypingUsers = (TextView)findViewById(R.id.txtTypingUsers);
        txtTypingUsers.setText("");
        typingState = false;
        typingUsersList = new ArrayList<String>();
        // Each text change either starts typing (flag, timer and start signal) or, while already
        // typing, pushes the 5 second timer back, so the stop signal goes out 5 seconds after the
        // last keystroke.
        textWatcher = new DefaultTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (typingState) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 5000L);

                } else {
                    typingState = true;
                    handler.postDelayed(runnable, 5000L);
                    onChatInputListener.sendStartTyping();
                }
            }

        };
        txtMessage.addTextChangedListener(textWatcher);

        // The watcher and runnable read the handler and runnable fields only when they run, so
        // assigning them after the watcher is registered still works as long as no text change
        // happens during initView.
        runnable = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(runnable);
                typingState = false;
                onChatInputListener.sendStopTyping();
            }
        };
        handler = new Handler();
    }

    /**
     * Should be called from the host's pause so a pending typing state is closed with an explicit
     * stop signal instead of left for the timer.
     */
    public void onPause(){
        if (typingState) {
            handler.removeCallbacks(runnable);
            typingState = false;
            onChatInputListener.sendStopTyping();
        }
    }

    /**
     * Ignores a username that is already listed, so repeated start signals do not duplicate the
     * caption entry.
     */
    public void receiveStartTyping(String fromUsername) {
        for (int i = 0; i < typingUsersList.size(); i++) {
            if (fromUsername.equals(typingUsersList.get(i))) {
                return;
            }
        }

        typingUsersList.add(fromUsername);
        showTypingUsersText();
    }

    /**
     * Removes only the first match and refreshes the caption; an unknown username changes nothing.
     */
    public void receiveStopTyping(String fromUsername) {
        for (int i = 0; i < typingUsersList.size(); i++) {
            if (fromUsername.equals(typingUsersList.get(i))) {
                typingUsersList.remove(i);
                showTypingUsersText();
                break;
            }
        }
    }

    /**
     * Builds the caption after a fixed leading character: ["A"] gives "A is typing...", and ["A",
     * "B", "C"] gives "A, B and C are typing..."; two names give "A and B are typing...".
     */
    public void showTypingUsersText(){
        if (typingUsersList.isEmpty()) {
            txtTypingUsers.setText("");
        } else {
            String str = "";
            for (int i = 0; i < typingUsersList.size(); i++) {
                if (i == 0) {
                    str = "\uf2bf " + typingUsersList.get(i);
                    if (typingUsersList.size() == 1) {
                        str += " is typing...";
                    }
                } else if (i == typingUsersList.size()-1) {
                    str += " and " + typingUsersList.get(i) + " are typing...";
                } else {
                    str += ", " + typingUsersList.get(i);
                }
            }
            txtTypingUsers.setText(str);
        }
    }

    /**
     * Replaces the current selection with the emoticon key text and covers those characters with
     * an ImageSpan, so the sent text keeps the key while the field shows the image.
     */
    public void appendEmoticon(String key){
        Drawable d = UIConstants.getEmoticonsMap(getContext()).get(key);
        ImageSpan imageSpan = new ImageSpan(d);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The copy starts with the current text, so selection offsets from the field are still
        // valid in the builder; with "hi", cursor at 2 and key ":)", the span covers 2 to 4 and
        // the cursor moves to 4.
        builder.append(txtMessage.getText());
        int selStart = txtMessage.getSelectionStart();
        builder.replace(txtMessage.getSelectionStart(), txtMessage.getSelectionEnd(), key);
        builder.setSpan(imageSpan, selStart, selStart + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMessage.setText(builder);
        txtMessage.setSelection(selStart + key.length());
    }

    /**
     * Sends a single key-down DEL event, which removes one character or span before the cursor as
     * a keyboard would.
     */
    public void backspace(){
        KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        txtMessage.dispatchKeyEvent(e);
    }

    /**
     * Visibility turns GONE only when a close animation ends, so a panel still counts as open
     * while sliding out.
     */
    public boolean isOpen(){
        return containerMore.getVisibility() == VISIBLE || containerEmoticons.getVisibility() == VISIBLE;
    }

    public void closeAll(){
        closeMore();
        closeEmoticons();
    }

    public void disableAudio(){
        btnAudio.setVisibility(GONE);
    }

    public MaterialEditText getTxtMessage() {
        return txtMessage;
    }

    public void openEmoticons(){
        if (containerEmoticons.getVisibility() == GONE) {
            containerEmoticons.setVisibility(VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(250).playOn(containerEmoticons);
        }
    }

    public void closeEmoticons(){
        // Unlike closeMore, this does nothing when the grid is already hidden, so closeAll never
        // plays a slide-out on a hidden grid.
        if (containerEmoticons.getVisibility() == VISIBLE) {
            YoYo.with(Techniques.SlideOutDown).duration(250).withListener(new DefaultAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    containerEmoticons.setVisibility(GONE);
                }
            }).playOn(containerEmoticons);
        }
    }

    public void toggleMore(){
        if (containerMore.getVisibility() == GONE) {
            openMore();
        } else{
            closeMore();
        }
    }

    /**
     * Hides the soft keyboard before showing the panel so the two do not both occupy the screen.
     */
    public void openMore(){
        hideKeyboard(txtMessage.getApplicationWindowToken());
        containerMore.setVisibility(VISIBLE);
        YoYo.with(Techniques.SlideInUp).duration(250).playOn(containerMore);
    }

    /**
     * Plays the slide-out even when the panel is already hidden; it is set GONE only when the
     * animation ends.
     */
    public void closeMore(){
        YoYo.with(Techniques.SlideOutDown).duration(250).withListener(new DefaultAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerMore.setVisibility(GONE);
            }
        }).playOn(containerMore);
    }

    /**
     * Swaps the audio row back for the text row, doing nothing if the text row is already visible;
     * it does not show the soft keyboard.
     */
    public void openKeyboard() {
        if (containerMessage.getVisibility() == GONE) {
            if (containerMessage != null) {
                containerMessage.setVisibility(VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(250).playOn(containerMessage);
            }
            if (containerAudio != null) {
                YoYo.with(Techniques.SlideOutRight).duration(250).withListener(new DefaultAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        containerAudio.setVisibility(GONE);
                    }
                }).playOn(containerAudio);
            }
        }
    }

    /**
     * Closes both panels, then slides the text row out left and the audio row in from the right,
     * hiding the keyboard; nothing changes if the audio row is already visible.
     */
    public void openAudio() {
        closeAll();
        if (containerAudio.getVisibility() == GONE) {
            if (containerMessage != null) {
                YoYo.with(Techniques.SlideOutLeft).duration(250).withListener(new DefaultAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        containerMessage.setVisibility(GONE);
                    }
                }).playOn(containerMessage);
            }

            if (containerAudio != null) {
                containerAudio.setVisibility(VISIBLE);
                YoYo.with(Techniques.SlideInRight).duration(250).playOn(containerAudio);
                hideKeyboard(txtMessage.getApplicationWindowToken());
            }
        }
    }

    /**
     * Also builds the image chooser on the fragment's activity and stores the fragment, which the
     * video, location, drawing and keyboard helpers need.
     */
    public void setOnChatInputListener(ChatDetailsFragment fragment, final OnChatInputListener onChatInputListener){
        this.onChatInputListener = onChatInputListener;
        imageChooserDialog = new ImageChooserDialog(fragment.getBaseActivity(), false);
        imageChooserDialog.setOnImageSelected(new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                onChatInputListener.onImageSelected(imageWrapper);
            }
        });
        setFragment(fragment);
    }

    public void showKeyboard(View view){
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getFragment().getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
    }

    public void hideKeyboard(IBinder token){
        InputMethodManager inputManager = (InputMethodManager) getFragment().getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Trimmed, so whitespace-only input becomes an empty string; Send passes it on as it is.
     */
    public String getText(){
        return txtMessage.getText().toString().trim();
    }

    /**
     * Detaching the watcher while clearing keeps the clear from counting as a keystroke and
     * sending a start-typing signal.
     */
    public void clearText(){
        txtMessage.removeTextChangedListener(textWatcher);
        txtMessage.setText("");
        txtMessage.addTextChangedListener(textWatcher);
    }

    public ChatDetailsFragment getFragment() {
        return fragment;
    }

    public void setFragment(ChatDetailsFragment fragment) {
        this.fragment = fragment;
    }

    public ImageChooserDialog getImageChooserDialog() {
        return imageChooserDialog;
    }

    public void setImageChooserDialog(ImageChooserDialog imageChooserDialog) {
        this.imageChooserDialog = imageChooserDialog;
    }
}
