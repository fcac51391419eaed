package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import tv.lorvizo.screens.data.EventLog

/** Reference to the local `shot` function, bound to its directory, scene, clock and log. */
internal class ShotReference(
    private val dir: File,
    private val scene: ImageComposeScene,
    private val clock: Ref.LongRef,
    private val log: EventLog,
) :
    FunctionReferenceImpl(
        1,
        Intrinsics.Kotlin::class.java,
        "shot",
        "invokeSuspend\$shot(Ljava/io/File;Landroidx/compose/ui/ImageComposeScene;Lkotlin/jvm/internal/Ref\$LongRef;Ltv/lorvizo/screens/data/EventLog;Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    /**
     * Forwards the single String (arity 1) to the shot function, together with the bound
     * directory, scene, clock and log.
     */
    override fun invoke(name: String) {
        AdultHubDriveRun.shot(dir, scene, clock, log, name)
    }
}
