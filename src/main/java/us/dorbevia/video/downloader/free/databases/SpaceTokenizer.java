/*
 * Tokenizer that splits suggestion text at spaces: a token starts after the last space before the
 * cursor, ends at the text's end, and gets one trailing space when completed.
 */
package us.dorbevia.video.downloader.free.databases;

import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the text of the suggestion box into space-separated tokens.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    public int findTokenEnd(CharSequence text, int cursor) {
        return text.length();
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walks back until the preceding character is a space; for "foo ba" with cursor 6 it stops
        // at 4.
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    public CharSequence terminateToken(CharSequence text) {
        if (text.charAt(text.length() - 1) != ' ') {
            return text + " ";
        } else {
            return text;
        }
    }

}
