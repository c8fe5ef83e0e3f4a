/*
 * Holds one user's login record, both as a Room row in user_info keyed by userName and as a Moshi
 * JSON object. The helpers only read fields: bindString turns isBindEmail into a localized label,
 * getCallbackInfo packs id, masked email, token and expiry into a JSON string, and isTokenExpired
 * checks the token against the clock.
 */
package cn.lanrivio.sdk.model

import android.text.TextUtils

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.util2.maskEmail
import cn.lanrivio.sdk.session2.ContextProvider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import org.json.JSONObject

/**
 * The JSON key thirdBind fills isBindThird, while other keys match the property names.
 */
@JsonClass(generateAdapter = true)
@Entity(tableName = "user_info")
data class UserModel(
    @PrimaryKey
    val userName: String = "",
    @ColumnInfo
    val nickName: String = "",
    @ColumnInfo
    val token: String = "",
    @ColumnInfo
    val password: String? = "",
    @ColumnInfo
    val passwordEncryptedType: Int = PasswordEncryptedType.NONE.value,
    @ColumnInfo
    val iv: String? = "",
    //当前的模式
    @ColumnInfo
    val mode: String? = "",
    @ColumnInfo
    val headUrl: String? = "",
    //过期时间，当前时间不小于这个时间则过期
    @ColumnInfo
    val expireTime: Long = 0L,
    //邮箱
    @ColumnInfo
    val email: String? = "",
    //是否绑定邮箱
    @ColumnInfo
    val isBindEmail: Int = 0,
    @ColumnInfo
    @Json(name = "thirdBind")
    val isBindThird: Boolean = false,
    @ColumnInfo
    val registerType: String? = RegisterType.ACCOUNT.value,
    /**
     * 最后一次更新时间
     */
    @ColumnInfo
    val lastUpdate: Long = 0L,
) {
    /**
     * 加密用的盐，不存储
     */
    @Ignore
    var salt: String? = null

    /**
     * 用于判断是否是注册行为，不存储
     */
    @Ignore
    var register: Boolean = false

    /**
     * 计算绑定状态描述
     */
    fun bindString(): String {
        val ctx = ContextProvider.context
        val bindOk = ctx.getString(R.string.text_bingo_email_associated)
        val bindFail = ctx.getString(R.string.text_bingo_email_not_associated)
        // Only the value 1 counts as bound, so 0 or any other number gives the not-associated
        // text.
        return if (this.isBindEmail == 1) bindOk else bindFail
    }

    /**
     * 计算返回的信息
     *
     */
    fun getCallbackInfo(): String {
        val loginMap = JSONObject()
        loginMap.put("id", userName)
        // The email is masked before it leaves the model, while the token and expireTime go out
        // unchanged.
        val maskEmail = email.maskEmail()
        loginMap.put("email", maskEmail)
        loginMap.put("token", token)
        loginMap.put("expire", expireTime)
        return loginMap.toString()
    }

    /**
     * 判断token是否过期
     *
     */
    fun isTokenExpired(): Boolean {
        // An empty token counts as expired at any time, and expireTime is compared in
        // milliseconds, so the default 0 or a value equal to now is already expired.
        return TextUtils.isEmpty(token)
            || expireTime <= System.currentTimeMillis()
    }
}
