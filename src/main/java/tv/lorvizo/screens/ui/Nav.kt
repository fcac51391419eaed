package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/** The app's pages, in the sidebar's order. */
enum class Page(val label: String) {
    Home("Home"),
    LiveTv("Live TV"),
    Movies("Movies"),
    Series("Series"),
    Sports("Sports"),
    Adult("Adult"),
    Search("Search"),
    Settings("Settings"),
    Setup("Setup"),
}

/** Where a page has gone in: a category's grid, or one title's page. */
sealed interface VodRoute {
    data class Category(val id: String, val title: String) : VodRoute
    data class Details(val item: VodItem) : VodRoute
}

/** One place to be: a page and, on it, a route (null: the page's top). */
data class Step(val page: Page, val route: VodRoute?)

/** The sidebar: goes to [page] as it was left, and Back starts again from there. */
fun open(app: AppState, page: Page) = app.startFrom(page, app.routeOf(page).takeIf { page != app.page })

@JvmName("openPage")
fun AppState.open(page: Page) = open(this, page)

/** Opens [item]'s page where the viewer is; Back comes back here. */
fun openTitle(app: AppState, item: VodItem) = app.go(Step(app.page, VodRoute.Details(item)))

@JvmName("openTitleHere")
fun AppState.openTitle(item: VodItem) = openTitle(this, item)
