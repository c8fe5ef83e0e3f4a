/*
 * Base holder for grid cells. It reads the session config once when created, and MediaAdapter
 * reassigns both listener fields on every bind, so they hold the adapter's current values.
 */
package cn.lanrivio.sdk.adapter2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.session.SelectorSession
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.interfaces.OnMediaItemClickListener

abstract class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val selectorConfig: SelectorConfig = SelectorSession.instance.session().config

    var clickListener: OnMediaItemClickListener? = null
    var dataProvider: MediaAdapter.DataProvider? = null

}
