/*
 * Decides on each call whether to open the purchase screen as a guide. It runs a fixed chain of
 * checks, and the first one that fails logs a reason and returns. The shown count and last shown
 * time persist through PrefDelegate, and the count read at startup limits the guide to once per
 * run. On success it records both values, starts BillingActivity and logs analytics events named
 * by the new count.
 */
package com.lanlera.billing

import androidx.activity.ComponentActivity
import app.core.AppState
import app.core.AppUtils
import billing.BillingManager
import prefs.PrefBatch
import prefs.PrefDelegate

/**
 * Billing 用户引导工具类
 * 职责：管理用户引导显示逻辑，包括时机控制、条件判断、事件统计等
 */
internal object BillingGuide {

    /**
     * 远程配置数据类
     */
    data class BillingConfig(
        val animateIcon: Boolean,
        val userGuide: Boolean,
        val guideMaxTimes: Int,
        val guideIntervalDays: Int
    )

    private var userGuideTimes: Int by PrefDelegate(0)
    private var lastGuideTime: Long by PrefDelegate(0L)
    /**
     * Read once when this object is first initialized, so it keeps the count from the start of
     * this run. A successful guide raises the stored count above it, and the check below then
     * blocks a second guide in the same run.
     */
    private val initialGuideTimes = userGuideTimes

    // ✅ 缓存默认配置，避免每次都重新创建
    private val defaultConfig by lazy { createDefaultConfig() }

    /**
     * 创建默认配置
     */
    private fun createDefaultConfig(): BillingConfig {
        return BillingConfig(
            animateIcon = true,
            userGuide = true,
            guideMaxTimes = 100,
            guideIntervalDays = 1
        )
    }

    /**
     * 获取缓存的默认配置
     */
    private fun getCachedConfig(): BillingConfig = defaultConfig

    /**
     * 显示 Billing 引导
     * @param host 触发引导的 Activity
     * @param billingConfig 远程配置，默认使用缓存的默认配置
     */
    fun showGuide(host: ComponentActivity, billingConfig: BillingConfig = getCachedConfig()) {
        // ✅ 条件：是否为新用户第一次
        if (AppState.launchAppTimes <= 1) {
            AppUtils.logDebug(TAG, "用户引导Billing失败：新用户第一次不引导")
            return
        }

        // ✅ 条件：网络是否可用
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.logDebug(TAG, "用户引导Billing失败：网络不可用")
            return
        }

        // ✅ 条件：是否已经是VIP或者不具备购买条件
        if (BillingManager.isVipAvailable() || !BillingManager.isPurchaseEnabled()) {
            AppUtils.logDebug(TAG, "用户引导Billing失败：已经是VIP或者不具备购买条件")
            return
        }

        // ✅ 条件：远程配置是否开启
        if (!billingConfig.userGuide) {
            AppUtils.logDebug(TAG, "用户引导Billing失败：远程配置已关闭")
            return
        }

        // ✅ 条件：是否未达到次数上限
        if (initialGuideTimes >= billingConfig.guideMaxTimes) {
            AppUtils.logDebug(
                TAG,
                "用户引导Billing失败：次数已达${billingConfig.guideMaxTimes}上限"
            )
            return
        }

        // ✅ 条件：距离上次引导是否超过配置的间隔天数
        val currentTime = AppUtils.currentTimeMillis()
        // Int days times a Long constant gives Long milliseconds, e.g. 1 day is 86,400,000. With
        // the default lastGuideTime of 0, this check passes the first time.
        val intervalMillis = billingConfig.guideIntervalDays * 86400000L  // 天转毫秒
        if (currentTime - lastGuideTime < intervalMillis) {
            AppUtils.logDebug(
                TAG,
                "用户引导Billing失败：距离上次引导时间未超过${billingConfig.guideIntervalDays}天"
            )
            return
        }

        if (initialGuideTimes < userGuideTimes) {
            AppUtils.logDebug(TAG, "用户引导Billing失败：本次启动app已经被引导过了")
            return
        }

        // ✅ 全部条件满足，执行引导
        val guideTimes = initialGuideTimes + 1
        // The count and the time are written together between begin and end.
        PrefBatch.begin()
        userGuideTimes = guideTimes
        lastGuideTime = AppUtils.currentTimeMillis()  // ✅ 记录当前时间
        PrefBatch.end()
        AppUtils.logDebug(TAG, "用户引导Billing成功执行${guideTimes}次")
        BillingActivity.start(host, 1) { r -> logGuide(guideTimes, r) }
        logGuide(guideTimes, "Enter")
    }

    private fun logGuide(guideTimes: Int, status: String) {
        val success = when (status) {
            "Success" -> true
            else -> false
        }
        logGuideEvent(guideTimes, status)
    }

    /**
     * Event names embed the count and the status, e.g. count 3 with Enter gives
     * Iap_MainGuide3_Enter.
     */
    private fun logGuideEvent(guideTimes: Int, status: String) {
        AppState.logEvent("Iap_MainGuide${guideTimes}_${status}")
    }

    private const val TAG = "BillingGuide"
}
