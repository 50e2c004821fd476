/*
 * A dialog with a transparent window background and a centred, full-screen-width layout, in which
 * the layout's cancel view dismisses the dialog once setContentView(int) has inflated it.
 */
package com.elravan.gallerylock.tool.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.tool.gallerylock.R;

public class CancelDialog extends Dialog {

    TextView cancelButton;

    public CancelDialog(Context context) {
        super(context);
        initWindow();
    }

    private void initWindow(){
        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // The screen width times one, so the dialog spans the whole screen width.
        params.width = DisplayUtils.getScreenWidth(getContext())*1;
        params.gravity = Gravity.CENTER;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must contain a TextView with id cancel, or findViewById returns null and the
        // next call throws. Only this int overload wires up the button.
        cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
