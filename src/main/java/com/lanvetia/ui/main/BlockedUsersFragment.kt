/*
 * Lists the blocked users for the current token in a single-column list and lets the user unblock
 * one after a confirmation dialog. MainViewModel is taken from the activity, so its token LiveData
 * is shared with the activity's other screens. Each non-empty token calls getBlockedUsers, which
 * builds a BlockedUserAdapter and registers this fragment as its click listener. A tap goes
 * through onItemClicked to showAlert, whose OK button calls unblockUser; when that request
 * answers, the list is fetched again and a notice dialog is shown. The activity's iv_loader image
 * is shown before each request and hidden when its LiveData answers.
 */
package com.lanvetia.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvetia.R
import com.lanvetia.adapters.BlockedUserAdapter
import com.lanvetia.data.model.blockUser.BlockUserResponse
import com.lanvetia.data.model.blockUser.BlockedUser

/**
 * Implements the adapter's click callback so that tapped rows come back to onItemClicked.
 */
class BlockedUsersFragment : Fragment(),BlockedUserAdapter.OnItemClickListener {
    private lateinit var viewModel: MainViewModel
    private var layoutManager: GridLayoutManager? = null
    private var mAdapter : BlockedUserAdapter? = null
    private var blockedUsersDataList: ArrayList<BlockedUser>? = null
    val TAG = "BlockedUsersFragment"
    /**
     * Empty until the token observer runs; getBlockedUsers and unblockUser send whatever value it
     * holds when they are called.
     */
    private var mToken: String = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_blocked_users, container, false)
        if (activity != null) {
            // Scoped to the activity, so this fragment gets the same MainViewModel instance, and
            // the same token LiveData, as the activity and its other fragments.
            val model = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
            if (model != null) {
                viewModel = model
                // A span count of 1 makes the grid a single vertical column.
                layoutManager = GridLayoutManager(activity, 1)
                root.findViewById<RecyclerView>(R.id.rvBlockedUsers)?.layoutManager = layoutManager
                // Loads only once a non-empty token arrives; every later non-empty token value
                // reloads the list. Follows the view, so a recreated view adds no second observer.
                viewModel.token.observe(viewLifecycleOwner, Observer<String>{ s->
                    mToken = s
                    Log.e(TAG, "mToken received")
                    if(mToken.isNotEmpty()){
                        getBlockedUsers()
                    }
                })
                return root
            }
        }
        // Reached when there is no activity or no model; in that case no view is returned.
        throw Exception("Invalid Activity")

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items that the activity or other fragments added, so only
        // menu_empty's items remain.
        menu.clear()
        inflater.inflate(R.menu.menu_empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun getBlockedUsers(){
        // The loader is part of the activity layout, not this fragment's view, so it is looked up
        // through activity.
        activity!!.findViewById<ImageView>(R.id.iv_loader).visibility= View.VISIBLE
        viewModel.getBlockedUsers(mToken)?.observe(this,
            Observer<List<BlockedUser>?> { list ->
                Log.e(TAG, "blockedUsers ==== $list")
                activity!!.findViewById<ImageView>(R.id.iv_loader).visibility= View.GONE
                // Null shows the empty-state layout. Any non-null list, even an empty one, shows
                // the RecyclerView and hides llNoBlockedUsers.
                if (list != null) {
                    view!!.findViewById<RecyclerView>(R.id.rvBlockedUsers).visibility=View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.llNoBlockedUsers).visibility=View.GONE
                    // A new adapter is built on every emission instead of updating the old one, so
                    // the click listener has to be set again each time.
                    mAdapter =  BlockedUserAdapter(
                        activity!!,
                        list
                    )
                    mAdapter!!.setOnItemClickListener(this)
                    view!!.findViewById<RecyclerView>(R.id.rvBlockedUsers).adapter = mAdapter
                }else{
                    view!!.findViewById<RecyclerView>(R.id.rvBlockedUsers).visibility=View.GONE
                    view!!.findViewById<LinearLayout>(R.id.llNoBlockedUsers).visibility=View.VISIBLE
                }

        })
    }
    override fun onItemClicked(blockedUser: BlockedUser) {
        Log.e(TAG, "onItemClicked")
        Log.e(TAG, "blockedUser.blocked_user_id = ${blockedUser.blocked_user_id}")
        Log.e(TAG, "blockedUser.username = ${blockedUser.username}")
        var title = getString(R.string.unblock_user)
        // The username fills the placeholder in unblock_user_confirm.
        var body = getString(R.string.unblock_user_confirm, blockedUser.username)
        val btnUnblock = getString(R.string.ok)
        val btnCancel = getString(R.string.cancel)
        showAlert(blockedUser,title, body, btnUnblock, btnCancel)
    }
    private fun showAlert(blockedUser:BlockedUser,title: String, body: String, btnPositive: String, btnNegative: String? = null) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)
            .setMessage(body)
            .setPositiveButton(
                btnPositive
            ) { di, i ->
                if(title == getString(R.string.unblock_user)){
                    unblockUser(blockedUser)
                }
            }

        if (btnNegative != null)
            builder.setNegativeButton(
                btnNegative
            ) { dialogInterface, _ ->

            }

        val dialog = builder.create()
        // The dialog ignores back and outside taps, so the user has to press a button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun unblockUser(blockedUser:BlockedUser) {
        activity!!.findViewById<ImageView>(R.id.iv_loader).visibility= View.VISIBLE
        // Sends the blocked user's id as a string together with the current token.
        viewModel.blockUser(mToken, blockedUser.blocked_user_id.toString())?.observe(this,
            Observer<BlockUserResponse> { blockedUserResponse ->
                Log.e(TAG, "blockedUserResponse ==== $blockedUserResponse")
                activity!!.findViewById<ImageView>(R.id.iv_loader).visibility= View.GONE
                // A null response leaves the list and dialogs unchanged. Otherwise the list is
                // reloaded and a notice is shown.
                if (blockedUserResponse != null) {
                    getBlockedUsers()
                    showAlert(blockedUser,getString(R.string.user_unblocked),getString(R.string.user_unblocked_msg),getString(R.string.ok),getString(R.string.cancel))
                }
            })
    }


}
