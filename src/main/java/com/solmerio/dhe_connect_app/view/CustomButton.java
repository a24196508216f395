/*
 * A button that draws its text in the app's regular typeface, taken from the shared FontManager,
 * whichever constructor creates it.
 */
package com.solmerio.dhe_connect_app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        // The typeface is set after super() so it replaces any typeface set by XML attributes or a
        // style, and the same call ends every constructor.
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontManager.getInstance(context).getRegularTypeface());
    }

}
