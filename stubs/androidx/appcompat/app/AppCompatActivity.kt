// Stand-in for androidx.appcompat, which no registry here serves: MainActivity uses only Activity's own members.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
