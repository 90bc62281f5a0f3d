/*
 * Gives a view pager a fixed list of fragments, one page per entry, and picks each tab's title by
 * its position.
 */
package com.lanvetia.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class LoginRegisterPagerAdapter(
        fragmentManager: FragmentManager,
        private val fragments: ArrayList<Fragment>
) :
        FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * The titles assume the register fragment is at index 0 and the login fragment at 1; any other
     * page is titled "Default Tab".
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when(position){
            0-> "Register"
            1-> "Login"

            else -> {
                return "Default Tab"
            }

        }
    }
}
