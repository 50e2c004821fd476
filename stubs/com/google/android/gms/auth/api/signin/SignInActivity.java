// Stand-in for Google Play services' sign-in screen: lists the device's Google accounts (AccountManager)
// and answers RESULT_OK with the e-mail of the one tapped; backing out answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SignInActivity extends Activity {
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            emails.add(account.name);
        }
        TextView title = new TextView(this);
        title.setPadding(32, 32, 32, 32);
        title.setTextSize(18);
        // With no account listed, the user can only back out, which reads as cancelled, whereas
        // the Play services chooser also offers adding an account.
        title.setText(emails.isEmpty() ? "No Google account on this device" : "Choose an account");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emails));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, emails.get(position)));
                finish();
            }
        });
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(title);
        content.addView(listView);
        setContentView(content);
    }
}
