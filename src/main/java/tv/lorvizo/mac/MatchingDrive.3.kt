package tv.lorvizo.mac

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.match.Match
import tv.lorvizo.match.MatchTitle
import tv.lorvizo.match.MatchedBy
import tv.lorvizo.source.SourceConfig

private fun matchingSay(s: String) = println("matching: $s")

/**
 * Either string may be a prefix of the other, so "abc" pairs with "abcd" both ways.
 */
private fun pairAlike(mine: String, t: String) = mine == t || mine.startsWith(t) || t.startsWith(mine)

private fun searchCheckCount(
    list: List<Map.Entry<MatchTitle, Match<MatchTitle>>>,
    test: (MatchTitle, Match<MatchTitle>) -> Boolean,
): String {
    val i = list.count { (t, r) -> test(t, r) }
    return "$i (${pct(i, list.size)})"
}

private fun dansThingsN(
    res: Map<MatchedBy, Int>,
    unique: List<Triple<String, String, JsonObject>>,
    vararg m: MatchedBy,
): String {
    // A MatchedBy with no entry counts as 0, and the percentage is taken against unique.size.
    val i = m.sumOf { res[it] ?: 0 }
    return "$i (${pct(i, unique.size)})"
}

private fun matchingLambdaLabel2(labels: Map<String, String>, it: RemotePlaylist) =
    "${labels[it.id]} ${it.kind}${if (it.enabled) "" else " (off)"}"

private fun jsonConfig(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.encodeDefaults = true
    builder.explicitNulls = false
}

private fun formatByte(it: Byte) = "%02x".format(it)

private fun searchCheckByA(m: MatchedBy, t: MatchTitle, r: Match<MatchTitle>) = r.by == m
private fun searchCheckByB(m: MatchedBy, t: MatchTitle, r: Match<MatchTitle>) = r.by == m
private fun searchCheckAmbiguousA(t: MatchTitle, r: Match<MatchTitle>) = r.ambiguous
private fun searchCheckAmbiguousB(t: MatchTitle, r: Match<MatchTitle>) = r.ambiguous
/**
 * Null years are ignored, so this is true only with at least two distinct known years.
 */
private fun multipleYearsA(t: MatchTitle, r: Match<MatchTitle>) = r.candidates.mapNotNull { it.key.year }.distinct().size > 1
private fun multipleYearsB(t: MatchTitle, r: Match<MatchTitle>) = r.candidates.mapNotNull { it.key.year }.distinct().size > 1
private fun titleWithYear(it: MatchTitle) = "\"${it.title}\" (${it.year})"

/** Throws any throwable, checked or not, without declaring it. */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}

/** Caches a linked value per cell; a failed link is kept and rethrown on every use. */
private class LinkageCells(
    private val value: Any?,
    private val error: LinkageError?,
) {
    /**
     * A stored link error is thrown again on every call, so a failed link is never retried.
     */
    fun get(): Any? = error?.let { throw it } ?: value

    companion object {
        private val cells = AtomicReferenceArray<LinkageCells?>(2)

        fun keep(
            cell: Int,
            value: Any?,
            error: LinkageError?,
        ): LinkageCells? {
            // Only the first stored cell wins; a thread that loses the race gets the winner's cell
            // back, so every caller sees the same link result, success or failure.
            cells.compareAndSet(cell, null, LinkageCells(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            return try {
                val linked = bootstrap.invokeWithArguments(*arguments)
                if (linked !is CallSite) throw ClassCastException()
                // arguments[2] is the call site's MethodType, and the target must match it exactly
                // because callers use invokeExact.
                if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
                linked
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) throw BootstrapMethodError()
            val type = arguments[2] as Class<*>
            // identity(type) casts the bootstrap result to the requested type and fails if it
            // doesn't fit.
            MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A cause that is already a LinkageError is returned as it is, not wrapped.
            if (thrown.cause is LinkageError) return thrown.cause as LinkageError
            // IncompatibleClassChangeError is the fallback for any other reflective failure.
            val error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) return IllegalAccessError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            if (thrown is NoSuchMethodException) return NoSuchMethodError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            if (thrown is NoSuchFieldException) return NoSuchFieldError(thrown.message).apply { initCause(thrown.cause ?: thrown) }
            return error.apply { initCause(thrown.cause ?: thrown) }
        }

        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            throw thrown
        }

        val typeSwitchArmCell = 0
        val typeSwitchHandleCell = 1

        /** Dispatches target over the SourceConfig variants through SwitchBootstraps.typeSwitch. */
        fun typeSwitchArm(target: Any?, restart: Int): Int {
            var typeSwitchFacade = cells.get(typeSwitchArmCell)
            if (typeSwitchFacade == null) {
                typeSwitchFacade = try {
                    // typeSwitch returns the index of the first label at or after restart that
                    // matches: 0 for Stalker, 1 for Xtream, 2 for M3u. It returns -1 for null and
                    // 3 when nothing matches.
                    keep(typeSwitchArmCell, site(typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch", typeSwitchMethodType(), SourceConfig.Stalker::class.java, SourceConfig.Xtream::class.java, SourceConfig.M3u::class.java), null)
                } catch (error: LinkageError) {
                    keep(typeSwitchArmCell, null, error)
                }
            }
            return try {
                (typeSwitchFacade!!.get() as CallSite).target.invokeExact(target, restart) as Int
            } catch (thrown: Throwable) {
                throw pass<Throwable>(thrown)
            }
        }
        private fun typeSwitchHandle(): MethodHandle {
            var linked = cells.get(typeSwitchHandleCell)
            if (linked == null) {
                linked = try {
                    keep(typeSwitchHandleCell, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapMethodType()), null)
                } catch (error: ReflectiveOperationException) {
                    keep(typeSwitchHandleCell, null, failure(error))
                } catch (error: LinkageError) {
                    keep(typeSwitchHandleCell, null, error)
                }
            }
            return linked!!.get() as MethodHandle
        }
        /**
         * This mirrors typeSwitch's bootstrap signature, with the trailing Object[] holding the
         * case labels.
         */
        private fun bootstrapMethodType() = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, arrayOf<Any>().javaClass)
        private fun typeSwitchMethodType() = MethodType.methodType(Int::class.javaPrimitiveType!!, Any::class.java, Int::class.javaPrimitiveType!!)
    }
}
