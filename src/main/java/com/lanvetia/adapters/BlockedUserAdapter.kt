/*
 * Shows each blocked user's username in a list row and passes taps on that name to one optional
 * listener. Rows are inflated from row_blocked_user, and onBindViewHolder reads the user at the
 * row's position. The item count is the size of the list as given to the constructor.
 */
package com.lanvetia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.R
import com.lanvetia.data.model.blockUser.BlockedUser

class BlockedUserAdapter(
    private val context: Context,
    private val blockedUserDataList: List<BlockedUser>,
) :
    RecyclerView.Adapter<BlockedUserAdapter.BlockedUsersHolder>() {

    /**
     * Stays null until setOnItemClickListener is called, so taps made before then do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    companion object {
        private const val TAG = "VideoAdapter"
    }

    inner class BlockedUsersHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {

        var tvUser: TextView = itemView.findViewById<TextView>(R.id.tvUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUsersHolder {
        return BlockedUsersHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.row_blocked_user,
                    parent,
                    false
                )
        )

    }

    override fun onBindViewHolder(holder: BlockedUsersHolder, position: Int) {
        val blockedUser = blockedUserDataList[position]

        holder.tvUser.text = blockedUser.username

        // The handler is set again on every bind, so a recycled row reports the user it shows now,
        // not the one it was first bound to.
        holder.tvUser.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClicked(blockedUser)
            }
        }
    }

    override fun getItemCount(): Int {
        return blockedUserDataList.size
    }

    public interface OnItemClickListener {
        fun onItemClicked(blockedUser: BlockedUser)
    }
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
}
