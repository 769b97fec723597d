package chat.mural.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import chat.mural.R

/** The app's palette. */
object MuralColors {
    val cream = Color(0xFFFFF6EC)
    val ink = Color(0xFF2B2118)
    val orange = Color(0xFFFF7A45)
    val peach = Color(0xFFFFE1D2)
    val red = Color(0xFFC8372D)
    val secondary = Color(0xFF6F6258)
    val surface = Color(0xFFFFFDF9)
    val butter = Color(0xFFFFE9A8)
}

private val nunito = FontFamily(Font(R.font.nunito))

/** Material3 with the Mural palette and every text style set in Nunito. */
@Composable
fun MuralTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MuralColors.ink,
            onPrimary = MuralColors.cream,
            secondary = MuralColors.orange,
            onSecondary = MuralColors.ink,
            background = MuralColors.cream,
            onBackground = MuralColors.ink,
            surface = MuralColors.cream,
            onSurface = MuralColors.ink,
            onSurfaceVariant = MuralColors.secondary,
            error = MuralColors.red,
        ),
        typography = Typography().withFont(nunito),
        content = content,
    )
}

private fun Typography.withFont(font: FontFamily) = Typography(
    displayLarge = displayLarge.copy(fontFamily = font),
    displayMedium = displayMedium.copy(fontFamily = font),
    displaySmall = displaySmall.copy(fontFamily = font),
    headlineLarge = headlineLarge.copy(fontFamily = font),
    headlineMedium = headlineMedium.copy(fontFamily = font),
    headlineSmall = headlineSmall.copy(fontFamily = font),
    titleLarge = titleLarge.copy(fontFamily = font),
    titleMedium = titleMedium.copy(fontFamily = font),
    titleSmall = titleSmall.copy(fontFamily = font),
    bodyLarge = bodyLarge.copy(fontFamily = font),
    bodyMedium = bodyMedium.copy(fontFamily = font),
    bodySmall = bodySmall.copy(fontFamily = font),
    labelLarge = labelLarge.copy(fontFamily = font),
    labelMedium = labelMedium.copy(fontFamily = font),
    labelSmall = labelSmall.copy(fontFamily = font),
)
