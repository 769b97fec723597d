/*
 * Draws a fixed set of line-art symbols on a Compose Canvas, with every shape given in coordinates
 * of a 24x24 grid. MuralIcon sizes the canvas, adds a content description only when one is given,
 * and hands the symbol, colour and filled flag to drawMuralSymbol. That function scales the grid
 * to the canvas once, then draws the chosen symbol's lines, paths, circles and rounded rectangles.
 * The strokeLine and strokePath helpers keep the round caps and shared stroke width consistent
 * across the symbols that use them.
 */
package chat.mural.ui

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
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Only Themes, Words, Captions, Transcript and Phone read filled; every other symbol draws the
 * same outline whichever value is passed.
 */
@Composable
fun MuralIcon(
    symbol: MuralSymbol,
    modifier: Modifier = Modifier,
    color: Color = MuralColors.ink,
    description: String? = null,
    filled: Boolean = false
) {
    // The 24.dp size comes after the caller's modifier, so a size set earlier in the caller's
    // chain constrains it rather than being replaced.
    val iconModifier = modifier
        .size(24.dp)
        .then(
            if (description == null) {
                // With a null description the icon adds no semantics node of its own, leaving any
                // label to the caller.
                Modifier
            } else {
                Modifier.semantics { this.contentDescription = description }
            }
        )

    Canvas(modifier = iconModifier) {
        drawMuralSymbol(symbol, color, filled)
    }
}

/**
 * Every coordinate below is in grid units, so a shape at x=12 lands at the horizontal centre
 * whatever the canvas size.
 */
