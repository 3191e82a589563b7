/*
 * Draws the app's line icons on a Compose Canvas. MojIcon sizes a Canvas, takes the shorter side
 * as the glyph size s, and scales the stroke width from a 24-unit grid to that size. It then picks
 * a branch by glyph: Drop is built inline from the full width and height, and every other glyph
 * goes to a private DrawScope function that places points as fractions of s. Volume and Mute share
 * one function with a flag. No state is kept between draws, and each call builds new Path objects.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Draw a glyph. [strokeWidth] is given for a 24x24 design grid and is
 * scaled linearly to the rendered size.
 */
@Composable
fun MojIcon(
    glyph: MojGlyph,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    color: Color = MojColors.textPrimary,
    strokeWidth: Float = 1.4f,
) {
    // Inside the Canvas lambda, size means the DrawScope's pixel size, not the Dp parameter of the
    // same name, so this.size below reads the measured canvas.
    Canvas(
        modifier = modifier.size(size),
    ) {
        val w = this.size.width
        val h = this.size.height
        // All glyphs except Drop use only s, so on a non-square canvas they fit in the top-left
        // square of side s.
        val s = minOf(w, h)
        // Example: the defaults 1.4f at 20.dp on a density-2 screen give s = 40px, so stroke = 1.4
        // * 40 / 24 ≈ 2.33px.
        val stroke = strokeWidth * (s / 24f)

        // There is no else branch, so each glyph value has its own case here.
        when (glyph) {
            MojGlyph.Drop -> {
                // The drop is symmetric about x = 0.5w. It starts at the tip (0.5w, 0.14h), curves
                // down the left side to its widest point at x = 0.24w, y = 0.62h, meets the bottom
                // at 0.88h, then mirrors up the right side back to the tip.
                val path = Path().apply {
                    moveTo(w / 2f, h * 0.14f)
                    cubicTo(
                        w * 0.36f, h * 0.34f,
                        w * 0.24f, h * 0.5f,
                        w * 0.24f, h * 0.62f,
                    )
                    cubicTo(
                        w * 0.24f, h * 0.78f,
                        w * 0.36f, h * 0.88f,
                        w * 0.5f, h * 0.88f,
                    )
                    cubicTo(
                        w * 0.64f, h * 0.88f,
                        w * 0.76f, h * 0.78f,
                        w * 0.76f, h * 0.62f,
                    )
                    cubicTo(
                        w * 0.76f, h * 0.5f,
                        w * 0.64f, h * 0.34f,
                        w / 2f, h * 0.14f,
                    )
                    // The last curve already ends at the tip, so close() only joins the outline
                    // there, so the tip is drawn as a join and not as two stroke ends.
                    close()
                }
                drawPath(path, color, style = Stroke(stroke))
            }

            MojGlyph.Scroll -> drawScroll(s, color, stroke)
            MojGlyph.Gallery -> drawGallery(s, color, stroke)
            MojGlyph.Camera -> drawCamera(s, color, stroke)
            MojGlyph.Soul -> drawSoul(s, color, stroke)
            MojGlyph.Key -> drawKey(s, color, stroke)
            MojGlyph.Purse -> drawPurse(s, color, stroke)
            MojGlyph.User -> drawUser(s, color, stroke)
            MojGlyph.Target -> drawTarget(s, color, stroke)
            MojGlyph.Spark -> drawSpark(s, color, stroke)
            MojGlyph.Home -> drawHome(s, color, stroke)
            MojGlyph.Chat -> drawChat(s, color, stroke)
            MojGlyph.Bell -> drawBell(s, color, stroke)
            MojGlyph.Mic -> drawMic(s, color, stroke)
            MojGlyph.Stop -> drawStop(s, color, stroke)
            MojGlyph.Play -> drawPlay(s, color, stroke)
            MojGlyph.Pause -> drawPause(s, color, stroke)
            MojGlyph.ArrowUp -> drawArrowUp(s, color, stroke)
            MojGlyph.Chevron -> drawChevron(s, color, stroke)
            MojGlyph.Check -> drawCheck(s, color, stroke)
            MojGlyph.Moon -> drawMoon(s, color, stroke)
            MojGlyph.Feather -> drawFeather(s, color, stroke)
            MojGlyph.Eye -> drawEye(s, color, stroke)
            // Volume and Mute draw the same speaker and differ only in what is drawn to its right.
            MojGlyph.Volume -> drawVolume(s, color, stroke, muted = false)
            MojGlyph.Mute -> drawVolume(s, color, stroke, muted = true)
            MojGlyph.Close -> drawClose(s, color, stroke)
            MojGlyph.Music -> drawMusic(s, color, stroke)
            MojGlyph.Film -> drawFilm(s, color, stroke)
            MojGlyph.Gift -> drawGift(s, color, stroke)
            MojGlyph.Copy -> drawCopy(s, color, stroke)
            MojGlyph.Reply -> drawReply(s, color, stroke)
            MojGlyph.Plus -> drawPlus(s, color, stroke)
            MojGlyph.VoiceWaves -> drawVoiceWaves(s, color, stroke)
            MojGlyph.Trash -> drawTrash(s, color, stroke)
        }
    }
}

