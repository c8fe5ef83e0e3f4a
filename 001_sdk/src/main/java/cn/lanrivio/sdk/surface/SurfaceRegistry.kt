/*
 * Maps scenario strings to the fragment a surface shows; an unregistered scenario returns null,
 * which SurfaceLauncher logs.
 */
package cn.lanrivio.sdk.surface

import cn.lanrivio.sdk.dialog.FragmentType

internal object SurfaceRegistry {
    private val scenarioFragments: Map<String, FragmentType> = mapOf(
        "main_login" to FragmentType.FRAGMENT_MAIN_LOGIN,
        "account_bind_third_party" to FragmentType.ACCOUNT_BIND_THIRD_PARTY
    )

    fun findFragment(scenario: String): FragmentType? = scenarioFragments[scenario]
}
