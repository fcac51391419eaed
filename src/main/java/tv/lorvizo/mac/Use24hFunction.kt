package tv.lorvizo.mac

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MacClockSetting.use24h; each call casts the receiver back.
 */
internal class Use24hFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MacClockSetting::class.java, "use24h", "use24h()Z", 0), Function0<Boolean> {
    override final fun invoke(): Boolean {
        return (receiver as MacClockSetting).use24h();
    }
}
