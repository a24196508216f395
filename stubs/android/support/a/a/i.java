package android.support.a.a;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Stand-in for a shrunken support library's FragmentActivity, handing on to the platform's own
 * Activity and FragmentManager.
 */
public class i extends Activity {

    public FragmentManager e() {
        return getFragmentManager();
    }
}