// region Glyph paths (coordinates as fractions of the glyph size [s])

private fun DrawScope.drawScroll(s: Float, c: Color, st: Float) {
    // scroll sheet with a curled edge + poem lines
    val body = Path().apply {
        // The left edge leans, with the top at 0.24 and the bottom at 0.3, while the right edge at
        // 0.7 stays vertical.
        moveTo(s * 0.24f, s * 0.2f)
        lineTo(s * 0.7f, s * 0.2f)
        lineTo(s * 0.7f, s * 0.8f)
        lineTo(s * 0.3f, s * 0.8f)
        close()
    }
    drawPath(body, c, style = Stroke(st))
    // These three lines add the curled strip from x = 0.7 to 0.82. The top line slants down to
    // 0.3, giving the folded corner.
    drawLine(c, Offset(s * 0.7f, s * 0.2f), Offset(s * 0.82f, s * 0.3f), st)
    drawLine(c, Offset(s * 0.82f, s * 0.3f), Offset(s * 0.82f, s * 0.8f), st)
    drawLine(c, Offset(s * 0.7f, s * 0.8f), Offset(s * 0.82f, s * 0.8f), st)
    // Three poem lines at y = 0.38s, 0.51s and 0.64s, drawn at 85% stroke weight.
    for (i in 0..2) {
        val y = s * (i * 0.13f + 0.38f)
        drawLine(c, Offset(s * 0.34f, y), Offset(s * 0.6f, y), st * 0.85f)
    }
}

private fun DrawScope.drawGallery(s: Float, c: Color, st: Float) {
    // frame
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.2f, s * 0.24f),
        size = Size(s * 0.6f, s * 0.52f),
        cornerRadius = CornerRadius(s * 0.06f),
        style = Stroke(st),
    )
    // The small sun sits in the frame's upper left and uses a slightly thinner stroke than the
    // frame.
    drawCircle(c, radius = s * 0.055f, center = Offset(s * 0.36f, s * 0.4f), style = Stroke(st * 0.9f))
    // The hill path is left open, so it draws no base. It runs from x = 0.24 to 0.78 and stays
    // inside the frame's 0.2 to 0.8 span.
    val hill = Path().apply {
        moveTo(s * 0.24f, s * 0.68f)
        lineTo(s * 0.42f, s * 0.5f)
        lineTo(s * 0.56f, s * 0.63f)
        lineTo(s * 0.66f, s * 0.54f)
        lineTo(s * 0.78f, s * 0.68f)
    }
    drawPath(hill, c, style = Stroke(st))
}

