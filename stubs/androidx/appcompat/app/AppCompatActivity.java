// Stand-in for AndroidX AppCompat's AppCompatActivity, which Maven Central does not serve:
// MainActivity calls only android.app.Activity's members, so the plain Activity does its work.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
