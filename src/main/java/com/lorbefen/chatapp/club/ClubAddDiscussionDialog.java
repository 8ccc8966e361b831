/*
 * Title-less activity that collects a discussion topic and returns it to whichever screen started
 * it for a result. The Add button goes through onClick to addDiscussion. An empty topic shows a
 * warning and keeps the screen open. Otherwise the screen returns RESULT_OK with the text under
 * the "topic" extra and finishes.
 */
package com.lorbefen.chatapp.club;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.guiang.chatapp.indonesia.R;

public class ClubAddDiscussionDialog extends Activity implements View.OnClickListener {

    EditText edtDiscussionTopic;
    Button btnAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_club_add_discussion);

        edtDiscussionTopic=(EditText)findViewById(R.id.edtDiscussionTopic);
        btnAdd=(Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                addDiscussion();
                break;
        }
    }

    private void addDiscussion(){
        String topic=edtDiscussionTopic.getText().toString();

        // Only an exactly empty string is rejected; the text is not trimmed, so a topic made only
        // of spaces is accepted and returned.
        if(topic.isEmpty()){
            new BaseMaterialDialogBuilder(this).title("Warning!").positiveText("Ok").content("Please input discussion topic.").build().show();
        } else{
            Intent i=new Intent();
            i.putExtra("topic",topic);
            setResult(Activity.RESULT_OK,i);
            finish();
        }
    }
}
