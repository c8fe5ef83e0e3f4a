package cn.lanrivio.sdk.coroutine;

import kotlin.coroutines.Continuation;

/**
 * 可挂起任务抽象类
 * 定义了协程环境下的任务执行接口
 */
public abstract class SuspendTask {
    
    /**
     * 带时间参数的挂起方法
     *
     * @param delay 时间值
     * @param unit 整型参数
     * @param continuation 协程续体
     * @return 挂起结果
     */
    public abstract Object runFor(long delay, int unit, Continuation continuation);
    
    /**
     * 无参数的挂起方法
     *
     * @param continuation 协程续体
     * @return 挂起结果
     */
    public abstract Object run(Continuation continuation);
    
    /**
     * 带时间参数和两个整型参数的挂起方法
     *
     * @param timeout 时间值
     * @param unit 整型参数
     * @param successCode 整型参数
     * @param continuation 协程续体
     * @return 挂起结果
     */
    public abstract Object runForLimited(long timeout, int unit, int successCode, Continuation continuation);
}
