/*
 * Declares two libvlccore calls, for JNA to bind, that create and set a named variable on a native
 * object.
 */
package tv.lorvizo.mac.vlc

import com.sun.jna.Library
import com.sun.jna.Pointer

/** Variable calls from libvlccore. */
interface LibVlcCore : Library {
    companion object {
        const val VLC_VAR_INTEGER = 0x30
    }

    fun var_Create(obj: Pointer, name: String, type: Int): Int
    fun var_SetChecked(obj: Pointer, name: String, type: Int, value: Long): Int
}
