package cn.lanrivio.sdk.ads;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Google 登录回调接口
 */
public interface CredentialListener {

    /**
     * 登录成功
     * @param credential GoogleIdTokenCredential
     */
    void onCredentialReceived(GoogleIdTokenCredential credential, String nonce);

    /**
     * 登录失败
     * @param message 错误信息
     */
    void onError(String message);

    /**
     * 用户取消登录
     */
    void onCancel();
}
