package cn.lanrivio.sdk.ads;

public interface ResultHandler {

    /**
     * One method receives every login outcome, so success and failure arrive through the same
     * call.
     */
    void onResult(LoginOutcome loginOutcome);
}
