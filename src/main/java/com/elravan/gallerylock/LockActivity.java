/*
 * Reads the stored password from the table_password table of the shared database, then hands every
 * complete entry from a PasswordView to one callback that sets, checks or clears the password.
 * initContent must find the container and read the "reset" extra before setupLock runs, because
 * setupLock attaches the view to that container and branches on resetMode. While a password is
 * being set, the first entry waits in the static PasswordHolder.password, which onDestroy clears.
 */
package com.elravan.gallerylock;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.FrameLayout;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.view.lock.PasswordPad;
import com.elravan.gallerylock.view.lock.PasswordView;
import com.elravan.tool.gallerylock.R;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password screen. When none is stored it sets a password from two matching entries; otherwise it
 * checks the entry. With the "reset" extra it deletes the stored password after a correct entry.
 * The password is stored as a salted hash (see hashPassword) and checked with checkPassword.
 */
public class LockActivity extends BaseActivity
{
    private PasswordView lockView;
    private FrameLayout container;

    private SQLiteDatabase database;
    /**
     * The stored form as read from the database, either "salt:hash" or plain text; empty or null
     * means no password is set.
     */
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

    @Override
    public void onBackPressed()
    {
        // Leaving the lock screen with back closes every activity registered with App, not just
        // this one.
        App.getInstance().finishAllActivities();
        super.onBackPressed();
    }

    private void setupLock()
    {
        final VaultDatabaseHelper dbHelper = App.getDbHelper(this);
        database = App.getDatabase(this);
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
                            PasswordHolder.password = pass;
                            showToast(getString(R.string.enterPwdAgain));
                            return;
                        }

                        if (!TextUtils.equals(PasswordHolder.password, pass))
                        {
                            // A mismatch discards the first entry, so setting a password starts
                            // over with two new entries.
                            PasswordHolder.password = null;
                            showToast(getString(R.string.wrongPwdTwoTimes));
                            return;
                        }
                        else
                        {
                            showToast(getString(R.string.setPwdSuccess));

                            if (!dbHelper.tableExists(database, "table_password"))
                            {
                                dbHelper.createPasswordTable(database, "table_password");
                            }

                            // Only the hashed form is written; the table is created on first use.
                            dbHelper.insertPassword(database, "table_password", hashPassword(pass));
                        }
                    }
                    else
                    {
                        if (!checkPassword(password, pass))
                        {
                            showToast(getString(R.string.wrongPwd));
                            return;
                        }
                    }
                    // Reached after a new password is saved or a correct one is entered, and
                    // closes the lock screen.
                    finishLock();
                }
                else
                {
                    // A reset needs an existing password and a correct entry; otherwise the
                    // wrong-password message is shown and the screen stays open.
                    if (TextUtils.isEmpty(password) || !checkPassword(password, pass))
                    {
                        showToast(getString(R.string.wrongPwd));
                        return;
                    }

                    if (checkPassword(password, pass))
                    {
                        showToast(getString(R.string.resetPwdSuccess));
                        // The row is matched by the stored form read at startup. Afterwards
                        // password is null and resetMode is false, so the next entries go through
                        // the two-entry setup path.
                        dbHelper.deletePassword(database, "table_password", password);
                        password = null;
                        resetMode = false;
                    }
                }
            }
        });
        lockView.setParentView(container);
    }

    /**
     * The stored form of a password: a random salt and the PBKDF2 hash of the password with it,
     * "salt:hash" in Base64.
     */
    public static String hashPassword(String pass)
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Worked example: the 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to
        // 44, giving a 69-character value. ':' is not in the Base64 alphabet, so checkPassword
        // finds the separator as the first colon.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(pbkdf2(pass, salt), Base64.NO_WRAP);
    }

    /**
     * Whether pass matches stored, a value from hashPassword. A stored value without ':' is a
     * password stored as plain text before hashing, and is compared as it is.
     */
    public static boolean checkPassword(String stored, String pass)
    {
        if (TextUtils.isEmpty(stored) || pass == null)
        {
            return false;
        }
        int colon = stored.indexOf(':');
        if (colon < 0)
        {
            return TextUtils.equals(stored, pass);
        }
        byte[] salt = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
        // The salt taken from the stored value is reused, so the same password yields the same
        // bytes; MessageDigest.isEqual then compares the whole arrays.
        return MessageDigest.isEqual(pbkdf2(pass, salt), Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP));
    }

    private static byte[] pbkdf2(String pass, byte[] salt)
    {
        try
        {
            // 10000 iterations of PBKDF2 with HMAC-SHA1 and a 256-bit key give 32 bytes.
            // hashPassword and checkPassword both rely on these parameters, so changing them makes
            // existing stored values stop matching.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public void finishLock()
    {
        finish();
    }

    @Override
    protected void initContent()
    {
        container = findView(R.id.lockContainer);
        resetMode = getIntent().hasExtra("reset");
        setupLock();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            App.getInstance().removeActivity(this);
            // Clears any half-finished first entry, so a later lock screen starts password setup
            // from scratch.
            PasswordHolder.password = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