private fun DrawScope.drawCamera(s: Float, c: Color, st: Float) {
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.18f, s * 0.3f),
        size = Size(s * 0.64f, s * 0.48f),
        cornerRadius = CornerRadius(s * 0.08f),
        style = Stroke(st),
    )
    // A closed trapezoid whose base lies on the body's top edge at y = 0.3s, forming the
    // viewfinder bump.
    val bump = Path().apply {
        moveTo(s * 0.36f, s * 0.3f)
        lineTo(s * 0.4f, s * 0.22f)
        lineTo(s * 0.6f, s * 0.22f)
        lineTo(s * 0.64f, s * 0.3f)
        close()
    }
    drawPath(bump, c, style = Stroke(st))
    drawCircle(c, radius = s * 0.13f, center = Offset(s * 0.5f, s * 0.54f), style = Stroke(st))
    // No style is given, so this small dot is filled and shows as the lens centre inside the ring
    // above.
    drawCircle(c, radius = s * 0.04f, center = Offset(s * 0.5f, s * 0.54f))
}

private fun DrawScope.drawSoul(s: Float, c: Color, st: Float) {
    // two sine strands + a junction bar
    for (offset in 0..1) {
        // A phase of π gives sin(a + π) = -sin(a), so the second strand mirrors the first about x
        // = 0.5s and the two cross each other.
        val phase = if (offset == 0) 0f else PI.toFloat()
        val path = Path()
        var first = true
        var i = 0f
        // Steps of 0.04 give about 26 samples from y = 0.2s down to 0.8s. Because 0.04 is added as
        // a float each time, rounding decides whether a final sample at exactly i = 1 is drawn.
        while (i <= 1f) {
            val y = s * (0.6f * i + 0.2f)
            // 3.6π across the range makes 1.8 sine periods, with the strand swinging 0.2s either
            // side of the centre line.
            val x = s * (sin(3.6f * i * PI.toFloat() + phase) * 0.2f + 0.5f)
            // The first sample has to start the path with moveTo. Every later sample extends it
            // with lineTo.
            if (first) {
                path.moveTo(x, y)
                first = false
            } else {
                path.lineTo(x, y)
            }
            i += 0.04f
        }
        drawPath(path, c, style = Stroke(st * 0.95f))
    }
    // The junction bar sits at y = 0.8s, where both strands end.
    drawLine(c, Offset(s * 0.32f, s * 0.8f), Offset(s * 0.68f, s * 0.8f), st * 0.8f)
}

/**
 * The shaft starts at (0.45, 0.45), which is 0.09√2 ≈ 0.127s from the ring's centre. That is about
 * the ring's 0.13s radius, so the shaft begins at the ring's edge.
 */
private fun DrawScope.drawKey(s: Float, c: Color, st: Float) {
    // ring
    drawCircle(c, radius = s * 0.13f, center = Offset(s * 0.36f, s * 0.36f), style = Stroke(st))
    // shaft
    drawLine(
        c,
        Offset(s * 0.45f, s * 0.45f),
        Offset(s * 0.78f, s * 0.78f),
        st,
    )
    // teeth
    drawLine(c, Offset(s * 0.66f, s * 0.66f), Offset(s * 0.74f, s * 0.58f), st)
    // Both teeth run in direction (+1, −1), at right angles to the shaft's (+1, +1). They are
    // spaced 0.07s apart along the shaft.
    drawLine(c, Offset(s * 0.73f, s * 0.73f), Offset(s * 0.81f, s * 0.65f), st)
}

private fun DrawScope.drawPurse(s: Float, c: Color, st: Float) {
    // money pouch body
    val body = Path().apply {
        // The body narrows from 0.22 to 0.78 at the top to 0.28 to 0.72 at the bottom.
        moveTo(s * 0.22f, s * 0.4f)
        lineTo(s * 0.78f, s * 0.4f)
        lineTo(s * 0.72f, s * 0.8f)
        lineTo(s * 0.28f, s * 0.8f)
        close()
    }
    drawPath(body, c, style = Stroke(st))
    // string catch
    drawCircle(c, radius = s * 0.09f, center = Offset(s * 0.5f, s * 0.4f), style = Stroke(st * 0.9f))
}

