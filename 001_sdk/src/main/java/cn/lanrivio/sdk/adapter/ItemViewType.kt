/*
 * The row kinds of AccountLoginAdapter: a saved account, or the trailing "add account" footer.
 * viewType is what getItemViewType returns, so it runs from 0 to the number of kinds minus one.
 */
package cn.lanrivio.sdk.adapter

enum class ItemViewType(val viewType: Int) {
    NORMAL(0),
    FOOTER(1)
}
