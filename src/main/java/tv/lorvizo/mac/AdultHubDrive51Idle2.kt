package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import kotlin.jvm.internal.Ref

/**
 * clock is a shared Ref box, so its value carries across calls and holders.
 */
internal class AdultHubDrive51Idle2(
    private val clock: Ref.LongRef,
    private val scene: ImageComposeScene,
) : suspend (Long) -> Unit {
    override suspend fun invoke(ms: Long) = _adultHubDrive1.invokeSuspendIdle(clock, scene, ms)
}
