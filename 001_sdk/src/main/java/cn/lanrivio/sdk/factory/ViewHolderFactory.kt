/*
 * Builds view-holder objects for a requested class around a given View, using direct constructors
 * for five known holder types and reflection for any other class.
 */
package cn.lanrivio.sdk.factory

import android.view.View

import cn.lanrivio.sdk.ui.BannerViewHolder
import cn.lanrivio.sdk.ui.CardViewHolder
import cn.lanrivio.sdk.ui.ImageViewHolder
import cn.lanrivio.sdk.ui.ListViewHolder
import cn.lanrivio.sdk.ui.TextViewHolder

// 视图持有者工厂，负责创建视图持有者实例
class ViewHolderFactory {
    /**
     * Branches are tested top to bottom and the first type that targetClass equals or extends
     * wins, so a subclass of TextViewHolder still gets a plain TextViewHolder, not the subclass.
     */
    fun createViewHolder(targetClass: Class<*>, view: View): Any {
        when {
            TextViewHolder::class.java.isAssignableFrom(targetClass) -> {
                return TextViewHolder(view)
            }
            ImageViewHolder::class.java.isAssignableFrom(targetClass) -> {
                return ImageViewHolder(view)
            }
            ListViewHolder::class.java.isAssignableFrom(targetClass) -> {
                return ListViewHolder(view)
            }
            CardViewHolder::class.java.isAssignableFrom(targetClass) -> {
                return CardViewHolder(view)
            }
            BannerViewHolder::class.java.isAssignableFrom(targetClass) -> {
                return BannerViewHolder(view)
            }
            // 尝试通过构造函数创建
            else -> {
                try {
                    // The fallback needs a constructor taking exactly one View; a missing
                    // constructor or an exception thrown inside it is not wrapped in
                    // RuntimeException and reaches the caller as is.
                    val discoveredConstructor = targetClass.getDeclaredConstructor(View::class.java)
                    // Allows private or package-private constructors to be used.
                    discoveredConstructor.isAccessible = true
                    return discoveredConstructor.newInstance(view)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $targetClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $targetClass", e)
                }
            }
        }
    }
}
