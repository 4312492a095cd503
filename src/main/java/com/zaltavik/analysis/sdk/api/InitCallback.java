package com.zaltavik.analysis.sdk.api;

/**
 * Only initWithCallback passes an instance of this to start; the other init entry points pass
 * null.
 */
public interface InitCallback {

    void doSomethingAfterInit();

    /**
     * 该方法实现了子类的异步任务调用，请在该方法内做耗时任务。
     * <p>例如：注册或者设置各类监听器，集成LD或FB等</p>
     * @param key
     * @param channel
     */
    void doBackgroundOnInting(final String key, final String channel);

    /**
     * 是否是推广包
     */
    boolean isApkPromotion();

}