private fun DrawScope.drawUser(s: Float, c: Color, st: Float) {
    drawCircle(c, radius = s * 0.14f, center = Offset(s * 0.5f, s * 0.36f), style = Stroke(st))
    val shoulders = Path().apply {
        // The shoulders are one open cubic curve whose control points at y = 0.6 arch it up
        // between the ends at y = 0.8.
        moveTo(s * 0.24f, s * 0.8f)
        cubicTo(
            s * 0.28f, s * 0.6f,
            s * 0.72f, s * 0.6f,
            s * 0.76f, s * 0.8f,
        )
    }
    drawPath(shoulders, c, style = Stroke(st))
}

private fun DrawScope.drawTarget(s: Float, c: Color, st: Float) {
    // Three rings share the centre (0.5s, 0.5s). The innermost has no style, so it is filled.
    drawCircle(c, radius = s * 0.28f, center = Offset(s * 0.5f, s * 0.5f), style = Stroke(st))
    drawCircle(c, radius = s * 0.15f, center = Offset(s * 0.5f, s * 0.5f), style = Stroke(st * 0.9f))
    drawCircle(c, radius = s * 0.04f, center = Offset(s * 0.5f, s * 0.5f))
}

private fun DrawScope.drawSpark(s: Float, c: Color, st: Float) {
    // 8-point star: a cross plus thinner diagonals
    drawLine(c, Offset(s * 0.5f, s * 0.18f), Offset(s * 0.5f, s * 0.82f), st)
    drawLine(c, Offset(s * 0.18f, s * 0.5f), Offset(s * 0.82f, s * 0.5f), st)
    // The diagonals span only 0.3 to 0.7 on each axis at 70% stroke weight, so they read shorter
    // and lighter than the cross.
    drawLine(c, Offset(s * 0.3f, s * 0.3f), Offset(s * 0.7f, s * 0.7f), st * 0.7f)
    drawLine(c, Offset(s * 0.7f, s * 0.3f), Offset(s * 0.3f, s * 0.7f), st * 0.7f)
}

private fun DrawScope.drawHome(s: Float, c: Color, st: Float) {
    val house = Path().apply {
        // A closed pentagon: eaves at y = 0.48, roof peak at (0.5, 0.22) and floor at 0.78.
        moveTo(s * 0.22f, s * 0.48f)
        lineTo(s * 0.5f, s * 0.22f)
        lineTo(s * 0.78f, s * 0.48f)
        lineTo(s * 0.78f, s * 0.78f)
        lineTo(s * 0.22f, s * 0.78f)
        close()
    }
    drawPath(house, c, style = Stroke(st))
}

private fun DrawScope.drawChat(s: Float, c: Color, st: Float) {
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.2f, s * 0.24f),
        size = Size(s * 0.6f, s * 0.44f),
        cornerRadius = CornerRadius(s * 0.12f),
        style = Stroke(st),
    )
    // The tail is an open V hanging from the bubble's bottom edge at y = 0.68s. It is not closed,
    // so the bubble's edge forms its top.
    val tail = Path().apply {
        moveTo(s * 0.34f, s * 0.68f)
        lineTo(s * 0.3f, s * 0.82f)
        lineTo(s * 0.46f, s * 0.68f)
    }
    drawPath(tail, c, style = Stroke(st))
}

private fun DrawScope.drawBell(s: Float, c: Color, st: Float) {
    val dome = Path().apply {
        // Two cubic curves meet at the crown (0.5, 0.26) and flare out to the rim corners. close()
        // then draws a straight rim at y = 0.66.
        moveTo(s * 0.3f, s * 0.66f)
        cubicTo(
            s * 0.34f, s * 0.6f,
            s * 0.34f, s * 0.3f,
            s * 0.5f, s * 0.26f,
        )
        cubicTo(
            s * 0.66f, s * 0.3f,
            s * 0.66f, s * 0.6f,
            s * 0.7f, s * 0.66f,
        )
        close()
    }
    drawPath(dome, c, style = Stroke(st))
    drawLine(c, Offset(s * 0.3f, s * 0.66f), Offset(s * 0.7f, s * 0.66f), st)
    // The filled clapper sits just below the rim.
    drawCircle(c, radius = s * 0.045f, center = Offset(s * 0.5f, s * 0.74f))
}

