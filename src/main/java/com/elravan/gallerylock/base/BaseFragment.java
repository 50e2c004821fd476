/*
 * Gives fragments a typed view lookup inside a root view, short toasts and one tracked progress
 * dialog, which onDestroyView dismisses.
 */
package com.elravan.gallerylock.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
    protected ProgressDialog progressDialog;

    protected <T extends View> T findViewInRoot(View rootView, int findId) {
        return (T) rootView.findViewById(findId);
    }

    protected void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    protected void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    protected void showProgress(Context context, String title, String message) {
        this.progressDialog = ProgressDialog.show(context, title, message);
    }

    /**
     * Hiding here keeps the fragment's dialog from outliving its view; hideProgress nulls the
     * field, so a later call does nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideProgress();
    }
}
