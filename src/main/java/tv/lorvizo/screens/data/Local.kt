package tv.lorvizo.screens.data

import java.io.File

/** The app's data folder: prefs, layout, synced items, logos and logs live here. */
class Local(val dir: File = defaultDir()) {
    init { dir.mkdirs() }

    fun file(name: String) = File(dir, name)

    fun read(name: String): String? = file(name).takeIf { it.isFile }?.readText()

    /** Writes through a temporary file, so a crash never leaves half a file. */
    fun write(name: String, text: String) {
        val tmp = File(dir, ".$name.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file(name))) { file(name).writeText(text); tmp.delete() }
    }

    companion object {
        /** ~/Library/Application Support/LorviZo on a Mac, the XDG data folder elsewhere. */
        fun defaultDir(): File {
            val home = File(System.getProperty("user.home"))
            return if (System.getProperty("os.name").startsWith("Mac")) File(home, "Library/Application Support/LorviZo")
            else File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() } ?: "$home/.local/share", "LorviZo")
        }
    }
}