private fun DrawScope.drawMic(s: Float, c: Color, st: Float) {
    // capsule body
    val capsule = Path().apply {
        // The capsule spans x = 0.38 to 0.62. Its top cap bulges up to about y = 0.21s, and its
        // bottom cap bulges down to about 0.605s, the midpoint value of a cubic whose controls sit
        // at 0.64.
        moveTo(s * 0.38f, s * 0.3f)
        lineTo(s * 0.38f, s * 0.5f)
        cubicTo(
            s * 0.38f, s * 0.64f,
            s * 0.62f, s * 0.64f,
            s * 0.62f, s * 0.5f,
        )
        lineTo(s * 0.62f, s * 0.3f)
        cubicTo(
            s * 0.62f, s * 0.18f,
            s * 0.38f, s * 0.18f,
            s * 0.38f, s * 0.3f,
        )
        close()
    }
    drawPath(capsule, c, style = Stroke(st))
    // arc stand
    val arc = Path().apply {
        // The open stand arc reaches its lowest point at y = 0.125·0.5 + 0.75·0.74 + 0.125·0.5 =
        // 0.68s, where the stem below begins.
        moveTo(s * 0.28f, s * 0.5f)
        cubicTo(
            s * 0.28f, s * 0.74f,
            s * 0.72f, s * 0.74f,
            s * 0.72f, s * 0.5f,
        )
    }
    drawPath(arc, c, style = Stroke(st))
    // stem
    drawLine(c, Offset(s * 0.5f, s * 0.68f), Offset(s * 0.5f, s * 0.82f), st)
}

private fun DrawScope.drawStop(s: Float, c: Color, st: Float) {
    // An outlined square of side 0.4s, centred on the canvas.
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.3f, s * 0.3f),
        size = Size(s * 0.4f, s * 0.4f),
        cornerRadius = CornerRadius(s * 0.06f),
        style = Stroke(st),
    )
}

private fun DrawScope.drawPlay(s: Float, c: Color, st: Float) {
    val tri = Path().apply {
        // A right-pointing triangle with its tip at (0.74, 0.5).
        moveTo(s * 0.38f, s * 0.26f)
        lineTo(s * 0.74f, s * 0.5f)
        lineTo(s * 0.38f, s * 0.74f)
        close()
    }
    drawPath(tri, c, style = Stroke(st))
}

private fun DrawScope.drawArrowUp(s: Float, c: Color, st: Float) {
    // The shaft and the open head both end at the tip (0.5, 0.24).
    drawLine(c, Offset(s * 0.5f, s * 0.78f), Offset(s * 0.5f, s * 0.24f), st)
    val head = Path().apply {
        moveTo(s * 0.3f, s * 0.44f)
        lineTo(s * 0.5f, s * 0.24f)
        lineTo(s * 0.7f, s * 0.44f)
    }
    drawPath(head, c, style = Stroke(st))
}

// endregion

private fun DrawScope.drawChevron(s: Float, c: Color, st: Float) {
    // left-pointing chevron
    val chevron = Path().apply {
        // The open path points left, with its point at x = 0.36s.
        moveTo(s * 0.62f, s * 0.26f)
        lineTo(s * 0.36f, s * 0.5f)
        lineTo(s * 0.62f, s * 0.74f)
    }
    drawPath(chevron, c, style = Stroke(st))
}

