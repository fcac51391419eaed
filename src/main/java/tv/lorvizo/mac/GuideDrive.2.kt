package tv.lorvizo.mac

import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.ui.AppState

fun guideDrive(dir: File, portal: String, server: String) {
    runBlocking {
        var app: AppState = guideApp(portal, server, dir)
        coroutineScope { app.catalog.state.first { it is Catalog.State.Ready } }
        // Wait until every VOD category has its listing loaded.
        coroutineScope {
            while (app.catalog.vodCategories.value.isEmpty()
                || app.catalog.vod.value.size < app.catalog.vodCategories.value.size
            ) {
                delay(200)
            }
        }
        // A second AppState is built only after the first has every listing loaded, and the guide
        // is printed from this second one once it is loaded too.
        app = guideApp(portal, server, dir)
        coroutineScope {
            app.catalog.state.first { it is Catalog.State.Ready }
            // The isEmpty check keeps waiting while no categories exist: with zero categories and
            // zero listings, 0 < 0 alone would end the loop.
            while (app.catalog.vodCategories.value.isEmpty()
                || app.catalog.vod.value.size < app.catalog.vodCategories.value.size
            ) {
                delay(200)
            }
        }
        printGuide(app, dir)
    }
}
