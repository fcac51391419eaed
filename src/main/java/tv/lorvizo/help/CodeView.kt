package tv.lorvizo.help

/** What the Family Help code sheet shows. */
sealed interface CodeView {
    /** [code] is shown, waiting for a helper to redeem it. */
    data class Waiting(val code: String) : CodeView
}
