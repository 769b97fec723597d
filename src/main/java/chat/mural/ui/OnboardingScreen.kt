package chat.mural.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.LanguageModule
import chat.mural.core.LanguageRegistry
import chat.mural.core.MeaningLanguages

/**
 * Two steps: the language to learn, then the language meanings are given in. [onFinished] gets
 * the learning language id and the meaning language name.
 */
@Composable
fun OnboardingScreen(
    initialLearningLanguageID: String,
    initialMeaningLanguageCode: String,
    onFinished: (learningLanguageID: String, meaningLanguage: String) -> Unit,
) {
    var current by rememberSaveable { mutableIntStateOf(0) }
    val languageId = rememberSaveable { mutableStateOf(initialLearningLanguageID) }
    val meaningLanguage = rememberSaveable { mutableStateOf(initialMeaningLanguageCode) }
    val hasChosenMeaning = rememberSaveable { mutableStateOf(false) }
    val language = LanguageRegistry[languageId.value]
    // The first step greets in the language to learn, the second in the meaning language.
    val greeting = if (current == 0) language?.initialMessage.orEmpty() else MeaningLanguages.greeting(meaningLanguage.value)
    BackHandler(enabled = current == 1) { current = 0 }

    Column(
        Modifier.fillMaxSize().background(MuralColors.cream).windowInsetsPadding(WindowInsets.safeDrawing).testTag("onboarding"),
    ) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            OnboardingBoxContent(current, greeting, languageId, language, meaningLanguage, hasChosenMeaning)(this)
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(if (current == 0) R.string.onboarding_pace_note_step0 else R.string.onboarding_pace_note_step1),
                color = MuralColors.secondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (current == 1) {
                    MuralTextButton({ current = 0 }, Modifier.testTag("onboarding-back")) { Text(stringResource(R.string.onboarding_back)) }
                }
                // The second step continues only once a meaning language has been picked.
                val ready = current == 0 || hasChosenMeaning.value
                Button(
                    onClick = { if (current == 0) current = 1 else onFinished(languageId.value, meaningLanguage.value) },
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("onboarding-continue"),
                    enabled = ready,
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) {
                    Text(stringResource(if (ready) R.string.onboarding_continue_button else R.string.onboarding_choose_continue_button))
                }
            }
        }
    }
}

/** A step's centred title and secondary subtitle. */
@Composable
private fun StepHeading(title: Int, subtitle: Int) {
    Text(stringResource(title), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(subtitle), Modifier.fillMaxWidth(), color = MuralColors.secondary, textAlign = TextAlign.Center)
}

/** The languages of the registry, each by its own name and its English one. */
@Composable
internal fun LanguageStep(selected: String, compact: Boolean, onSelected: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        StepHeading(R.string.onboarding_language_title, R.string.onboarding_subtitle_language)
        LanguageRegistry.all.forEach { module ->
            OnboardingChoice(module.endonym, module.nativeName, module.id == selected, compact, "onboarding-language-${module.id}") {
                onSelected(module.id)
            }
        }
    }
}

/** The meaning languages, each with its greeting; [language] is the one being learned. */
@Composable
internal fun MeaningStep(language: LanguageModule?, selected: String, compact: Boolean, onSelected: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        language?.let {
            Text(it.nativeName, Modifier.fillMaxWidth(), color = MuralColors.secondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
        }
        StepHeading(R.string.onboarding_meaning_title, R.string.onboarding_meaning_subtitle)
        MeaningLanguages.all.forEach { name ->
            OnboardingChoice(name, MeaningLanguages.greeting(name), name == selected, compact, "onboarding-meaning-$name") {
                onSelected(name)
            }
        }
    }
}

@Composable
private fun OnboardingChoice(title: String, detail: String, selected: Boolean, compact: Boolean, tag: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) MuralColors.peach else MuralColors.surface,
    ) {
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(detail, color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
            }
            if (selected) MuralIcon(MuralSymbol.Check, Modifier.size(20.dp))
        }
    }
}
