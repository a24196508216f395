/*
 * A TextView that always uses the app's regular typeface from the shared FontManager, so text in
 * layouts and in CustomDialogFragment matches.
 */
package com.solmerio.dhe_connect_app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context){
        super(context);
        // The typeface is set after super() so it wins over any XML or style typeface, and every
        // constructor repeats the call so inflation and code creation agree.
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

    public CustomTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

}
