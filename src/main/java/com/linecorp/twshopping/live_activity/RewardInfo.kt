/*
 * Immutable bundle of reward, merchant and user-count values. As a data class, it gets value-based
 * equality, copy and toString.
 */
package com.linecorp.twshopping.live_activity

data class RewardInfo(
    val id: Int,
    val userName: String,
    val merchantName: String,
    val merchantImageUrl: String,
    val currentLinePoint: String,
    val previousLinePoint: String,
    val rewardEndTimeMillis: Long,
    val currentUserCount: Int,
    val actionUrl: String,
    val liveActivityType: String,
    val appPackageName: String
)
