package com.lorbefen.chatapp.contacts;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Hosts ContactsFragment; its layout's action bar carries the search bar the fragment opens.
 */
public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout holds ContactsFragment and the action bar carrying its search bar.
        setContentView(R.layout.activity_contacts);
        setTitle("Contacts");
    }
}