private fun DrawScope.drawCheck(s: Float, c: Color, st: Float) {
    // check mark with round caps and joins
    val check = Path().apply {
        moveTo(s * 0.24f, s * 0.52f)
        lineTo(s * 0.42f, s * 0.7f)
        lineTo(s * 0.76f, s * 0.3f)
    }
    // Only this glyph sets round caps and joins. The others keep the Stroke defaults.
    drawPath(check, c, style = Stroke(width = st, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawMoon(s: Float, c: Color, st: Float) {
    // crescent: an open arc plus an inner curve
    val r = s * 0.27f
    // Compose measures angles clockwise from 3 o'clock, so a 300° sweep from 40° ends at 340°.
    // This leaves a 60° gap on the right side, centred slightly below horizontal. r = 0.27s keeps
    // the circle centred.
    drawArc(
        c,
        startAngle = 40f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = Offset(s * 0.5f - r, s * 0.5f - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(st),
    )
    // cut for the crescent
    val cut = Path().apply {
        // An open curve from (0.66, 0.2) to (0.66, 0.8) that bows left toward x ≈ 0.5, tracing the
        // crescent's inner edge.
        moveTo(s * 0.66f, s * 0.2f)
        cubicTo(s * 0.44f, s * 0.28f, s * 0.44f, s * 0.72f, s * 0.66f, s * 0.8f)
    }
    drawPath(cut, c, style = Stroke(st))
}

private fun DrawScope.drawFeather(s: Float, c: Color, st: Float) {
    // quill feather: vane, shaft and three barbs
    val vane = Path().apply {
        // Two cubic curves between the tip (0.74, 0.22) and the base (0.24, 0.74) bow in opposite
        // directions, and close() seals them into a lens-shaped vane.
        moveTo(s * 0.74f, s * 0.22f)
        cubicTo(s * 0.5f, s * 0.24f, s * 0.26f, s * 0.44f, s * 0.24f, s * 0.74f)
        cubicTo(s * 0.46f, s * 0.74f, s * 0.72f, s * 0.56f, s * 0.74f, s * 0.22f)
        close()
    }
    drawPath(vane, c, style = Stroke(st))
    // The shaft runs along the vane's long axis and goes slightly past the base at (0.3, 0.76).
    drawLine(c, Offset(s * 0.3f, s * 0.76f), Offset(s * 0.7f, s * 0.26f), st * 0.85f)
    // The three barbs get shorter toward the tip and use 70% stroke weight.
    drawLine(c, Offset(s * 0.42f, s * 0.64f), Offset(s * 0.4f, s * 0.48f), st * 0.7f)
    drawLine(c, Offset(s * 0.52f, s * 0.54f), Offset(s * 0.52f, s * 0.4f), st * 0.7f)
    drawLine(c, Offset(s * 0.6f, s * 0.44f), Offset(s * 0.63f, s * 0.34f), st * 0.7f)
}

private fun DrawScope.drawEye(s: Float, c: Color, st: Float) {
    // eye outline with a pupil ring
    val eye = Path().apply {
        // Upper and lower cubic curves with mirrored control points at y = 0.26 and 0.74 form an
        // almond between the corners at x = 0.18 and 0.82.
        moveTo(s * 0.18f, s * 0.5f)
        cubicTo(s * 0.36f, s * 0.26f, s * 0.64f, s * 0.26f, s * 0.82f, s * 0.5f)
        cubicTo(s * 0.64f, s * 0.74f, s * 0.36f, s * 0.74f, s * 0.18f, s * 0.5f)
    }
    drawPath(eye, c, style = Stroke(st))
    drawCircle(c, radius = s * 0.075f, center = Offset(s * 0.5f, s * 0.5f), style = Stroke(st))
}

private fun DrawScope.drawVolume(s: Float, c: Color, st: Float, muted: Boolean) {
    // speaker, then a cross when muted or a wave arc otherwise
    val speaker = Path().apply {
        // The speaker is a closed six-point outline: a box from x = 0.22 to 0.36 and a cone
        // flaring to x = 0.5, with its height running from 0.26 to 0.74.
        moveTo(s * 0.22f, s * 0.4f)
        lineTo(s * 0.36f, s * 0.4f)
        lineTo(s * 0.5f, s * 0.26f)
        lineTo(s * 0.5f, s * 0.74f)
        lineTo(s * 0.36f, s * 0.6f)
        lineTo(s * 0.22f, s * 0.6f)
        close()
    }
    drawPath(speaker, c, style = Stroke(st))
    if (muted) {
        // The mute cross fills the box x = 0.62 to 0.8, y = 0.4 to 0.6, to the right of the
        // speaker.
        drawLine(c, Offset(s * 0.62f, s * 0.4f), Offset(s * 0.8f, s * 0.6f), st)
        drawLine(c, Offset(s * 0.8f, s * 0.4f), Offset(s * 0.62f, s * 0.6f), st)
    } else {
        // The arc's oval spans x = 0.42 to 0.70 with its centre at 0.56. Sweeping from −55° to
        // +55° draws only its right side, which peaks at x = 0.70s.
        drawArc(c, -55f, 110f, false, Offset(s * 0.42f, s * 0.3f), Size(s * 0.28f, s * 0.4f), style = Stroke(st))
    }
}

private fun DrawScope.drawClose(s: Float, c: Color, st: Float) {
    // diagonal cross
    drawLine(c, Offset(s * 0.32f, s * 0.32f), Offset(s * 0.68f, s * 0.68f), st)
    drawLine(c, Offset(s * 0.68f, s * 0.32f), Offset(s * 0.32f, s * 0.68f), st)
}

private fun DrawScope.drawMusic(s: Float, c: Color, st: Float) {
    // music note
    drawLine(c, Offset(s * 0.62f, s * 0.24f), Offset(s * 0.62f, s * 0.66f), st)
    drawLine(c, Offset(s * 0.62f, s * 0.24f), Offset(s * 0.8f, s * 0.3f), st)
    drawCircle(c, radius = s * 0.075f, center = Offset(s * 0.55f, s * 0.68f), style = Stroke(st))
}

private fun DrawScope.drawFilm(s: Float, c: Color, st: Float) {
    // film frame with two thin bands
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.18f, s * 0.3f),
        size = Size(s * 0.64f, s * 0.4f),
        cornerRadius = CornerRadius(s * 0.06f),
        style = Stroke(st),
    )
    // The two thin bands span the frame's full width at y = 0.4 and 0.6.
    drawLine(c, Offset(s * 0.18f, s * 0.4f), Offset(s * 0.82f, s * 0.4f), st * 0.7f)
    drawLine(c, Offset(s * 0.18f, s * 0.6f), Offset(s * 0.82f, s * 0.6f), st * 0.7f)
}

private fun DrawScope.drawGift(s: Float, c: Color, st: Float) {
    // gift box with a two-loop bow
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.22f, s * 0.42f),
        size = Size(s * 0.56f, s * 0.36f),
        cornerRadius = CornerRadius(s * 0.04f),
        style = Stroke(st),
    )
    // This line lies on the box's top edge and reads as the lid. The vertical ribbon below splits
    // the box at x = 0.5.
    drawLine(c, Offset(s * 0.22f, s * 0.42f), Offset(s * 0.78f, s * 0.42f), st)
    drawLine(c, Offset(s * 0.5f, s * 0.42f), Offset(s * 0.5f, s * 0.78f), st)
    val bow = Path().apply {
        // Each bow loop is one cubic curve that starts and ends at (0.5, 0.42). Its control points
        // pull it up and out to one side, and the second loop mirrors the first.
        moveTo(s * 0.5f, s * 0.42f)
        cubicTo(s * 0.36f, s * 0.2f, s * 0.24f, s * 0.34f, s * 0.5f, s * 0.42f)
    }
    drawPath(bow, c, style = Stroke(st))
    val bow2 = Path().apply {
        moveTo(s * 0.5f, s * 0.42f)
        cubicTo(s * 0.64f, s * 0.2f, s * 0.76f, s * 0.34f, s * 0.5f, s * 0.42f)
    }
    drawPath(bow2, c, style = Stroke(st))
}

