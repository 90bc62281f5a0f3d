// Stands in for the removed kotlin-android-extensions synthetic views of login_register_activity:
// the two views LoginRegisterActivity reads, under the old import.
package kotlinx.android.synthetic.main.login_register_activity

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanvetia.R

val Activity.viewpager_main: ViewPager get() = findViewById(R.id.viewpager_main)

val Activity.tabs_main: TabLayout get() = findViewById(R.id.tabs_main)
