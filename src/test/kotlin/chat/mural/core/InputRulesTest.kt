package chat.mural.core

import chat.mural.core.ArchiveError.Kind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the app accepts from backups, the theme catalog, the account's settings and report excerpts. */
class InputRulesTest {
    @Test fun archivesFailByKindAndDefaultMissingFields() {
        fun kind(text: String) = (runCatching { ArchiveCodec.decode(text.toByteArray()) }.exceptionOrNull() as ArchiveError).kind
        assertEquals(Kind.UNSUPPORTED_VERSION, kind("""{"schemaVersion":3}"""))
        assertEquals(Kind.UNSUPPORTED_LANGUAGE, kind("""{"sessions":[{"languageID":"es"},{"languageID":"xx"}]}"""))
        listOf("""{"sessions":5}""", "[]", "{").forEach { assertEquals(Kind.INVALID, kind(it)) }
        assertEquals(Archive(), ArchiveCodec.decode("{}".toByteArray()))
    }

    private val languages = listOf("nb", "es", "en", "fr", "de", "it", "pt", "zh", "sr", "el", "tl", "ja", "ko")
    private val theme = ConversationTheme("food.market-2", "Market", "Buy fruit", "cart.fill", "Daily life", "You are at a market.", 3)

    private fun catalog(themes: List<ConversationTheme> = listOf(theme), revision: Long = (1L shl 53) - 1, updatedAt: String = "2026-01-01T00:00:00Z", keys: List<String> = languages) =
        ThemeCatalog(1, revision, updatedAt, keys.associateWith { themes })

    @Test fun themeCatalogsAreValidatedWhole() {
        catalog().validate()
        listOf(
            catalog().copy(schemaVersion = 2), catalog(revision = 0), catalog(revision = 1L shl 53), catalog(keys = languages - "ko"),
            catalog(keys = languages + "xx"), catalog(updatedAt = "2026-01-01"), catalog(emptyList()), catalog(List(101) { theme.copy(id = "t$it") }),
            catalog(listOf(theme, theme)),
        ).plus(listOf(
            theme.copy(id = "current"), theme.copy(id = "Food"), theme.copy(id = "a..b"), theme.copy(symbol = "cart-fill"), theme.copy(requiredProficiencyLevel = 4),
            theme.copy(title = " "), theme.copy(title = "t".repeat(121)), theme.copy(situation = "a\nb"), theme.copy(category = "a\u007Fb"),
        ).map { catalog(listOf(it)) }).forEach { assertTrue(runCatching { it.validate() }.isFailure) }
        val text = Json.encodeToString(ThemeCatalog.serializer(), catalog()).replaceFirst("{", """{"note":1,""")
        assertEquals(catalog(), ThemeCatalog.decode(text.toByteArray()))
        assertTrue(runCatching { ThemeCatalog.decode(text.padEnd(512 * 1024 + 1).toByteArray()) }.isFailure)
    }

    private val settings = AccountLearningPreferences("es", "English", true, 10, "music")
    private fun patch(vararg fields: Pair<String, Any>) =
        JsonObject(fields.associate { (key, value) -> key to if (value is String) JsonPrimitive(value) else JsonPrimitive(value as Number) })

    @Test fun accountSettingsValidateMergeAndAcknowledge() {
        settings.copy(sessionMinutes = 60, interests = "\t\n\r" + "a".repeat(497)).validate()
        listOf(settings.copy(learningLanguageID = "xx"), settings.copy(meaningLanguage = "Klingon"), settings.copy(sessionMinutes = 0),
            settings.copy(sessionMinutes = 61), settings.copy(interests = "a".repeat(501)), settings.copy(interests = "a\u0001"),
        ).forEach { assertEquals(AccountFailure.InvalidResponse, runCatching { it.validate() }.exceptionOrNull()) }
        listOf(patch("tone" to 1), patch("sessionMinutes" to "x"), patch("sessionMinutes" to 0)).forEach {
            assertTrue(runCatching { AccountLearningPreferences.merge(settings, it) }.isFailure)
        }
        assertEquals(patch("interests" to "jazz"), AccountLearningPreferences.acknowledge(patch("sessionMinutes" to 20, "interests" to "jazz"), patch("sessionMinutes" to 20, "interests" to "rock")))
    }

    @Test fun reportExcerptsAreBoundedAndFreeOfCredentials() {
        assertEquals(2000, "a".repeat(2500).boundedReportExcerpt().length)
        assertTrue("a".repeat(1998).plus("\t\n").validReportExcerpt())
        listOf("", " \n ", "a".repeat(2001), "a\u0000b", "a\u001Bb").forEach { assertFalse(it.validReportExcerpt()) }
        listOf("x sk-abcdefghij_klmno-", "AIza" + "b".repeat(20), "Authorization: Bearer abcdefghijklmnop", "-----BEGIN RSA PRIVATE KEY-----").forEach {
            assertTrue(it.reportExcerptContainsCredential())
            assertFalse(it.validReportExcerpt())
        }
        listOf("sk-abcdefghijklmn", "AIza" + "b".repeat(19), "Bearer of news", "BEGIN PRIVATE KEY").forEach { assertFalse(it.reportExcerptContainsCredential()) }
    }
}
