/*
 * Maps scenario strings to the fragment a surface shows; an unregistered scenario returns null,
 * which SurfaceLauncher logs.
 */
package cn.lanrivio.sdk.surface

import cn.lanrivio.sdk.dialog.FragmentType as SurfaceFragment

internal object SurfaceRegistry {
    private val scenarioFragments: Map<String, SurfaceFragment> = mapOf(
        "main_login" to SurfaceFragment.FRAGMENT_MAIN_LOGIN,
        "account_bind_third_party" to SurfaceFragment.ACCOUNT_BIND_THIRD_PARTY
    )

    fun findFragment(scenario: String): SurfaceFragment? = scenarioFragments[scenario]
}
