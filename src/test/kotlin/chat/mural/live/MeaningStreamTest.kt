package chat.mural.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.MuralViewModel
import chat.mural.accounts.await
import chat.mural.stubs.OpenAIServer
import chat.mural.stubs.Stubs
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J9: a word's meaning streamed into the lookup dialog (personal key). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MeaningStreamTest {
    @Before fun start() = Stubs.start()

    @Test fun meaningStreamsIntoTheLookup() {
        val vm = MuralViewModel(ApplicationProvider.getApplicationContext<Application>())
        await("history") { !vm.loadingHistory }
        val openAI = OpenAIServer.current!!
        vm.saveKey(openAI.key, use = true)

        vm.lookup("Fahrrad", "Ich fahre mit dem Fahrrad")
        await("the meaning") { vm.lookupState?.loading == false }
        assertFalse(vm.lookupState!!.failed)
        assertEquals("\"Fahrrad\" — as used in \"Ich fahre mit dem Fahrrad\" (1 word).", vm.lookupState!!.meaning)
        assertEquals(JsonPrimitive(true), openAI.responses.last()["stream"])
    }
}
