/*
 * Shares one Moshi instance, with reflection-based Kotlin adapters, for JSON conversion across the
 * package.
 */
package cn.lanrivio.sdk.ads

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

// 利用 Moshi 建立一個全域單例，專用來處理 JSON 型別轉換
object MoshiProvider {
    val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
}
