// Stand-in for androidx.appcompat's AppCompatActivity: the served AAR's resources can't be linked by
// Debian's aapt, and MainActivity calls only members of android.app.Activity.
package androidx.appcompat.app;

/**
 * Extends Activity directly with no members, unlike androidx, where AppCompatActivity extends
 * FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
