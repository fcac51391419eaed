package tv.lorvizo.mac

import kotlinx.coroutines.runBlocking

object ProfileDiscoveryRehearsal {
    @JvmStatic fun main(args: Array<String>) {
        // runBlocking holds main's thread until runRehearsal returns.
        runBlocking { runRehearsal(args) }
    }
}
