package tv.lorvizo.mac

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.awt.event.KeyEvent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.ui.App
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.GroupBrowserState

private object ProfileDiscoveryRehearsal {

    private suspend fun escapeTo(
        window: Ref.ObjectRef<ComposeWindow>,
        windowCreated: Ref.BooleanRef,
        targetedKeys: Ref.BooleanRef,
        proof: MutableList<String>,
        dir: File,
        appDelegate: MutableState<AppState>,
        tag: String,
    ) {
        key(window, windowCreated, targetedKeys, proof, dir, KeyEvent.VK_ESCAPE)
        until(
            dir,
            windowCreated,
            window,
            appDelegate,
            proof,
            "Escape closes preview and restores $tag",
            { escapeRestored(tag, appDelegate, window) },
        )
    }

    /**
     * Passing null clears the saved account. The field lookup throws if the saved property is not
     * a delegated property.
     */
    private fun saveAccount(appDelegate: MutableState<AppState>, saved: Account.Saved?) {
        // The account keeps its saved value in a private delegate, so it is written through reflection.
        val declaredField = appDelegate.value.account.javaClass
            .getDeclaredField("saved\$delegate")
            .apply { isAccessible = true }
        (declaredField.get(appDelegate.value.account) as MutableState<Account.Saved?>).value = saved
    }

    @Composable
    private fun focusedApp(
        focus: FocusRequester,
        appDelegate: MutableState<AppState>,
        language: State<Words>,
    ) {
        // focusRequester comes before focusable so the requester attaches to this Box's focus
        // target and the Box can hold key focus.
        Box(
            Modifier.fillMaxSize().focusRequester(focus).focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keying on the state object and the language tag discards App's remembered state
            // whenever either changes, so App is rebuilt from scratch.
            key(appDelegate.value, language.value.tag) { App(appDelegate.value) {} }
        }
    }

    /**
     * Two snapshots compared with == show whether any of these values changed. A null channel id
     * means there is no live channel.
     */
    private fun behind(
        browser: GroupBrowserState,
        opens: AtomicInteger,
        appDelegate: MutableState<AppState>,
    ): List<Any?> = listOf(
        appDelegate.value.page,
        appDelegate.value.column,
        appDelegate.value.groupId,
        appDelegate.value.highlighted,
        appDelegate.value.guideKeys,
        appDelegate.value.guideFrom,
        appDelegate.value.timeTravel,
        appDelegate.value.typedNumber,
        appDelegate.value.filled,
        appDelegate.value.live.channel?.id,
        browser.cursor,
        browser.expanded,
        browser.query,
        opens.get(),
    )

}
