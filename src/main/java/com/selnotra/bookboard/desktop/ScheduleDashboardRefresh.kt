package com.selnotra.bookboard.desktop

import kotlinx.coroutines.delay

/** After a settle delay, refresh the active dashboard sub-tab if the user has not moved on. */
internal suspend fun scheduleDashboardRefresh(
    model: AppModel,
    settleMs: Long,
    forTab: DashTab,
) {
    delay(settleMs)
    // The user switched tabs during the delay, so skip the refresh.
    if (model.dashTab != forTab) return
    model.loadDashboard(true)
}
