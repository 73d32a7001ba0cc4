// Stand-in for the Android support library's FragmentActivity (not served by the registries here):
// the support fragment manager is the framework's own.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
