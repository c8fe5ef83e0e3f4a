/*
 * Backs a list of saved login accounts. Each row shows the email or user name with an icon for how
 * the account was registered, and one trailing row is used for adding an account. getCount and
 * getItemViewType reserve the position just past the last account for that footer, and getView
 * inflates a different layout for it. Clicks are forwarded to callbacks registered through the two
 * setters.
 */
package cn.lanrivio.sdk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.model.RegisterType
import cn.lanrivio.sdk.model.UserModel

/**
 * Lists the saved accounts, followed by a footer item for adding a new account.
 */
class AccountLoginAdapter(context: Context, accounts: List<UserModel>) :
    ArrayAdapter<UserModel>(context, R.layout.layout_bingo_item_account_login, accounts) {

    /**
     * getCount and getView index this list rather than ArrayAdapter's own items.
     */
    private val accounts: List<UserModel> = accounts

    /**
     * Listeners are read at click time, so setting them after rows are bound still takes effect.
     * While a listener is null, clicks do nothing.
     */
    private var itemClickListener: ((UserModel) -> Unit)? = null
    private var addClickListener: (() -> Unit)? = null

    override fun getCount(): Int {
        // Two accounts give a count of 3: positions 0 and 1 are accounts and 2 is the footer. An
        // empty list gives 0, so the footer is hidden as well.
        return if (accounts.isNotEmpty()) accounts.size + 1 else 0
    }

    // ListView keeps one recycle bin per view type, so both row kinds must be counted here.
    override fun getViewTypeCount(): Int = ItemViewType.entries.size

    override fun getItemViewType(position: Int): Int {
        return if (accounts.isNotEmpty() && position == accounts.size) {
            ItemViewType.FOOTER.viewType
        } else {
            ItemViewType.NORMAL.viewType
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // The footer click listener is set again on every call, including for recycled views.
        if (getItemViewType(position) == ItemViewType.FOOTER.viewType) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                    R.layout.layout_bingo_item_add_new_account, parent, false
                )
            }
            view!!.findViewById<ConstraintLayout>(R.id.layout_item_main).setOnClickListener {
                addClickListener?.invoke()
            }
            return view
        }
        // A passed-in view is reused as is, and a new one is inflated only when none is given.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                R.layout.layout_bingo_item_account_login, parent, false
            )
        }
        val userId: TextView = view!!.findViewById(R.id.tv_user_id)
        val historyItem: ConstraintLayout = view.findViewById(R.id.layout_item_main)
        val regTypeIcon: ImageView = view.findViewById(R.id.iv_register_type)
        val userModel = accounts[position]
        // Show the email when set, otherwise the user name.
        val historyId = if (!userModel.email.isNullOrEmpty()) {
            userModel.email
        } else {
            userModel.userName
        }
        userId.text = historyId

        /*
         * Modify the default login icon.
         * */
        val regType = userModel.registerType
        // Google and Facebook registrations get their logos. Any other type, including unknown
        // values, gets the default icon.
        val loginIcon = when {
            regType == RegisterType.GOOGLE.value -> {
                R.drawable.vector_google_logo_g
            }

            regType == RegisterType.FACEBOOK.value -> {
                R.drawable.vector_facebook_logo
            }

            else -> {
                R.drawable.bingo_ic_account_login
            }
        }
        regTypeIcon.setImageResource(loginIcon)
        // The lambda captures this row's userModel, so a recycled view is rebound to its new
        // account on each call.
        historyItem.setOnClickListener {
            itemClickListener?.invoke(userModel)
        }

        return view
    }

    /**
     * Sets on item click listener.
     */
    fun setOnItemClickListener(listener: (UserModel) -> Unit) {
        itemClickListener = listener
    }

    fun setOnAddClickListener(listener: () -> Unit) {
        addClickListener = listener
    }
}
