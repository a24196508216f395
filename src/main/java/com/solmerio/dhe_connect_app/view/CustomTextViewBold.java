/*
 * A TextView fixed to the app's bold typeface from the shared FontManager, used for emphasised
 * lines such as the dialog's second message.
 */
package com.solmerio.dhe_connect_app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewBold extends TextView {

    public CustomTextViewBold(Context context){
        super(context);
        // The bold typeface is set after super() so it replaces an XML or style typeface, and all
        // three constructors end with the same call.
        this.setTypeface(FontManager.getInstance(context).getBoldTypeface());
    }

    public CustomTextViewBold(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setTypeface(FontManager.getInstance(context).getBoldTypeface());
    }

    public CustomTextViewBold(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontManager.getInstance(context).getBoldTypeface());
    }

}
