/*
 * Maps each page kind to a fragment factory, so a caller picks a FragmentType and passes a Bundle
 * to get a ready BaseFragment. createFragment switches on the constant and hands the Bundle to
 * that fragment's newInstance.
 */
package cn.lanrivio.sdk.dialog;

import android.os.Bundle;

import cn.lanrivio.sdk.bind.BaseFragment;
import cn.lanrivio.sdk.bind.BindThirdPartyFragment;
import cn.lanrivio.sdk.bind.ImageViewerFragment;
import cn.lanrivio.sdk.bind.MainLoginFragment;
import cn.lanrivio.sdk.lifecycle.FullScreenVideoViewerFragment;
import cn.lanrivio.sdk.lifecycle.FullScreenWebFragment;
import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FragmentType {
    FULL_SCREEN_WEB,               // 全屏网页
    FULL_SCREEN_WEB_PAY,              // 充值
    ACCOUNT_BIND_THIRD_PARTY,               // 第三方账户设置页面
    FRAGMENT_MAIN_LOGIN, //  登录
    FRAGMENT_FULL_IMAGE_VIEWER, //  图片
    FRAGMENT_FULL_VIDEO_VIEWER; //  视频


    /**
     * Read-only list of all six constants in declaration order, built once from values().
     */
    private static final EnumEntries<FragmentType> PAGE_ENTRIES = EnumEntriesKt.enumEntries(FragmentType.values());

    public BaseFragment createFragment(Bundle args) {
        switch (this) {
            case FRAGMENT_MAIN_LOGIN:
                return MainLoginFragment.Companion.newInstance(args);
            case FULL_SCREEN_WEB:
                return FullScreenWebFragment.Companion.newInstance(args);
            case FRAGMENT_FULL_VIDEO_VIEWER:
                return FullScreenVideoViewerFragment.Companion.newInstance(args);
            case FRAGMENT_FULL_IMAGE_VIEWER:
                return ImageViewerFragment.Companion.newInstance(args);
            case FULL_SCREEN_WEB_PAY:
                // Same factory as FULL_SCREEN_WEB, so anything that sets the payment page apart
                // from a plain web page has to travel in args.
                return FullScreenWebFragment.Companion.newInstance(args);
            case ACCOUNT_BIND_THIRD_PARTY:
                return BindThirdPartyFragment.Factory.newInstance(args);
            default:
                // Reached only if a constant has no case of its own. This throws Kotlin's
                // exception for a when expression in which no branch matched.
                throw new NoWhenBranchMatchedException();
        }
    }
}
