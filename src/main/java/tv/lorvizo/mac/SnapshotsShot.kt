package tv.lorvizo.mac

import androidx.compose.ui.ImageComposeScene

import java.io.File

import kotlin.jvm.internal.Ref

import org.jetbrains.skia.Image

import tv.lorvizo.screens.data.EventLog

/** Renders the current scene at the clock time and writes it as a numbered PNG. */
private fun shot(
    scene: Ref.ObjectRef<ImageComposeScene>,
    clock: Ref.LongRef,
    dir: File,
    log: EventLog,
    label: String,
    index: Int,
) {
    // Renders at the shared clock value, so the caller controls animation time.
    val img: Image = scene.element.render(clock.element)
    // Zero-padding keeps files in order, e.g. index 3 gives 03_label.png.
    val file = File(dir, "${"%02d".format(index)}_$label.png")
    Panels.writePng(img, file)
    log.log("snapshot") { extra(mapOf("file" to file.name)) }
}
