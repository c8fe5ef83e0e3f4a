/*
 * Relays local log entries to observers through an EventLiveData exposed only as read-only
 * LiveData.
 */
package cn.lanrivio.sdk.login_viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import cn.lanrivio.sdk.model.LocalLogModel
import cn.lanrivio.sdk.livedata.EventLiveData

class LogViewModel(application: Application) : AndroidViewModel(application) {

    private val _logs = EventLiveData<LocalLogModel>()
    val logs: LiveData<LocalLogModel> = _logs

    fun postLog(logModel: LocalLogModel) {
        // postValue delivers on the main thread, so callers on any thread may log.
        _logs.postValue(logModel)
    }
}