private fun DrawScope.drawMuralSymbol(
    symbol: MuralSymbol,
    color: Color,
    filled: Boolean
) {
    // The width is in grid units and is scaled with the shapes: a 24.dp canvas on a density-2
    // screen is 48 px, the scale is 2, and the stroke becomes 3.3 px, about 1.65 dp.
    val stroke = Stroke(
        width = 1.65f,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round
    )

    // Symbols are laid out on a 24x24 grid and scaled to the canvas size.
    withTransform({
        // The x and y factors are independent, so a canvas that is not square stretches the shapes
        // and the stroke unevenly. Pivoting at the origin maps grid point (12, 12) on a 72 px
        // canvas to (36, 36).
        scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero)
    }) {
        when (symbol) {
            MuralSymbol.Wave -> {
                // Each x is paired with a bar height, and every bar is centred on y=12; the middle
                // pair (12, 20) runs from y=2 to y=22.
                listOf(4f, 8f, 12f, 16f, 20f).zip(listOf(5f, 13f, 20f, 14f, 7f)).forEach { (x, h) ->
                    strokeLine(color, stroke, x, 12f - (h / 2f), x, 12f + (h / 2f))
                }
            }

            MuralSymbol.Themes -> {
                // Four 7x7 tiles at 3 and 14 leave a 4-unit gap between columns and rows, from 10
                // to 14.
                listOf(3f to 3f, 14f to 3f, 3f to 14f, 14f to 14f).forEach { (left, top) ->
                    if (filled) {
                        drawRoundRect(color, Offset(left, top), Size(7f, 7f), CornerRadius(1.7f))
                    } else {
                        drawRoundRect(color, Offset(left, top), Size(7f, 7f), CornerRadius(1.7f), style = stroke)
                    }
                }
            }

            MuralSymbol.Words -> {
                // The outline starts at the spine top (12, 5), sweeps across the left page, along
                // its bottom edge, and back up through the right page to close at the spine.
                val book = Path().apply {
                    moveTo(12f, 5f)
                    cubicTo(8f, 2.5f, 5f, 3f, 2f, 4.5f)
                    lineTo(2f, 20f)
                    cubicTo(5f, 18.5f, 8f, 18f, 12f, 20.5f)
                    cubicTo(16f, 18f, 19f, 18.5f, 22f, 20f)
                    lineTo(22f, 4.5f)
                    cubicTo(19f, 3f, 16f, 2.5f, 12f, 5f)
                    close()
                }
                if (filled) {
                    drawPath(book, color)
                    // When filled, the spine is drawn in cream so it stays visible against the
                    // solid book.
                    drawLine(MuralColors.cream, Offset(12f, 5f), Offset(12f, 20f), strokeWidth = 1.2f)
                } else {
                    drawPath(book, color, style = stroke)
                    strokeLine(color, stroke, 12f, 5f, 12f, 20f)
                }
            }

            // Knob x positions differ per row, so the three sliders read as set to different
            // values.
            MuralSymbol.Settings -> {
                // Each pair is (slider row y, knob x).
                listOf(6f to 15f, 12f to 7f, 18f to 16f).forEach { (y, x) ->
                    strokeLine(color, stroke, 3f, y, x - 2.2f, y)
                    // Each track segment stops 2.2 units from the knob centre, matching the circle
                    // radius, so the lines meet the ring's edge; the first row runs 3 to 12.8 and
                    // 17.2 to 21.
                    strokeLine(color, stroke, x + 2.2f, y, 21f, y)
                    drawCircle(color, radius = 2.2f, center = Offset(x, y), style = stroke)
                }
            }

            // MicOff reuses the full microphone drawing and only adds the slash at the end.
            MuralSymbol.Mic, MuralSymbol.MicOff -> {
                // The corner radius of 3.5 is half of the 7-unit width, which makes the top and
                // bottom of the capsule fully round.
                drawRoundRect(color, Offset(8.5f, 2f), Size(7f, 13f), CornerRadius(3.5f), style = stroke)
                strokePath(color, stroke) {
                    moveTo(5f, 10f)
                    lineTo(5f, 12f)
                    cubicTo(5f, 21f, 19f, 21f, 19f, 12f)
                    lineTo(19f, 10f)
                }
                strokeLine(color, stroke, 12f, 19f, 12f, 22f)
                strokeLine(color, stroke, 8f, 22f, 16f, 22f)
                if (symbol == MuralSymbol.MicOff) strokeLine(color, stroke, 3f, 3f, 21f, 21f)
            }

            MuralSymbol.Captions, MuralSymbol.Transcript -> {
                // The bubble's tail is cut into the bottom edge between x=7 and x=12 and points
                // down to (7, 22).
                val bubble = Path().apply {
                    moveTo(5f, 3f)
                    lineTo(19f, 3f)
                    quadraticBezierTo(22f, 3f, 22f, 6f)
                    lineTo(22f, 15f)
                    quadraticBezierTo(22f, 18f, 19f, 18f)
                    lineTo(12f, 18f)
                    lineTo(7f, 22f)
                    lineTo(7f, 18f)
                    lineTo(5f, 18f)
                    quadraticBezierTo(2f, 18f, 2f, 15f)
                    lineTo(2f, 6f)
                    quadraticBezierTo(2f, 3f, 5f, 3f)
                    close()
                }
                if (filled) drawPath(bubble, color) else drawPath(bubble, color, style = stroke)
                // When filled, the text lines switch to butter so they contrast with the solid
                // bubble; otherwise they use the icon colour.
                val lineColor = if (filled) MuralColors.butter else color
                drawLine(lineColor, Offset(6f, 8f), Offset(18f, 8f), strokeWidth = 1.1f, cap = StrokeCap.Round)
                drawLine(lineColor, Offset(6f, 11f), Offset(15f, 11f), strokeWidth = 1.1f, cap = StrokeCap.Round)
                // Captions has a third, split line that Transcript lacks, which is how the two
                // symbols differ.
                if (symbol == MuralSymbol.Captions) {
                    drawLine(lineColor, Offset(6f, 14f), Offset(9f, 14f), strokeWidth = 1.1f, cap = StrokeCap.Round)
                    drawLine(lineColor, Offset(12f, 14f), Offset(18f, 14f), strokeWidth = 1.1f, cap = StrokeCap.Round)
                }
            }

            MuralSymbol.Mail -> {
                drawRoundRect(color, Offset(3f, 5f), Size(18f, 14f), CornerRadius(2f), style = stroke)
                strokePath(color, stroke) {
                    moveTo(3f, 6f)
                    lineTo(12f, 13f)
                    lineTo(21f, 6f)
                }
            }

            MuralSymbol.Phone -> {
                // The handset is one closed path, so filled can draw it as a solid shape.
                val path = Path().apply {
                    moveTo(3f, 15f)
                    cubicTo(1f, 13f, 5f, 8f, 12f, 8f)
                    cubicTo(19f, 8f, 23f, 13f, 21f, 15f)
                    lineTo(17f, 16f)
                    lineTo(16f, 12f)
                    quadraticBezierTo(12f, 10f, 8f, 12f)
                    lineTo(7f, 16f)
                    close()
                }
                if (filled) drawPath(path, color) else drawPath(path, color, style = stroke)
            }

            MuralSymbol.End -> {
                // The closed outline runs around a tilted handset: from the top earpiece, down the
                // inner curve, to the mouthpiece at the lower right and back along the outer edge.
                strokePath(color, stroke) {
                    moveTo(6f, 2f)
                    lineTo(9f, 7f)
                    lineTo(7f, 10f)
                    quadraticBezierTo(9f, 14f, 14f, 17f)
                    lineTo(17f, 15f)
                    lineTo(22f, 18f)
                    quadraticBezierTo(22f, 22f, 18f, 22f)
                    cubicTo(10f, 20f, 4f, 14f, 2f, 6f)
                    quadraticBezierTo(2f, 2f, 6f, 2f)
                    close()
                }
            }

            MuralSymbol.Keyboard -> {
                drawRoundRect(color, Offset(2f, 5f), Size(20f, 14f), CornerRadius(2f), style = stroke)
                // The dots are drawn without a style, so they are filled discs: two rows of four
                // at y=9 and y=12.
                listOf(6f, 10f, 14f, 18f).forEach { x ->
                    drawCircle(color, 0.8f, Offset(x, 9f))
                    drawCircle(color, 0.8f, Offset(x, 12f))
                }
                strokeLine(color, stroke, 7f, 16f, 17f, 16f)
            }

            MuralSymbol.Sparkles -> {
                // Each quadratic control point sits near the centre (10, 12), pulling the four
                // edges inward to form a four-pointed star.
                strokePath(color, stroke) {
                    moveTo(10f, 3f)
                    quadraticBezierTo(10f, 11f, 3f, 12f)
                    quadraticBezierTo(10f, 13f, 10f, 21f)
                    quadraticBezierTo(11f, 13f, 18f, 12f)
                    quadraticBezierTo(11f, 11f, 10f, 3f)
                    close()
                }
                // A small plus centred at (19, 4.5) adds the second sparkle.
                strokeLine(color, stroke, 19f, 2f, 19f, 7f)
                strokeLine(color, stroke, 16.5f, 4.5f, 21.5f, 4.5f)
            }

            MuralSymbol.ArrowUp -> {
                strokeLine(color, stroke, 12f, 19f, 12f, 5f)
                strokePath(color, stroke) { moveTo(6f, 11f); lineTo(12f, 5f); lineTo(18f, 11f) }
            }

            // The chevrons and the back arrow share the 5-unit span and differ only in which way
            // their apex points.
            MuralSymbol.ChevronDown -> strokePath(color, stroke) { moveTo(7f, 9f); lineTo(12f, 14f); lineTo(17f, 9f) }
            MuralSymbol.Back -> strokePath(color, stroke) { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
            MuralSymbol.ChevronRight -> strokePath(color, stroke) { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
            MuralSymbol.Search -> {
                drawCircle(color, 7f, Offset(10f, 10f), style = stroke)
                strokeLine(color, stroke, 15f, 15f, 21f, 21f)
            }
            MuralSymbol.Close -> {
                strokeLine(color, stroke, 6f, 6f, 18f, 18f)
                strokeLine(color, stroke, 18f, 6f, 6f, 18f)
            }
            MuralSymbol.Check -> strokePath(color, stroke) { moveTo(5f, 12f); lineTo(10f, 17f); lineTo(20f, 6f) }
            MuralSymbol.Leaf -> {
                strokePath(color, stroke) {
                    moveTo(4f, 18f)
                    // The control point at x=-1 lies outside the grid, but the curve itself only
                    // reaches about x=2.9 near t=0.15.
                    cubicTo(-1f, 7f, 12f, 7f, 20f, 3f)
                    cubicTo(22f, 15f, 15f, 22f, 4f, 18f)
                }
                strokePath(color, stroke) { moveTo(3f, 22f); quadraticBezierTo(8f, 14f, 15f, 10f) }
            }
            MuralSymbol.Coffee -> {
                // The cup is a closed path whose bottom is a cubic curve between the two side
                // walls at y=15.
                strokePath(color, stroke) { moveTo(3f, 8f); lineTo(17f, 8f); lineTo(17f, 15f); cubicTo(17f, 21f, 3f, 21f, 3f, 15f); close() }
                // The handle's control points sit at x=24, yet the curve peaks at x=22.25 when
                // t=0.5.
                strokePath(color, stroke) { moveTo(17f, 9f); cubicTo(24f, 8f, 24f, 16f, 17f, 15f) }
                strokeLine(color, stroke, 5f, 22f, 18f, 22f)
                strokeLine(color, stroke, 7f, 2f, 7f, 4f)
                strokeLine(color, stroke, 13f, 2f, 13f, 4f)
            }
            MuralSymbol.Globe -> {
                // The two cubic arcs form a meridian through the top and bottom poles of the
                // 9-unit circle.
                drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                strokeLine(color, stroke, 3f, 12f, 21f, 12f)
                strokePath(color, stroke) {
                    moveTo(12f, 3f)
                    cubicTo(4f, 10f, 4f, 14f, 12f, 21f)
                    cubicTo(20f, 14f, 20f, 10f, 12f, 3f)
                }
            }
            MuralSymbol.Sun -> {
                // A half sun rests on the horizon at y=19, with five short rays spread above and
                // beside it.
                strokePath(color, stroke) { moveTo(6f, 18f); cubicTo(1f, 7f, 23f, 7f, 18f, 18f) }
                strokeLine(color, stroke, 2f, 19f, 22f, 19f)
                strokeLine(color, stroke, 12f, 2f, 12f, 5f)
                strokeLine(color, stroke, 3f, 6f, 5f, 8f)
                strokeLine(color, stroke, 19f, 8f, 21f, 6f)
                strokeLine(color, stroke, 1f, 13f, 3f, 13f)
                strokeLine(color, stroke, 21f, 13f, 23f, 13f)
            }
            MuralSymbol.Food -> {
                strokeLine(color, stroke, 6f, 3f, 6f, 21f)
                strokeLine(color, stroke, 3f, 3f, 3f, 8f)
                strokeLine(color, stroke, 9f, 3f, 9f, 8f)
                strokePath(color, stroke) { moveTo(3f, 8f); quadraticBezierTo(6f, 13f, 9f, 8f) }
                // The knife is one path: a straight blade edge from the bottom to the top, then a
                // curved back down to y=14.
                strokePath(color, stroke) { moveTo(19f, 21f); lineTo(19f, 3f); cubicTo(12f, 8f, 14f, 14f, 19f, 14f) }
            }
            MuralSymbol.Music -> {
                strokePath(color, stroke) { moveTo(9f, 18f); lineTo(9f, 5f); lineTo(21f, 2f); lineTo(21f, 15f) }
                // The note heads are filled ovals, 6 by 5 units, placed at the bottom of each
                // stem.
                drawOval(color, Offset(3f, 16f), Size(6f, 5f))
                drawOval(color, Offset(15f, 13f), Size(6f, 5f))
                strokeLine(color, stroke, 9f, 9f, 21f, 6f)
            }
        }
    }
}

/**
 * Only the stroke's width is used; the cap is always round here, and joins do not apply to a
 * single segment.
 */
private fun DrawScope.strokeLine(color: Color, stroke: Stroke, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(
        color = color,
        start = Offset(x1, y1),
        end = Offset(x2, y2),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round
    )
}

/**
 * A fresh Path is built and passed to the block on every call, so the block need not reset
 * anything, and each draw uses the full stroke with its round join.
 */
private fun DrawScope.strokePath(color: Color, stroke: Stroke, block: Path.() -> Unit) {
    drawPath(Path().apply(block), color, style = stroke)
}
