/*
 * Declares hooks that a host activity forwards at creation, resume, destruction and configuration
 * change, each receiving that activity.
 */
package cn.lanrivio.sdk.base

import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity

interface LifecycleInterface {
    fun onCreate(activity: AppCompatActivity)
    fun onResume(activity: AppCompatActivity)
    fun onDestroy(activity: AppCompatActivity)
    fun onConfigureChanged(activity: AppCompatActivity, newConfig: Configuration)
}
