package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/** Suspend reference to the local `idle` function, bound to its clock and scene. */
internal class IdleReference(
    private val clock: Ref.LongRef,
    private val scene: ImageComposeScene,
) :
    FunctionReferenceImpl(
        2,
        Intrinsics.Kotlin::class.java,
        "idle",
        "invokeSuspend\$idle(Lkotlin/jvm/internal/Ref\$LongRef;Landroidx/compose/ui/ImageComposeScene;JLkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (Long) -> Unit {
    /**
     * Arity 2 counts the duration plus the continuation. This forwards to idle with the bound
     * clock and scene.
     */
    override suspend fun invoke(duration: Long) {
        BackDriveRun.idle(clock, scene, duration)
    }
}
