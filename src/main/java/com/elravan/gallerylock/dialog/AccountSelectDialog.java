/*
 * The setters return the dialog so calls can be chained, and all view work waits until show().
 * show() sets the layout, toggles the empty-list text and inflates one row per account into the
 * list container before the dialog appears. So every setter has to run before show.
 */
package com.elravan.gallerylock.dialog;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

/**
 * Lists the accounts it is given, one row each, in the layout set with setLayout (which holds the
 * "accountList" container and the "noAccount" text shown when the list is empty). A tap hands the
 * account to the listener and closes the dialog.
 */
public class AccountSelectDialog extends Dialog {

    private ArrayList<Account> accounts = new ArrayList<>();
    private int layoutId;
    private OnAccountSelectedListener listener;

    public interface OnAccountSelectedListener {
        void onAccountSelected(Account account);
    }

    public AccountSelectDialog(Context context) {
        super(context);
    }

    /**
     * The caller's list is kept as the same object, so its contents at show time are what gets
     * listed.
     */
    public AccountSelectDialog setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
        return this;
    }

    public AccountSelectDialog setLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public AccountSelectDialog setOnAccountSelectedListener(OnAccountSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // layoutId stays 0 unless setLayout was called, so setLayout has to come first.
        setContentView(layoutId);
        LinearLayout accountList = (LinearLayout) findViewById(R.id.accountList);
        findViewById(R.id.noAccount).setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
        for (final Account account : accounts) {
            // Inflated against the container but not attached, so the row gets the container's
            // layout params and is attached once, by addView.
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_account_item, accountList, false);
            row.setText(account.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then hands the tapped account to the listener.
                    dismiss();
                    if (listener != null) {
                        listener.onAccountSelected(account);
                    }
                }
            });
            accountList.addView(row);
        }
        super.show();
    }
}
