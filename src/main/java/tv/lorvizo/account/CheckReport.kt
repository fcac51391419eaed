package tv.lorvizo.account

import kotlinx.serialization.Serializable

/** A playlist check: one [Step] a stage ("connection", "account", "channels", "guide", ...). */
@Serializable
data class CheckReport(val steps: List<Step>) {
    /** [state] "ok" | "warn" | "fail"; [fix] what would put it right. */
    @Serializable
    data class Step(val step: String, val state: String, val title: String, val detail: String = "", val fix: Fix? = null)

    /** A fix of [kind] ("address", "format", "guide", ...) setting [value], offered as [label]. */
    @Serializable
    data class Fix(val label: String, val kind: String, val value: String = "")
}
