/*
 * Describes one dialog for the controller: id is what dismiss matches, screenRatio styles the
 * dialog, and contentBuilder fills it in.
 */
package cn.lanrivio.sdk.dialog

import cn.lanrivio.sdk.dialog2.CustomDialog

data class DialogRequest(
    val id: String,
    val priority: Int,
    //对应自定义弹窗样式
    val screenRatio: ScreenRatio,
    //配置弹窗内容的回调函数
    val contentBuilder: (CustomDialog) -> Unit
) {
    override fun toString(): String {
        return "DialogOptions(id=$id, priority=$priority, screenRatio=$screenRatio, contentBuilder=$contentBuilder)"
    }
}
