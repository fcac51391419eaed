/*
 * Holds the app's shared look: a fixed palette and a set of text styles in Hq, plus three building
 * blocks that the screens draw with. Txt wraps BasicText so that text past its line limit ends in
 * an ellipsis. PillButton and PosterCard are built on Txt and on the palette. The background
 * colour is made from LAUNCH_BACKGROUND_RGB, so the first frame matches the launch colour.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The splash's launch colour, red, green and blue: the window shows it before the first frame. */
val LAUNCH_BACKGROUND_RGB = Triple(16, 17, 22)

/** The app's look: its colours and its type. */
object Hq {
    // The colours are written as ARGB hex. The scrim is black at 0xCC alpha (204 of 255, 80%), so
    // what lies under it still shows faintly.
    object Colors {
        /**
         * It is built from the same triple as the launch colour, so the two cannot drift apart.
         */
        val background = Color(LAUNCH_BACKGROUND_RGB.first, LAUNCH_BACKGROUND_RGB.second, LAUNCH_BACKGROUND_RGB.third)
        val panel = Color(0xFF1C1E26)
        val raised = Color(0xFF2A2D38)
        val text = Color(0xFFF2F2F5)
        val secondary = Color(0xFF9A9CA8)
        val accent = Color(0xFF3D7BFF)
        val warn = Color(0xFFE0A030)
        val scrim = Color(0xCC000000)
    }

    object Type {
        /**
         * Title, headline and body use the main text colour, while callout and caption use the
         * dimmer secondary colour. Callers recolour a style with copy, as PillButton and
         * PosterCard do.
         */
        val title = TextStyle(color = Colors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        val headline = TextStyle(color = Colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        val body = TextStyle(color = Colors.text, fontSize = 15.sp)
        val callout = TextStyle(color = Colors.secondary, fontSize = 13.sp)
        val caption = TextStyle(color = Colors.secondary, fontSize = 11.sp)
    }
}

/** The width of a poster in the rows and grids. */
val POSTER = 150.dp

/** Text in one of the app's styles, cut with an ellipsis past [maxLines]. */
@Composable
fun Txt(text: String, style: TextStyle = Hq.Type.body, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    // maxLines defaults to Int.MAX_VALUE, so text wraps freely and is cut with an ellipsis only
    // when a caller sets a limit.
    BasicText(text, modifier, style, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

/** A rounded button with a text; [primary] fills it with the accent colour. */
@Composable
fun PillButton(label: String, onClick: () -> Unit, primary: Boolean = true, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // RoundedCornerShape(50) is 50 percent of the smaller side, so both ends are full
    // half-circles.
    val shape = RoundedCornerShape(50)
    // The clip comes before the background and clickable, so both the fill and the press feedback
    // keep the pill shape. A disabled button is filled with raised even when primary is true.
    Box(
        modifier.clip(shape)
            .background(if (primary && enabled) Hq.Colors.accent else Hq.Colors.raised)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled text drops to the secondary colour, so the label looks disabled as well as the
        // fill.
        Txt(label, Hq.Type.body.copy(color = if (enabled) Hq.Colors.text else Hq.Colors.secondary), maxLines = 1)
    }
}

/**
 * A title's poster with its name below: [unwatched] (0..1) draws how much is left as a bar,
 * [footer] a line under the name, [together] marks a title watched with someone.
 */
@Composable
fun PosterCard(
    title: String,
    poster: String?,
    width: Dp = POSTER,
    onClick: () -> Unit,
    unwatched: Float? = null,
    footer: String? = null,
    together: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // clickable sits on the whole column, so the poster and the text under it form one target.
    Column(modifier.width(width).clickable(onClick = onClick)) {
        val shape = RoundedCornerShape(8.dp)
        // The aspect ratio is 2:3, so at the default 150 dp width the poster is 225 dp tall.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(shape).background(Hq.Colors.raised)
                .then(if (together) Modifier.border(2.dp, Hq.Colors.accent, shape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // When there is no poster, or Logos.image returns null, the title is written inside
            // the box instead.
            val image = poster?.let { Logos.image(it) }
            if (image != null) Image(image, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Txt(title, Hq.Type.callout, Modifier.padding(8.dp), maxLines = 4)
            // The bar's width is 1 − unwatched after clamping. With 0.25 the bar fills 75%; a
            // value past 1, such as 1.4, is clamped to 1 and leaves the bar empty.
            if (unwatched != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Hq.Colors.scrim)) {
                    Box(Modifier.fillMaxWidth(1f - unwatched.coerceIn(0f, 1f)).height(4.dp).background(Hq.Colors.accent))
                }
            }
        }
        Txt(title, Hq.Type.callout.copy(color = Hq.Colors.text), Modifier.padding(top = 5.dp), maxLines = 2)
        // The footer turns the accent colour on titles marked together, which matches the poster's
        // border.
        footer?.let { Txt(it, Hq.Type.caption.copy(color = if (together) Hq.Colors.accent else Hq.Colors.secondary), maxLines = 2) }
    }
}
