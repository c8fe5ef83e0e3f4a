/*
 * Creates config, settings, presenter and controller objects by class, constructing four known
 * defaults directly and falling back to a reflective no-argument constructor.
 */
package cn.lanrivio.sdk.factory

import cn.lanrivio.sdk.config.DefaultConfig
import cn.lanrivio.sdk.config.DefaultSettings
import cn.lanrivio.sdk.ui.DefaultController
import cn.lanrivio.sdk.ui.DefaultPresenter

// 实例工厂，负责创建对象实例
class InstanceFactory {
    /**
     * The first matching branch wins, and a subclass of a known default yields an instance of the
     * default class itself, not the subclass.
     */
    fun createInstance(targetClass: Class<*>): Any {
        when {
            DefaultConfig::class.java.isAssignableFrom(targetClass) -> {
                return DefaultConfig()
            }
            DefaultSettings::class.java.isAssignableFrom(targetClass) -> {
                return DefaultSettings()
            }
            DefaultPresenter::class.java.isAssignableFrom(targetClass) -> {
                return DefaultPresenter()
            }
            DefaultController::class.java.isAssignableFrom(targetClass) -> {
                return DefaultController()
            }

            // 尝试无参构造函数创建
            else -> {
                try {
                    // Requires an accessible no-argument constructor; other failures, such as an
                    // exception thrown by that constructor, are not wrapped in RuntimeException.
                    return targetClass.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $targetClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $targetClass", e)
                }
            }
        }
    }
}