private fun DrawScope.drawCopy(s: Float, c: Color, st: Float) {
    // two overlapping sheets
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.34f, s * 0.22f),
        size = Size(s * 0.42f, s * 0.42f),
        cornerRadius = CornerRadius(s * 0.05f),
        style = Stroke(st),
    )
    // The front sheet is the back sheet moved by (−0.1, +0.14)s. Both outlines are drawn in full,
    // so their edges cross where they overlap.
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.24f, s * 0.36f),
        size = Size(s * 0.42f, s * 0.42f),
        cornerRadius = CornerRadius(s * 0.05f),
        style = Stroke(st),
    )
}

private fun DrawScope.drawPlus(s: Float, c: Color, st: Float) {
    drawLine(c, Offset(s * 0.5f, s * 0.26f), Offset(s * 0.5f, s * 0.74f), st)
    drawLine(c, Offset(s * 0.26f, s * 0.5f), Offset(s * 0.74f, s * 0.5f), st)
}

private fun DrawScope.drawPause(s: Float, c: Color, st: Float) {
    // Example: with height 0.44s, top = (s − 0.44s) / 2 = 0.28s. Bars at x = 0.32 and 0.56 with
    // width 0.12s leave a 0.12s gap and end at 0.68s, symmetric about 0.5s.
    val barWidth = s * 0.12f
    val barHeight = s * 0.44f
    // bars are vertically centered
    val top = (s - barHeight) / 2f
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.32f, top),
        size = Size(barWidth, barHeight),
        cornerRadius = CornerRadius(s * 0.04f),
        style = Stroke(st),
    )
    drawRoundRect(
        c,
        topLeft = Offset(s * 0.56f, top),
        size = Size(barWidth, barHeight),
        cornerRadius = CornerRadius(s * 0.04f),
        style = Stroke(st),
    )
}

