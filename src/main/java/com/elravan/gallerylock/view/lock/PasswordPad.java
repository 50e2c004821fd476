/*
 * Builds a four-row keypad in code beneath a row of four dot characters, one filled dot per digit
 * typed. Each button carries its key text as its tag. onClick appends a digit, or removes the last
 * one on the back key; once four digits are held, it clears the entry and redraws the dots before
 * handing the code to the listener.
 */
package com.elravan.gallerylock.view.lock;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A digit keypad above a row of dots, one per digit typed. After the fourth digit the code goes
 * to the listener and the pad is cleared for the next entry.
 */
public class PasswordPad extends LinearLayout implements View.OnClickListener {

    public interface PasswordViewListener {
        void onPasswordEntered(String pass);
    }

    private static final int LENGTH = 4;
    /**
     * An empty key becomes a plain spacer View, which keeps 0 in the middle column of the last
     * row.
     */
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "⌫"}};

    private final PasswordViewListener listener;
    private final TextView dotsText;
    private String entry = "";

    public PasswordPad(Context context, PasswordViewListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        dotsText = new TextView(context);
        dotsText.setGravity(Gravity.CENTER);
        dotsText.setTextSize(32);
        addView(dotsText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (String[] row : KEYS) {
            LinearLayout rowLayout = new LinearLayout(context);
            for (String key : row) {
                // Only Buttons get a tag and the click handler, so the blank cell never reaches
                // onClick.
                View cell = key.length() == 0 ? new View(context) : new Button(context);
                if (cell instanceof Button) {
                    ((Button) cell).setText(key);
                    cell.setTag(key);
                    cell.setOnClickListener(this);
                }
                // Width 0 with weight 1 splits each row into three equal columns.
                rowLayout.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showDots();
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        if ("⌫".equals(key)) {
            // Back on an empty entry does nothing.
            if (entry.length() > 0) {
                entry = entry.substring(0, entry.length() - 1);
            }
        } else {
            entry += key;
        }
        showDots();
        // The entry never grows past four digits, because this check runs after every digit and
        // clears it on the fourth.
        if (entry.length() == LENGTH) {
            String pass = entry;
            // The pad is cleared before the callback, so whatever the listener does next, the pad
            // already shows four empty dots.
            entry = "";
            showDots();
            // The listener is called without a null check, so the constructor must receive a
            // listener.
            listener.onPasswordEntered(pass);
        }
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            dots.append(i < entry.length() ? "●" : "○");
        }
        dotsText.setText(dots);
    }
}
