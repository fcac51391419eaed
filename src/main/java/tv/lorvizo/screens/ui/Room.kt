package tv.lorvizo.screens.ui

/** Shows or hides the sidebar, kept for the next start. */
fun toggleSidebar(app: AppState) {
    app.layout.sidebarShut = !app.layout.sidebarShut
    app.layout.save()
    app.layoutTick++
}

/** Shows or hides the groups: Live TV keeps its choice for the next start, the film pages for now. */
fun toggleGroups(app: AppState) {
    if (app.page == Page.LiveTv) {
        app.layout.liveGroupsShut = !app.layout.liveGroupsShut
        app.layout.save()
        app.layoutTick++
    } else app.vodGroupsOpen = !app.vodGroupsOpen
}

/** Whether the guide is on screen (Live TV, nothing over it). */
val AppState.guideShown: Boolean
    get() = page == Page.LiveTv && routeOf(Page.LiveTv) == null && watching == null && !filled && multi == null

/** The guide's zoom: 1 shows more detail (fewer hours), -1 more hours, 0 the usual. */
fun AppState.zoomGuide(by: Int) {
    guideHours = if (by == 0) AppState.GUIDE_HOURS else (guideHours - by).coerceIn(1, 8)
}
