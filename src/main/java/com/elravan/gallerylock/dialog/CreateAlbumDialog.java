/*
 * Nothing is bound until the caller sets a layout containing albumNameInput, createAlbumOk and
 * createAlbumCancel. OK closes the dialog and then calls the callback; cancel closes it without
 * calling anything.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.elravan.tool.gallerylock.R;

/**
 * Asks for the name of a new album. The caller hands in layout_create_album, whose views are bound
 * in setContentView; the name is passed on trimmed, and the caller decides what to do with it.
 */
public class CreateAlbumDialog extends Dialog {

    private AlbumNameCallback callback;

    public interface AlbumNameCallback {
        void onNameEntered(String name);
    }

    public CreateAlbumDialog(Context context, AlbumNameCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The field is read only when OK is tapped, so the text at that moment is what gets
        // passed.
        final EditText nameInput = (EditText) findViewById(R.id.albumNameInput);
        findViewById(R.id.createAlbumOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    // An input of only spaces arrives as "", and "  Trips " arrives as "Trips";
                    // empty names are not rejected here.
                    callback.onNameEntered(nameInput.getText().toString().trim());
                }
            }
        });
        findViewById(R.id.createAlbumCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
