/*
 * Part of the emoji-library stand-in (see EmojiCompatActivity): a row of a few emoji. Tapping one
 * inserts it at the cursor of the edit text that prepareKeyboard gave the activity.
 */
package br.com.instachat.emojilibrary.model.layout;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmojiKeyboardLayout extends LinearLayout {
    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDC4D", "\u2764"};

    public EmojiKeyboardLayout(Context context) {
        this(context, null);
    }

    public EmojiKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (final String emoji : EMOJI) {
            TextView key = new TextView(context);
            key.setText(emoji);
            key.setTextSize(28);
            key.setPadding(16, 16, 16, 16);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmojiEditText editText = activity().emojiEditText;
                    int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
                    int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
                    editText.getText().replace(start, end, emoji);
                }
            });
            addView(key);
        }
    }

    public void prepareKeyboard(EmojiCompatActivity activity, EmojiEditText editText) {
        activity.emojiEditText = editText;
    }

    private EmojiCompatActivity activity() {
        Context context = getContext();
        while (!(context instanceof EmojiCompatActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (EmojiCompatActivity) context;
    }
}
