/*
 * Activity that shows the activity_select_contacts layout under the title "Select Users" and adds
 * no other behaviour.
 */
package com.lorbefen.chatapp.contacts;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

public class SelectContactsActivity extends BaseActivity {

    public SelectContactsActivity(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contacts);

        setTitle("Select Users");

    }

}
