// Stand-in for Google Play services (auth.api.signin.GoogleSignInApi): sign-in opens the stand-in account
// picker (SignInActivity), and its answer is read back from the result Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Returns success without doing anything, unlike Play services, where signing out forgets
        // the chosen account.
        return new PendingResult<>(Status.SUCCESS);
    }

    /** A missing answer (the user backed out) is a failed result, never an exception. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInResult.SIGN_IN_CANCELLED, "cancelled"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, null), Status.SUCCESS);
    }
}
