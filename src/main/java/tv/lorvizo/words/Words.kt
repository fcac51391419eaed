/*
 * Holds every string the app shows as nested groups of constructor parameters whose defaults are
 * the English text. A language is therefore one Words call with named arguments for the strings it
 * has. Strings that take a value are functions rather than templates, so each language can order
 * the words itself: couldntCheckForUpdates gives the short sentence when the reason is null or
 * blank and appends the reason otherwise. English is the instance that passes nothing but its tag.
 * w reads Languages.current on every access, so callers never hold a stale Words, and getLocale
 * turns a Words into a Locale for formatting.
 */
package tv.lorvizo.words

import java.util.Locale

/**
 * Everything the app says, in one language, by group. A language gives the strings it has
 * and keeps English for the rest. [ready] is false while a language is still being written:
 * it is then offered only in dev builds and to accounts let into it (see [Languages.resolve]).
 */
class Words(
    /** BCP 47 tag: "en", "de", "pt-BR". */
    val tag: String,
    val ready: Boolean = true,
    val app: App = App(),
    val account: Account = Account(),
    val help: Help = Help(),
    val controls: Controls = Controls(),
    val home: Home = Home(),
    val common: Common = Common(),
) {
    /** Menus and windows. */
    class App(
        val menuGo: String = "Go",
        val menuView: String = "View",
        val menuPlayback: String = "Playback",
        val menuPlaylist: String = "Playlist",
        val menuHelp: String = "Help",
        val find: String = "Find",
        val fillTheWindow: String = "Fill the Window",
        val enterFullScreen: String = "Enter Full Screen",
        val leaveFullScreen: String = "Leave Full Screen",
        val keepOnTop: String = "Keep on Top",
        val menuPictureInPicture: String = "Picture in Picture",
        val pipWindowTitle: String = "Picture in Picture",
        val menuShowSidebar: String = "Show Sidebar",
        val menuHideSidebar: String = "Hide Sidebar",
        val showGroups: String = "Show Groups",
        val hideGroups: String = "Hide Groups",
        val guideMoreDetail: String = "Guide: More Detail",
        val guideMoreHours: String = "Guide: More Hours",
        val guideUsualZoom: String = "Guide: Usual Size",
        val playOrPause: String = "Play or Pause",
        val channelUp: String = "Channel Up",
        val channelDown: String = "Channel Down",
        val addAScreen: String = "Add a Screen",
        val leaveMultiView: String = "Leave Multi-View",
        val previousChannel: String = "Previous Channel",
        val backToLive: String = "Back to Live",
        val mute: String = "Mute",
        val reload: String = "Reload",
        val playlistsMenu: String = "Playlists…",
        val whosWatchingMenu: String = "Who's Watching?",
        val signInMenu: String = "Sign In…",
        val sendFeedbackMenu: String = "Send Feedback…",
        val helpFromYourAiMenu: String = "Help from Your AI…",
        val lorvizoHelp: String = "LorviZo Help",
    )

    /** The account pages, and app updates. */
    class Account(
        val couldntCheckForUpdates: (reason: String?) -> String =
            { if (it.isNullOrBlank()) "Couldn't check for updates." else "Couldn't check for updates: $it" },
        val onlyAppUpdatesItself: String = "Only the installed app can update itself.",
        val updateDidntWork: String = "The update didn't work.",
        val restartingLorvizo: String = "Restarting LorviZo…",
        val checkingAppleSignature: String = "Checking Apple's signature…",
        val couldntOpenDownload: String = "Couldn't open the download",
        val downloadHasNoApp: String = "The download has no app in it.",
        val dragToApplications: String = "Drag LorviZo into Applications to finish.",
        val copying: String = "Copying…",
        val couldntCopyNewVersion: String = "Couldn't copy the new version",
        val copiedAppDidntCheckOut: String = "The copied app didn't check out",
        val downloadFailedCode: (code: Int) -> String = { "The download failed (HTTP $it)." },
        val downloadDidntMatchRelease: String = "The download didn't match the release.",
        val newSignatureDoesntCheckOut: String = "The new version's signature doesn't check out",
        val unsignedCopyCantCheck: String = "This copy isn't signed, so it can't check an update.",
        val updateTeamTestCopyCantCompare: String = "This test copy can't compare the update's signer.",
        val updateNotSignedByTeam: String = "The update isn't signed by our team.",
        val notSignedByDeveloperId: String = "The update isn't signed with our Developer ID",
        val notNotarised: String = "The update isn't notarised by Apple",
        val downloadIsntLorvizo: String = "The download isn't LorviZo.",
        val downloadIsntThatBuild: String = "The download isn't the build offered.",
    )

    /** Family Help. */
    class Help(
        val noIDontKnow: String = "No, I Don't Know Them",
        val stopNow: String = "Stop Now",
        val letInForAnHour: (name: String) -> String = { "Let $it In for an Hour" },
        val remove: (name: String) -> String = { "Remove $it" },
    )

    /**
     * Controls, Home and Common each hold a single string so far; a language that leaves a group
     * out gets the whole group in English through the outer constructor's default.
     */
    class Controls(
        val keyboardAndMouse: String = "Keyboard and Mouse",
    )

    class Home(
        val pickYourChannels: String = "Pick Your Channels",
    )

    class Common(
        val back: String = "Back",
    )
}

/**
 * Built with every default and ready left true; Languages starts its flow on this instance and
 * resolve ends on it, so it must carry a value for every string.
 */
val English = Words("en")

/** The words the app speaks now. */
val w: Words get() = Languages.current

/** The locale for [words]: this Mac's own when it speaks that language (so its region counts), else the language alone. */
fun getLocale(words: Words): Locale {
    // Locale.forLanguageTag keeps a tag's region, so "pt-BR" gives language "pt" with region "BR".
    val theirs = Locale.forLanguageTag(words.tag)
    // The JVM's default locale, which stands for the Mac's own region and language settings here.
    val mac = Locale.getDefault()
    // Only the language part is compared: with tag "en" and a Mac set to en_GB the result is
    // en_GB, so British formats apply; with a Mac in de_DE it is plain "en". A tag's own region is
    // dropped whenever the languages match, so "pt-BR" on a pt_PT Mac gives pt_PT.
    return if (mac.language == theirs.language) mac else theirs
}
