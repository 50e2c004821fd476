// Stand-in for Google Play services (auth.api.signin.GoogleSignInAccount): the chosen device account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, Uri photoUrl) {
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    /** Device accounts carry no picture, so this is null in the stand-in. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
