package com.elravan.gallerylock;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.view.lock.PasswordPad;
import com.elravan.gallerylock.view.lock.PasswordView;
import com.elravan.tool.gallerylock.R;

/**
 * Password screen. When none is stored it sets a password from two matching entries; otherwise it
 * checks the entry. With the "reset" extra it deletes the stored password after a correct entry.
 */
public class LockActivity extends BaseActivity
{
    private PasswordView lockView;
    private FrameLayout container;

    private SQLiteDatabase database;
    private String password;
    private boolean resetMode;

    @Override
    protected void onCreate(Bundle savedState)
    {
        resetMode = false;
        super.onCreate(savedState);
        setContentView(R.layout.activity_lock);
        App.getInstance().addActivity(this);
        initContent();
    }

    /**
     * Back closes every activity registered with App, not only this screen.
     */
    @Override
    public void onBackPressed()
    {
        App.getInstance().finishAllActivities();
        super.onBackPressed();
    }

    private void setupLock()
    {
        final VaultDatabaseHelper dbHelper = App.getDbHelper(this);
        database = App.getDatabase(this);
        // An empty result means no password is set. That puts the listener below into two-step
        // setup.
        password = dbHelper.getPassword(database, "table_password");

        if (TextUtils.isEmpty(password))
        {
            showToast(getString(R.string.setPwd));
        }

        if (resetMode)
        {
            showToast(getString(R.string.enterWrightPwd));
        }

        lockView = new PasswordView(this, new PasswordPad.PasswordViewListener()
        {
            @Override
            public void onPasswordEntered(String pass)
            {
                if (!resetMode)
                {
                    if (TextUtils.isEmpty(password))
                    {
                        // First entry is remembered, the second must match it
                        if (TextUtils.isEmpty(PasswordHolder.password))
                        {
                            // PasswordHolder.password is static, so the first entry survives until
                            // a match, a mismatch or onDestroy clears it.
                            PasswordHolder.password = pass;
                            showToast(getString(R.string.enterPwdAgain));
                            return;
                        }

                        if (!TextUtils.equals(PasswordHolder.password, pass))
                        {
                            // A mismatch discards the first entry, so setup starts over from the
                            // beginning.
                            PasswordHolder.password = null;
                            showToast(getString(R.string.wrongPwdTwoTimes));
                            return;
                        }
                        else
                        {
                            showToast(getString(R.string.setPwdSuccess));

                            // The table is created on demand before the first insert.
                            if (!dbHelper.tableExists(database, "table_password"))
                            {
                                dbHelper.createPasswordTable(database, "table_password");
                            }

                            dbHelper.insertPassword(database, "table_password", pass);
                        }
                    }
                    else
                    {
                        if (!TextUtils.equals(password, pass))
                        {
                            showToast(getString(R.string.wrongPwd));
                            return;
                        }
                    }
                    // This is reached only after a correct entry or a finished setup.
                    finishLock();
                }
                else
                {
                    if (TextUtils.isEmpty(password) || !TextUtils.equals(password, pass))
                    {
                        showToast(getString(R.string.wrongPwd));
                        return;
                    }

                    // After the delete, password is null and resetMode is false. The next entry on
                    // this same screen then starts a fresh two-step setup.
                    if (TextUtils.equals(password, pass))
                    {
                        showToast(getString(R.string.resetPwdSuccess));
                        dbHelper.deletePassword(database, "table_password", password);
                        password = null;
                        resetMode = false;
                    }
                }
            }
        });
        lockView.setParentView(container);
    }

    public void finishLock()
    {
        finish();
    }

    @Override
    protected void initContent()
    {
        container = (FrameLayout) findView(R.id.lockContainer);
        // Reset mode depends only on the extra being present, not on its value.
        resetMode = getIntent().hasExtra("reset");
        setupLock();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            App.getInstance().removeActivity(this);
            // This clears a half-finished setup so a later lock screen does not compare against
            // it.
            PasswordHolder.password = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
