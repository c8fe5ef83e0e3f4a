/*
 * Loads the privacy agreement: fetchPrivacy calls RemoteApi on the IO dispatcher inside
 * viewModelScope, then publishes success data to result and failures to error. Each call starts a
 * new request, and the coroutine ends when the ViewModel is cleared.
 */
package cn.lanrivio.sdk.login_viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.lanrivio.sdk.account.RemoteApi
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.PrivacyModel
import cn.lanrivio.sdk.network.ApiResult
import cn.lanrivio.sdk.livedata.EventLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyViewModel : ViewModel() {

    private val repository = RemoteApi()

    private val _result = MutableLiveData<PrivacyModel>()

    private val _error = EventLiveData<ErrorModel>()

    val error: LiveData<ErrorModel> = _error

    val result: LiveData<PrivacyModel> = _result

    fun fetchPrivacy() {
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) {
                try {
                    repository.requestPrivacyAgreement()
                } catch (e: Exception) {
                    // A thrown exception becomes a Failure with code -1, so it reaches error the
                    // same way a failed response does.
                    ApiResult.Failure(-1, "网络请求超时或发生异常")
                }
            }
            when (res) {
                is ApiResult.Success -> {
                    _result.postValue(res.data)
                }
                is ApiResult.Failure -> {
                    // The Failure code and message go unchanged into ErrorModel, and any other
                    // ApiResult kind publishes nothing.
                    _error.postValue(ErrorModel(res.code, res.msg))
                }
                else -> {}
            }
        }
    }
}
