package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The token entry field of the new chat screen. All token handling (addObject, getObjects,
 * setTokenListener, setTokenClickStyle, performBestGuess, allowCollapse) and the nested
 * TokenListener and TokenClickStyle types come from the tokenautocomplete library's view.
 */
public abstract class TokenCompleteTextView<T> extends com.tokenautocomplete.TokenCompleteTextView<T> {

    public TokenCompleteTextView(Context context) {
        super(context);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
