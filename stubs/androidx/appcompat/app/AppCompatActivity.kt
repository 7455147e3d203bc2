// Stand-in for androidx.appcompat, which no registry here serves.
package androidx.appcompat.app

/**
 * Extends Activity, unlike androidx's FragmentActivity.
 */
open class AppCompatActivity : android.app.Activity()
