package tv.lorvizo.mac

import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.data.EventLog

/**
 * failures is a shared Ref box, so every holder sees changes made through it.
 */
internal class AdultHubDrive51Check4(
    private val failures: Ref.IntRef,
    private val log: EventLog,
) : Function2<String, Boolean, Unit> {
    override fun invoke(label: String, ok: Boolean) = _adultHubDrive1.invokeSuspendCheck(failures, log, label, ok)
}
