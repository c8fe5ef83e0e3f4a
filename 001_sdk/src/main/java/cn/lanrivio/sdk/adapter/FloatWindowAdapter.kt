/*
 * Binds floating-window menu entries from a fixed list into RecyclerView rows, each with a name,
 * an unread marker and an icon loaded by Glide. Each holder is inflated once and looks up its
 * child views up front. onBindViewHolder then fills those views and routes clicks to the
 * onItemClick callback with the row's position and model.
 */
package cn.lanrivio.sdk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.click.ThrottledClickListener
import cn.lanrivio.sdk.model.FloatWindowModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView

/**
 * Shows the entries of the floating window popup.
 */
class FloatWindowAdapter(
    private val mContext: Context,
    private val items: List<FloatWindowModel>,
    private val onItemClick: (Int, FloatWindowModel) -> Unit
) : RecyclerView.Adapter<FloatWindowAdapter.FloatWindowViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FloatWindowViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bingo_floating_view_popup, parent, false)
        return FloatWindowViewHolder(v)
    }

    override fun onBindViewHolder(holder: FloatWindowViewHolder, position: Int) {
        val item = items[position]
        holder.getMsgText().text = item.name
        // The position is captured at bind time and passed to onItemClick along with the item. The
        // click is handled through ThrottledClickListener's onClicked override.
        holder.getMainLayout().setOnClickListener(object : ThrottledClickListener() {
            override fun onClicked(v: View) {
                onItemClick.invoke(position, item)
            }
        })
        // The marker only shows whether there are unread messages. A count of 0 or less hides it,
        // and the number itself is never written to the view.
        holder.getUnreadText().visibility = if (item.unreadMsgCount > 0) View.VISIBLE else View.GONE

        // The bundled logo shows while the icon loads and again if the load fails. The request is
        // tied to mContext rather than to the holder's view.
        Glide.with(mContext)
            .load(item.activeIcon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.bingo_ic_floatview_logo)
                    .error(R.drawable.bingo_ic_floatview_logo)
                    .centerCrop()
            )
            .into(holder.getLogoImage())
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class FloatWindowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * requireNotNull throws IllegalArgumentException when the layout lacks one of these ids. A
         * mismatched layout therefore fails when the holder is created, not later during binding.
         */
        private val msgText: TextView = requireNotNull(itemView.findViewById(R.id.tv_msg))
        private val unreadText: TextView = requireNotNull(itemView.findViewById(R.id.tv_unread))
        private val mainLayout: ConstraintLayout = requireNotNull(itemView.findViewById(R.id.layout_main))
        private val logoImage: ShapeableImageView = requireNotNull(itemView.findViewById(R.id.iv_window_logo))

        fun getMsgText(): TextView = msgText

        fun getUnreadText(): TextView = unreadText

        fun getMainLayout(): ConstraintLayout = mainLayout

        fun getLogoImage(): ShapeableImageView = logoImage
    }
}
