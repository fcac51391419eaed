package tv.lorvizo.mac

import kotlinx.coroutines.runBlocking

/** Entry point that runs the controls help rehearsal inside a blocking coroutine. */
object ControlsHelpRehearsal {
    /**
     * Lets the JVM find a static main on this object to launch it.
     */
    @JvmStatic
    fun main(args: Array<String>) =
        runBlocking {
            rehearsalMain(args)
        }
}
