/*
 * Reformats an activation code in an EditText as the user types. The returned TextWatcher strips
 * every hyphen and puts one back before each fourth character. It writes the result back only when
 * that differs from the current text, and guards against running again on its own change.
 */
package formatter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a typed activation code in groups of four characters joined by hyphens.
 */
public class CodeFormatter {
    private static final int GROUP = 4;

    public static TextWatcher watcher(final EditText editText) {
        return new TextWatcher() {
            // Set while this watcher rewrites the text, because s.replace fires afterTextChanged
            // again on the same watcher; without the flag that call would recurse.
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String plain = s.toString().replace("-", "");
                StringBuilder grouped = new StringBuilder();
                for (int i = 0; i < plain.length(); i++) {
                    // For "ABCDEFGHI" this adds hyphens before indexes 4 and 8, giving
                    // "ABCD-EFGH-I"; no hyphen ever leads or trails.
                    if (i > 0 && i % GROUP == 0) {
                        grouped.append('-');
                    }
                    grouped.append(plain.charAt(i));
                }
                if (!grouped.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), grouped);
                    editText.setSelection(s.length());
                    formatting = false;
                }
            }
        };
    }
}