private fun DrawScope.drawReply(s: Float, c: Color, st: Float) {
    // curved return arrow
    val arrow = Path().apply {
        // The open arrowhead has its tip at (0.2, 0.48).
        moveTo(s * 0.4f, s * 0.28f)
        lineTo(s * 0.2f, s * 0.48f)
        lineTo(s * 0.4f, s * 0.68f)
        // moveTo starts a separate subpath for the tail just right of the tip, so the tail's
        // stroke does not pile up on the head's tip.
        moveTo(s * 0.22f, s * 0.48f)
        cubicTo(s * 0.48f, s * 0.48f, s * 0.78f, s * 0.52f, s * 0.78f, s * 0.76f)
    }
    drawPath(arrow, c, style = Stroke(st))
}

private fun DrawScope.drawVoiceWaves(s: Float, c: Color, st: Float) {
    // three rounded horizontal bars
    val w = st * 1.35f
    // Bar lengths 0.6s, 0.42s and 0.54s give the uneven level look.
    drawLine(c, Offset(s * 0.2f, s * 0.32f), Offset(s * 0.8f, s * 0.32f), w, cap = StrokeCap.Round)
    drawLine(c, Offset(s * 0.2f, s * 0.5f), Offset(s * 0.62f, s * 0.5f), w, cap = StrokeCap.Round)
    drawLine(c, Offset(s * 0.2f, s * 0.68f), Offset(s * 0.74f, s * 0.68f), w, cap = StrokeCap.Round)
}

private fun DrawScope.drawTrash(s: Float, c: Color, st: Float) {
    // handle, lid, can and two inner lines
    drawLine(c, Offset(s * 0.38f, s * 0.2f), Offset(s * 0.62f, s * 0.2f), st)
    // The handle at y = 0.2 sits above the lid line at 0.28.
    drawLine(c, Offset(s * 0.22f, s * 0.28f), Offset(s * 0.78f, s * 0.28f), st)
    val can = Path().apply {
        // The can is an open path, so it draws no top edge. Its sides taper from 0.28 to 0.72 down
        // to 0.33 to 0.67, and its rounded bottom ends at y = 0.84.
        moveTo(s * 0.28f, s * 0.32f)
        lineTo(s * 0.33f, s * 0.76f)
        cubicTo(s * 0.33f, s * 0.82f, s * 0.39f, s * 0.84f, s * 0.45f, s * 0.84f)
        lineTo(s * 0.55f, s * 0.84f)
        cubicTo(s * 0.61f, s * 0.84f, s * 0.67f, s * 0.82f, s * 0.67f, s * 0.76f)
        lineTo(s * 0.72f, s * 0.32f)
    }
    drawPath(can, c, style = Stroke(st))
    // The two inner lines sit at x = 0.44 and 0.56 and stay between y = 0.42 and 0.72, inside the
    // can.
    drawLine(c, Offset(s * 0.44f, s * 0.42f), Offset(s * 0.44f, s * 0.72f), st)
    drawLine(c, Offset(s * 0.56f, s * 0.42f), Offset(s * 0.56f, s * 0.72f), st)
}
