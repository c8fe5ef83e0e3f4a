/*
 * Holds process-wide LiveData channels for heartbeat, session messages, customer-service messages
 * and the service list. Each channel is exposed read-only, and its matching post method pushes
 * values with postValue, so any thread can publish and observers get the latest value on the main
 * thread. Errors are kept per work name, each in its own MutableLiveData, created on the first
 * error posted for that name.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cn.lanrivio.sdk.model.CustomerServiceModel
import cn.lanrivio.sdk.model.ErrorModel
import cn.lanrivio.sdk.model.UserHeartbeatModel

object LiveDataHub {
    private val sessionCache: MutableMap<String, Any> = mutableMapOf()
    // 心跳
    private val heartbeatData = MutableLiveData<UserHeartbeatModel>()
    /**
     * Typed as read-only LiveData so that only the post methods in this object can change the
     * value.
     */
    val heartbeat: LiveData<UserHeartbeatModel> = heartbeatData

    // 会话消息
    private val messageListData = MutableLiveData<List<Any>>()
    val messages: LiveData<List<Any>> = messageListData

    // 客服消息
    private val customerServiceData = MutableLiveData<CustomerServiceModel>()
    val customerServiceMessages: LiveData<CustomerServiceModel> = customerServiceData

    // 服务列表
    private val serviceListData = MutableLiveData<List<Any>>()
    val serviceList: LiveData<List<Any>> = serviceListData

    fun postServiceList(list: List<Any>) {
        // postValue hands the value to the main thread; if several posts arrive before it runs,
        // observers only see the last one.
        serviceListData.postValue(list)
    }

    fun postHeartbeat(heartbeatModel: UserHeartbeatModel) {
        heartbeatData.postValue(heartbeatModel)
    }

    fun postMessages(msgModel: List<Any>) {
        messageListData.postValue(msgModel)
    }

    fun postCustomerServiceMessage(msgModel: CustomerServiceModel) {
        customerServiceData.postValue(msgModel)
    }

    // 错误（按 workName 维护独立的 MutableLiveData）
    private val errorDataByWork = mutableMapOf<String, MutableLiveData<ErrorModel>>()

    fun postError(workName: String, errorModel: ErrorModel) {
        // getOrPut creates the holder with the placeholder ErrorModel(-1, "") the first time a
        // work name posts an error, and later posts for that name reuse the same holder.
        val liveData = errorDataByWork.getOrPut(workName) { MutableLiveData(ErrorModel(-1, "")) }
        liveData.postValue(errorModel)
    }

    fun initialize(context: Context) {

    }
}
