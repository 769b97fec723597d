/*
 * Provides a JUnit rule that wraps the Compose rule for MainActivity so setup happens before the
 * activity launches. The setup starts the stubs, clears the OpenAI responses list, resets the
 * ViewModel factory singleton, and writes the given archive and key to storage. Tests then drive
 * the UI by test tag with click and awaitTag. await runs the main looper and Compose until a
 * condition holds. onboarded builds the usual starting archive.
 */
package chat.mural.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import chat.mural.CredentialStore
import chat.mural.LearningRepository
import chat.mural.LearningSnapshot
import chat.mural.MainActivity
import chat.mural.ProviderStore
import chat.mural.core.Archive
import chat.mural.core.ConversationProvider
import chat.mural.core.Preferences
import chat.mural.stubs.OpenAIServer
import chat.mural.stubs.Stubs
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity against the stand-ins: starts them, stores [archive] (and the stand-in's OpenAI key
 * as the provider when [personalKey]), then launches the activity as a user opens the app.
 */
class App(private val archive: Archive? = null, private val personalKey: Boolean = false) : TestRule {
    /**
     * This Compose rule is not registered as a rule in its own right; apply runs it inside this
     * rule's statement, after the setup.
     */
    val compose = createAndroidComposeRule<MainActivity>()
    val vm get() = compose.activity.vm

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            Stubs.start()
            // Each test sees only its own requests to the OpenAI stand-in.
            OpenAIServer.current!!.responses.clear()
            val context = RuntimeEnvironment.getApplication()
            // Lifecycle keeps one AndroidViewModelFactory for the first Application it sees; each
            // Robolectric test has its own, so the factory is dropped before the activity starts.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Saved before compose.apply so the activity finds it on launch. A null archive leaves
            // storage as it is.
            archive?.let { LearningRepository(context).save(LearningSnapshot(it)) }
            if (personalKey) {
                CredentialStore(context).save(OpenAIServer.current!!.key)
                ProviderStore(context).provider = ConversationProvider.PERSONAL_KEY
            }
            compose.apply(base, description).evaluate()
        }
    }

    /** Runs the app until [condition] holds: the stand-ins answer on other threads. */
    fun await(what: String, condition: () -> Boolean) {
        // Same 15-second deadline and 10 ms sleep as the accounts await. Here Compose is also
        // waited idle on each pass, so recompositions settle before condition reads the tree.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /**
     * Fetching all nodes with the tag gives an empty list while the tag is absent, where a
     * single-node lookup would throw, so it can be polled.
     */
    fun awaitTag(tag: String) = await(tag) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    companion object {
        /** An archive past onboarding, with AI consent given, learning [languageID]. */
        fun onboarded(languageID: String = "es") =
            Archive(preferences = Preferences(learningLanguageID = languageID, hasOnboarded = true, aiConsentVersion = 1))
    }
}
