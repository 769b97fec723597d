package chat.mural

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AIReportSubmission
import chat.mural.core.AccountNotice
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.core.Archive
import chat.mural.core.ArchiveCodec
import chat.mural.core.Assessment
import chat.mural.core.CloudAction
import chat.mural.core.CloudLearningData
import chat.mural.core.ConversationContinuationCheckpoint
import chat.mural.core.ConversationProvider
import chat.mural.core.EmptyMeaningException
import chat.mural.core.Fragment
import chat.mural.core.GuestMinuteController
import chat.mural.core.GuestMinuteState
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.HostedHelperRetry
import chat.mural.core.HostedReadiness
import chat.mural.core.LanguageModule
import chat.mural.core.LanguageRegistry
import chat.mural.core.LearnerState
import chat.mural.core.LearningEngine
import chat.mural.core.MandarinPinyin
import chat.mural.core.MinuteBalance
import chat.mural.core.Passage
import chat.mural.core.Preferences
import chat.mural.core.ProviderIssue
import chat.mural.core.RecoverAcknowledgedOwnerAction
import chat.mural.core.ReportDelivery
import chat.mural.core.ReportState
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import chat.mural.core.ThemeCatalog
import chat.mural.core.TopicBrief
import chat.mural.core.awaitLocalSignInStartup
import chat.mural.core.Transcript
import chat.mural.core.boundedReportExcerpt
import chat.mural.core.nowSeconds
import chat.mural.network.APIClient
import chat.mural.network.AccountLearningSync
import chat.mural.network.AccountPreferencesSync
import chat.mural.network.AccountSessionStore
import chat.mural.network.CloudThemes
import chat.mural.network.Endpoints
import chat.mural.network.HelperPurpose
import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedFailure
import chat.mural.network.HostedLeaseTeaching
import chat.mural.network.LanguageDetector
import chat.mural.network.LiveTransport
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ReadAccountSession
import chat.mural.network.TeachingClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The app's centre: the archive and its storage, the personal key, the live talk and its helpers,
 * hosted and guest minutes, themes, account sync, errors and reports. Runs on the main thread.
 */
class MuralViewModel(application: Application) : AndroidViewModel(application) {
    // ---- archive and storage ----
    /** The archive in memory; every change goes through the methods below and is persisted. */
    var archive: Archive by mutableStateOf(Archive())
        private set
    /** True until the stored archive has been read at start. */
    var loadingHistory: Boolean by mutableStateOf(true)
        private set
    /**
     * Snapshots of the archive are stored here; the startup load and the save jobs get this view
     * model and reach the storage through it.
     */
    internal val repository: LearningRepository = LearningRepository(application)
    /**
     * Persist wraps each snapshot in a new request, and a save job reads latestRequest only when
     * it runs, so a queued write stores the newest archive rather than the one it was launched
     * with.
     */
    class SaveRequest(val snapshot: LearningSnapshot)

    /** Adds the talk to the archive, or replaces the record with its id. */
    fun save(record: SessionRecord) {
        val sessions = archive.sessions
        // A record is matched only by id, so an edited copy of a running talk replaces its earlier
        // version.
        val known = sessions.any { it.id == record.id }
        // A known id keeps its place in the list and a new one goes to the end: with sessions [a,
        // b], saving b′ gives [a, b′] and saving c gives [a, b, c].
        change(archive.copy(sessions = if (known) sessions.map { if (it.id == record.id) record else it } else sessions + record))
    }

    /** A copy the caller may change without touching the archive's record. */
    fun clone(record: SessionRecord): SessionRecord = record.copy()
    /**
     * Suspends until this write, and any write queued before it on the lock, has run. A storage
     * failure is reported through fail and is not thrown here, because persist catches it.
     */
    suspend fun persistAndWait() { persist().join() }
    /**
     * The change goes through change, so the preferences sync is told of it like any other archive
     * edit.
     */
    fun updatePreferences(preferences: Preferences) { change(archive.copy(preferences = preferences)) }

    fun selectLanguage(id: String) {
        // The language can't change under a running talk, and an id the registry doesn't know is
        // ignored.
        if (isRunning || LanguageRegistry[id] == null) return
        // Themes are looked up per language in instructions, so a theme chosen for the old
        // language is dropped.
        selectedThemeID = null
        updatePreferences(archive.preferences.copy(learningLanguageID = id))
    }

    /** Replaces the archive with an imported one; false when a talk is running. Throws ArchiveError. */
    suspend fun importData(payload: ByteArray): Boolean {
        if (isRunning) return false
        // Decoding runs off the main thread. A decode error is thrown before anything is replaced,
        // so the current archive stays as it was.
        val imported = withContext(Dispatchers.Default) { ArchiveCodec.decode(payload) }
        // The shown talk may not exist in the imported archive, so it is cleared.
        session = null
        // The save job is joined, so true is returned only once the imported archive has been
        // written or its failure reported.
        change(imported).join()
        return true
    }

    /** The archive's bytes for an export. */
    fun exportData(): ByteArray = ArchiveCodec.encode(archive)

    fun deleteSession(id: String) {
        // The shown talk can be deleted only when it isn't running. Deleting it also clears
        // session, so captions of a removed record stop showing.
        if (session?.id == id) {
            if (isRunning) return
            session = null
        }
        // An unknown id leaves the sessions unchanged, but the archive is still saved and the
        // syncs are still told.
        change(archive.copy(sessions = archive.sessions.filterNot { it.id == id }))
    }

    fun deleteAllData() {
        // Nothing is wiped while a talk runs, because the running talk would save itself back into
        // the new archive.
        if (isRunning) return
        session = null
        checkpoint = null
        topicBrief = null
        selectedThemeID = null
        helpText = null
        // Archive() carries default preferences, so the learning language, hidden words and other
        // settings reset along with the talks, and the syncs receive the empty archive.
        change(Archive())
    }

    /** The Words tab's state: LearningEngine.project over the archive for the learning language. */
    val learnerState: LearnerState
        get() = archive.preferences.let { LearningEngine.project(archive.sessions, it.learningLanguageID, it.hiddenWords) }

    /** Adds a word key to the preferences' hidden words, so the Words tab drops it. */
    fun hideWord(key: String) {
        val preferences = archive.preferences
        // A key that is already hidden causes no save and no sync.
        if (key !in preferences.hiddenWords) updatePreferences(preferences.copy(hiddenWords = preferences.hiddenWords + key))
    }

    // ---- personal key and provider ----
    internal val credentials: CredentialStore = CredentialStore(application)
    /**
     * Set from the startup load and after each save or removal of the key; the UI reads it instead
     * of the credential store.
     */
    var hasKey: Boolean by mutableStateOf(false)
        private set

    /** Saves or replaces the OpenAI key; with [use], the personal key becomes the provider. */
    fun saveKey(key: String, use: Boolean) {
        // Surrounding whitespace from a pasted key is dropped before it is stored.
        credentials.save(key.trim())
        // The flag is read back from the store instead of being set to true.
        hasKey = credentials.hasKey
        // A new key clears an earlier key or quota problem shown in settings.
        providerIssue = null
        // selectProvider also stores the choice in providerStore.
        if (use) selectProvider(ConversationProvider.PERSONAL_KEY)
        setNotice(text(R.string.notice_key_saved))
    }

    fun removeKey() {
        // The provider choice is left as it is when the key is removed.
        credentials.remove()
        hasKey = false
        providerIssue = null
    }

    /** The last provider error worth showing in settings, or null. */
    var providerIssue: ProviderIssue? by mutableStateOf(null)
        private set
    /**
     * Holds the chosen provider, the owner each hosted talk ran under, the account the guest
     * minutes went to, and the installation token.
     */
    internal val providerStore = ProviderStore(application)
    /**
     * The initial provider is read from the store when the view model is built.
     */
    var conversationProvider: ConversationProvider by mutableStateOf(providerStore.provider)
        private set

    fun selectProvider(provider: ConversationProvider) {
        conversationProvider = provider
        // Stored, so the choice survives a restart of the app.
        providerStore.provider = provider
        // Switching to hosted minutes starts a fresh balance and capability check, so
        // needsMinuteAccess has current data.
        if (provider == ConversationProvider.HOSTED_MINUTES) refreshHostedReadiness()
    }

    // ---- consent ----
    /** A cloud action parked until AI consent is given. */
    var pendingCloudAction: CloudAction? by mutableStateOf(null)

    // ---- the talk ----
    /** "idle", "starting", "connecting", "listening", "muted", "closing", "ended", "failed". */
    var state: String by mutableStateOf("idle")
        private set
    /**
     * "closing" counts as running, so actions guarded by isRunning stay blocked until finish's
     * cleanup moves to "ended" or "failed".
     */
    val isRunning: Boolean get() = state in setOf("starting", "connecting", "listening", "muted", "closing")
    /**
     * The running talk, or the last one after it ends; caption and finish replace it with updated
     * copies.
     */
    var session: SessionRecord? by mutableStateOf(null)
    /** The running or last talk's passages, in order (captions). */
    val passages: List<Passage> get() = session?.passages.orEmpty()
    val muted: Boolean get() = state == "muted"

    fun toggleMute() {
        // Only a connected talk can be muted.
        if (state != "listening" && state != "muted") return
        // A listening talk is asked to mute and a muted one to unmute.
        transport.setMuted(state == "listening")
        // The state follows what the transport reports, not what was asked, so it stays in step if
        // the transport didn't change.
        state = if (transport.mutedState) "muted" else "listening"
    }

    /** Starts a voice talk; MainActivity calls it once the microphone permission is granted. */
    fun startVoice() {
        if (isRunning) return
        val module = module()
        // The theme is read once, so the record and its topics agree even if the selection changes
        // later.
        val themeID = selectedThemeID
        // A new talk drops the continuation checkpoint, so canContinue turns false.
        checkpoint = null
        // The researched brief becomes a topic only when the "current" theme is chosen; a null
        // brief gives an empty list. A null owner means this is not a continued talk.
        begin(SessionRecord(languageID = module.id, themeID = themeID, topics = listOfNotNull(topicBrief.takeIf { themeID == "current" })), null)
        // begin has already built the instructions with this text, so a typed answer feeds exactly
        // one talk.
        discussion = null
    }

    /**
     * finish ignores this unless a talk is running and not already closing.
     */
    fun endVoice() { finish("Ended") }

    /** True when the last talk ended on its time limit and can be continued. */
    val canContinue: Boolean get() = !isRunning && recoverCheckpoint() != null

    fun continueConversation() {
        if (isRunning) return
        // recoverCheckpoint gives null when there is no checkpoint or when it doesn't match the
        // archive, the owner or the learning language.
        val record = recoverCheckpoint() ?: return
        // The checkpoint is used once; a second continue needs a new time-limit ending.
        checkpoint = null
        // Clearing the end fields reopens the record, and the owner stored for this talk id is
        // passed on, so a hosted talk continues under the account it used.
        begin(record.copy(endedAt = null, endReason = null), providerStore.hostedOwner(record.id))
    }

    /**
     * The key is read through the lambda on each use, so a key saved later is used without
     * building a new client.
     */
    internal val api: APIClient = APIClient { credentials.key() }
    internal val transport: LiveTransport = LiveTransport(application)

    /** A typed message in the running talk: sent to the partner and shown as a typed caption. */
    fun sendTyped(text: String) {
        // A typed message needs a connected talk; otherwise only an error is shown.
        if (state != "listening" && state != "muted") return fail(null, R.string.hosted_typed_start)
        transport.sendText(text)
        // A random id makes the message its own fragment. Marking it final saves the talk and lets
        // assessment consider it.
        caption(UUID.randomUUID().toString(), Speaker.user, text, final = true, typed = true)
    }

    /**
     * A typed answer to talk about: sent at once in a running talk, else the next talk's subject.
     * The talk's prompts are the module's own, so there is no in-app-language variant to pick.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepareTypedAnswerDiscussion(text: String, inAppLanguageOnlyPrompts: Boolean) {
        // Outside a talk the text is kept in discussion, which instructions appends to the next
        // talk's prompt.
        if (isRunning) sendTyped(text) else discussion = text
    }

    /** The lookup dialog: the word, its sentence, the meaning streamed so far, and whether it failed. */
    data class Lookup(val word: String, val sentence: String, val meaning: String = "", val loading: Boolean = true, val failed: Boolean = false, val pinyin: String? = null)
    /**
     * Compose shows the dialog while this is non-null. Only lookup and dismissLookup set it.
     */
    var lookupState: Lookup? by mutableStateOf(null)
        private set

    fun lookup(word: String, sentence: String) {
        val module = module()
        // The pinyin reading is worked out locally for the "zh" module only, so it shows before
        // any meaning arrives.
        val opened = Lookup(word, sentence, pinyin = if (module.id == "zh") MandarinPinyin.reading(word) else null)
        lookupState = opened
        // A previous lookup's stream is cancelled so it stops using the helper.
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            // Each streamed piece is the whole text so far; a newer lookup leaves this one alone.
            fun show(change: (Lookup) -> Lookup) {
                // Nothing changes once the dialog is dismissed (null) or shows another word or
                // sentence.
                lookupState = lookupState?.takeIf { it.word == word && it.sentence == sentence }?.let(change)
            }
            try {
                // Without a client (hosted minutes with no bound talk) the exception is caught
                // below and the dialog shows as failed.
                val client = teaching() ?: throw HostedFailure.InvalidRequest
                // Each streamed callback replaces the meaning with the text received so far.
                val result = helper { client.streamMeaning(guidance(module), "$word\n$sentence") { text -> show { it.copy(meaning = text) } } }
                // An empty translation fails the lookup rather than leaving it loading.
                if (result.text.isBlank()) throw EmptyMeaningException()
                show { it.copy(meaning = result.text, loading = false) }
            } catch (error: CancellationException) {
                // Cancellation is passed on, so a replaced or dismissed lookup ends without being
                // marked failed.
                throw error
            } catch (error: Exception) {
                // The meaning streamed so far stays visible next to the failure.
                show { it.copy(loading = false, failed = true) }
            }
        }
    }

    fun dismissLookup() {
        // Cancelled first, so a late streamed piece can't arrive after the dialog has closed.
        lookupJob?.cancel()
        lookupState = null
    }

    /** The researched current topic, and whether research is running. */
    var topicBrief: TopicBrief? by mutableStateOf(null)
        private set
    /**
     * Set only while a research request is in flight; the finally block below always clears it.
     */
    var findingTopic: Boolean by mutableStateOf(false)
        private set

    /** Researches [query] with web search; a sourced brief becomes the next talk's theme ("current"). */
    fun currentTopic(query: String) {
        val module = module()
        // The client is checked before the flag is set, so a missing client never leaves
        // findingTopic on.
        val client = teaching() ?: return fail(null, R.string.hosted_typed_start)
        findingTopic = true
        viewModelScope.launch {
            try {
                // Web search is turned on only for this helper call.
                val result = helper { client.respond(guidance(module), query, search = true, purpose = HelperPurpose.TOPIC) }
                // Sources without a usable URL are dropped. When none are left, the brief is
                // rejected, and finally still resets the flag.
                val sources = result.sources.filter { it.safeUrl() != null }
                if (sources.isEmpty()) return@launch fail(null, R.string.error_topic_unsourced)
                val brief = TopicBrief(languageID = module.id, query = query, text = result.text, sources = sources)
                topicBrief = brief
                // The brief becomes the selected theme, so the next talk built by startVoice
                // carries it as a topic.
                selectedThemeID = "current"
                // In a running talk the brief is added to the talk's topics, its search count is
                // added to the record, and the record is saved.
                session?.takeIf { isRunning }?.let {
                    session = it.copy(topics = it.topics + brief, searchCalls = it.searchCalls + result.usage.searches)
                    save(session!!)
                }
                setNotice(text(R.string.notice_topic_ready))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures and an empty-sources result both end in fail.
                fail(error, R.string.error_find_topic_failed)
            } finally {
                findingTopic = false
            }
        }
    }

    /** The theme the next talk follows (a theme id, or "current" for [topicBrief]); null for free talk. */
    var selectedThemeID: String? by mutableStateOf(null)
        private set

    /**
     * No check is made here; an id matching no theme simply adds no theme text in instructions.
     */
    fun selectTheme(themeID: String?) { selectedThemeID = themeID }

    /** Asks the helper for help with the talk so far; the answer becomes [helpText]. */
    fun help() {
        val module = module()
        val client = teaching() ?: return fail(null, R.string.hosted_typed_start)
        // Each passage becomes a "speaker: text" line, for example "user: Hola", joined by
        // newlines in talk order.
        val input = passages.joinToString("\n") { "${it.speaker.name}: ${it.text}" }
        viewModelScope.launch {
            try {
                // Help gets the full talk instructions (level, theme, interests), not only the
                // shorter guidance. A failure leaves the earlier help text in place.
                helpText = helper { client.respond(instructions(module, session), input, purpose = HelperPurpose.HELP) }.text
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, R.string.error_help_failed)
            }
        }
    }

    /** The latest help text from the helper, shown in the Talk tab. */
    var helpText: String? by mutableStateOf(null)
        private set

    /** Asks the talk's helper to assess one user passage against [assessmentSchema]. */
    suspend fun requestAssessment(snapshot: SessionRecord, passage: Passage): AssessmentResult {
        // The module comes from the snapshot's language, not the current preferences, so a
        // language change after the talk doesn't alter the assessment.
        val module = LanguageRegistry[snapshot.languageID] ?: throw HostedFailure.InvalidRequest
        // The client is chosen for the snapshot's talk id, so a hosted talk's own lease is used
        // while its binding exists.
        val client = teaching(snapshot.id) ?: throw HostedFailure.InvalidRequest
        // The input is {"languageID": …, "fragments": [{"id", "text"}, …]}, one entry per fragment
        // of the passage.
        val input = buildJsonObject {
            put("languageID", snapshot.languageID)
            putJsonArray("fragments") {
                passage.fragments.forEach { addJsonObject { put("id", it.id); put("text", it.text) } }
            }
        }
        // Levels are listed as "0: …", "1: …" and so on, numbered from 0 like the schema's
        // suggestedLevel.
        val levels = module.proficiencyDescriptions.mapIndexed { level, description -> "$level: $description" }
        val instructions = (listOf(guidance(module)) + levels).joinToString("\n\n")
        // assessmentSchema constrains the reply to an Assessment's own fields.
        val reply = helper { client.respond(instructions, input.toString(), assessmentSchema, purpose = HelperPurpose.ASSESSMENT) }
        // The passage's id, its revision key and text assembly version 1 are added. Map plus keeps
        // the right side, so these win over any field of the same name in the reply.
        val fields = Json.parseToJsonElement(reply.text).jsonObject + mapOf(
            "passageID" to JsonPrimitive(passage.id),
            "revisionKey" to JsonPrimitive(passage.revisionKey),
            "textAssemblyVersion" to JsonPrimitive(1),
        )
        // A reply that doesn't parse or doesn't fit Assessment throws to the caller;
        // assessFinished absorbs that with runCatching.
        return AssessmentResult(snapshot.id, CloudLearningData.json.decodeFromJsonElement(Assessment.serializer(), JsonObject(fields)))
    }

    // ---- hosted minutes ----
    var hostedReadiness: HostedReadiness by mutableStateOf(HostedReadiness())
        private set

    /** Reads the signed-in owner's balance and the hosted capability again. */
    fun refreshHostedReadiness() {
        // Only the latest check may write readiness; an older one is cancelled mid-flight.
        readinessJob?.cancel()
        // The check blocks readiness from the moment it is asked for, before the session is read.
        hostedReadiness = hostedReadiness.copy(checking = true)
        readinessJob = viewModelScope.launch {
            val owner = try {
                // With no valid session for the selected account, readiness returns to its default
                // and checking ends.
                requireHostedOwner()
            } catch (_: HostedFailure) {
                hostedReadiness = HostedReadiness()
                return@launch
            }
            // The account id is recorded before the slower balance and capability reads.
            hostedReadiness = hostedReadiness.copy(accountID = owner.accountID)
            hostedReadiness = try {
                // The balance is read first and the capability second; either failure drops to the
                // unverified state below.
                val balance = HostedBalanceLoader(this@MuralViewModel, owner).load()
                val enabled = HostedCapabilityChecker(this@MuralViewModel, owner).check()
                HostedReadiness(owner.accountID, balance.readinessMilliseconds, enabled, verified = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the account id is kept, so readiness stays unverified until the next
                // successful check.
                HostedReadiness(owner.accountID)
            }
        }
    }

    /** True (and the minute access sheet shown) when a hosted talk can't start yet. */
    fun needsMinuteAccess(): Boolean {
        // This applies only to hosted minutes; once readiness is confirmed no sheet is shown.
        if (conversationProvider != ConversationProvider.HOSTED_MINUTES || hostedReadiness.ready) return false
        showMinuteAccess = true
        // The sheet opens at once while a fresh check runs behind it.
        refreshHostedReadiness()
        return true
    }

    var showMinuteAccess: Boolean by mutableStateOf(false)
        private set

    fun dismissMinuteAccess() { showMinuteAccess = false }

    /**
     * One client per account id is built once and reused; it reads the session from sessionStore
     * on its own.
     */
    fun hostedClient(accountID: String): HostedAPIClient =
        hostedClients.getOrPut(accountID) { HostedAPIClient(accountID, ReadAccountSession(sessionStore)) }

    /** The owner's minutes from the managed API, kept as [cachedHostedBalance]. */
    suspend fun hostedBalance(owner: AccountSession): MinuteBalance =
        managed.minutes(owner).also { cachedHostedBalance = owner to it }

    /**
     * The last balance read together with its owner; accountChanged uses it to skip a repeated
     * refresh.
     */
    internal var cachedHostedBalance: Pair<AccountSession, MinuteBalance>? = null
    internal var freeBoundaryOwnerID: String? = null
    /**
     * Ids of talks started on hosted minutes. reconcileHostedSessions narrows it to the talk still
     * running, if any.
     */
    internal var hostedSessionIDs: Set<String> = emptySet()
    /**
     * Cleared once no hosted talk is running.
     */
    internal var pendingHostedOwnerID: String? = null
    /** The account MainActivity last passed to [accountChanged]. */
    internal var selectedAccount: AccountState by mutableStateOf(AccountState())
        private set
    /**
     * Bindings are keyed by talk id, so the helpers of a finished talk can still reach its lease
     * until it is ended.
     */
    internal val hostedBindings = HostedBindings()

    /** The signed-in account's valid session; hosted talks need it. */
    internal suspend fun requireHostedOwner(): AccountSession {
        // No selected account counts as not signed in.
        val id = selectedAccount.accountID ?: throw HostedFailure.SignInRequired
        // The stored session must belong to the selected account and be valid at the current
        // wall-clock time; a session for another account also counts as not signed in.
        return sessionStore.read()?.takeIf { it.accountID == id && it.isValid(System.currentTimeMillis()) }
            ?: throw HostedFailure.SignInRequired
    }

    /**
     * Pairs the lease with a teaching client that sends helper calls through that lease's account
     * client.
     */
    internal fun binding(lease: HostedAPIClient.HostedLease): HostedBinding =
        HostedBinding(lease, HostedLeaseTeaching(hostedClient(lease.owner.accountID), lease))

    /** Ends the bindings of hosted talks that no longer run, and reads the balance again. */
    internal fun reconcileHostedSessions() {
        // The current talk's id is kept only if it is running and was started on hosted minutes.
        val live = session?.id?.takeIf { isRunning && it in hostedSessionIDs }
        (hostedSessionIDs - setOfNotNull(live)).forEach { hostedBindings.ended(it) }
        hostedSessionIDs = setOfNotNull(live)
        // With no hosted talk running, the owner waiting for a talk is cleared.
        if (live == null) pendingHostedOwnerID = null
        refreshHostedReadiness()
    }

    /** The leases of running hosted talks by talk id; an ended one is closed and awaited. */
    internal inner class HostedBindings {
        /**
         * The value pairs the account id with the binding; ended uses the account id to decide
         * whether to refresh readiness.
         */
        private val bound = mutableMapOf<String, Pair<String, HostedBinding>>()

        operator fun get(id: String): HostedBinding? = bound[id]?.second

        /**
         * A second bind for the same talk id replaces the first entry.
         */
        fun bind(id: String, accountID: String, binding: HostedBinding) { bound[id] = accountID to binding }

        fun ended(id: String): Job? {
            // An unknown or already ended id returns null, so ending a talk twice launches
            // nothing.
            val (owner, binding) = bound.remove(id) ?: return null
            return viewModelScope.launch {
                // A lease that can't be closed from here ends on the managed API's own reservation.
                runCatching {
                    // The closer gets the raw continuation; the call suspends until the closer
                    // resumes it, unless the closer returns a result at once.
                    suspendCoroutineUninterceptedOrReturn<Unit> { HostedLeaseCloser(binding.lease)(it) }
                    // Closing also waits until the lease reports it is closed. runCatching absorbs
                    // any failure in either step.
                    binding.lease.awaitClosed()
                }
                // Readiness is read again only when the lease's account is still the selected one.
                if (owner == selectedAccount.accountID) refreshHostedReadiness()
            }
        }
    }

    // ---- guest minutes, themes, sync ----
    var guestState: GuestMinuteState by mutableStateOf(GuestMinuteState())
    /**
     * Null until the first catalog arrives. instructions searches these themes before the module's
     * built-in ones.
     */
    var themeCatalog: ThemeCatalog? by mutableStateOf(null)
    val learningSyncStatus: String get() = learningSync.status
    /**
     * Each call starts its own refresh; overlapping refreshes are left to the sync.
     */
    fun refreshLearningData() { viewModelScope.launch { learningSync.refresh() } }

    /** MainActivity calls this whenever the account state changes (sign-in, sign-out, deletion). */
    fun accountChanged(state: AccountState) {
        val previous = selectedAccount
        selectedAccount = state
        // A deletion shows as going from an account to none with the DELETED notice.
        if (previous.accountID != null && state.accountID == null && state.notice == AccountNotice.DELETED) {
            learningSync.accountDeleted(previous.accountID)
            // Clears the guest-minutes marker if it names the deleted account (see
            // clearAcknowledgedGuestMarker).
            viewModelScope.launch { RecoverAcknowledgedOwnerAction(AcknowledgedMarkerClearer(this@MuralViewModel)::clear, previous.accountID)(this) }
        }
        // Signed out once the account's startup is done: this installation's guest grant.
        if (!state.busy && state.providersLoaded && state.accountID == null && guest.state.value.status == GuestMinuteStatus.IDLE) {
            // start runs only while the guest status is IDLE, so repeated account updates don't
            // restart it.
            guest.start()
        }
        // Minutes that are the balance readiness was just read with (MainActivity passes them on) need no second read.
        val readMinutes = cachedHostedBalance?.let { (owner, balance) -> owner.accountID == state.accountID && balance == state.minutes } == true
        // Nothing else is done when the account is the same and its minutes are unchanged or match
        // the balance just read. For example, readiness reads 30 minutes, MainActivity passes on
        // 30, and no second refresh follows.
        if (previous.accountID == state.accountID && (previous.minutes == state.minutes || readMinutes)) return
        if (previous.accountID != state.accountID) {
            // A new account, or a sign-out, rebinds the syncs once startup has finished.
            bindAccount()
            // This installation's guest minutes go to the first account that signs in here.
            state.accountID?.takeIf { it != providerStore.guestLinkedOwner }?.let { id ->
                viewModelScope.launch {
                    // Linking stops if the stored session no longer belongs to this account.
                    val member = sessionStore.read()?.takeIf { it.accountID == id } ?: return@launch
                    // A failed link is ignored; the marker is set only when the guest state
                    // reports this account.
                    runCatching { guest.link(member) }
                    if (guest.state.value.accountID == id) {
                        providerStore.guestLinkedOwner = id
                        // The linked minutes are the account's now.
                        refreshHostedReadiness()
                    }
                }
            }
        }
        // Reached on every account switch and every minutes change that wasn't already read.
        refreshHostedReadiness()
    }

    /** Forgets that the guest minutes went to [owner] (its account was deleted). */
    internal suspend fun clearAcknowledgedGuestMarker(owner: String) {
        // The marker is cleared only if it names this owner, so another account's link stays.
        if (providerStore.guestLinkedOwner == owner) providerStore.guestLinkedOwner = null
    }

    // ---- errors, notices, reports ----
    var error: String? by mutableStateOf(null)
        private set
    /**
     * When true, the error view offers key setup; fail sets it for a missing or refused key.
     */
    var errorNeedsKeySetup: Boolean by mutableStateOf(false)
        private set
    /**
     * When true, the error view offers sign-in; fail sets it for a missing or rejected hosted
     * session.
     */
    var errorNeedsAccountSignIn: Boolean by mutableStateOf(false)
        private set

    fun dismissError() {
        // All three fields are cleared together, so the key setup and sign-in links never outlive
        // the message.
        error = null
        errorNeedsKeySetup = false
        errorNeedsAccountSignIn = false
    }

    /**
     * Read-only outside; setNotice is the only way to change it.
     */
    val notice: String? get() = noticeText
    // A private setter of notice would clash with setNotice on the JVM.
    private var noticeText: String? by mutableStateOf(null)

    fun setNotice(text: String?) { noticeText = text }

    /**
     * Read-only view of reports for the UI; this class is the only one that writes it.
     */
    val reportState: StateFlow<ReportState> get() = reports

    /** Opens the report sheet for an excerpt of the talk. */
    fun report(excerpt: String) {
        // Each opening raises the generation, so replies that belong to an earlier sheet can be
        // recognised.
        val generation = reports.value.generation + 1
        // The running or last talk's language is used, falling back to the learning language.
        val languageID = session?.languageID ?: archive.preferences.learningLanguageID
        // The excerpt is cut to the report limit before it is stored.
        reports.value = ReportState(ReportState.Selection(excerpt.boundedReportExcerpt(), languageID), generation)
        viewModelScope.launch {
            // A failed availability check counts as unavailable.
            val available = runCatching { managed.reportAvailable() }.getOrDefault(false)
            reports.update {
                // A newer sheet's state is left untouched.
                if (it.generation != generation) it
                else it.copy(available = available, delivery = if (available) ReportDelivery.READY else ReportDelivery.UNAVAILABLE)
            }
        }
    }

    fun submitReport(report: AIReportSubmission) {
        // The generation is captured before sending, so a reply for a replaced sheet is dropped.
        val generation = reports.value.generation
        reports.update { it.copy(delivery = ReportDelivery.SENDING) }
        viewModelScope.launch {
            val sent = runCatching {
                // Only a session valid right now is passed; otherwise null is passed.
                managed.submitReport(sessionStore.read()?.takeIf { it.isValid(System.currentTimeMillis()) }, report)
            }.isSuccess
            reports.update { if (it.generation != generation) it else it.copy(delivery = if (sent) ReportDelivery.SENT else ReportDelivery.FAILED) }
        }
    }

    /**
     * Only the selection is cleared; the generation keeps counting up across sheets.
     */
    fun dismissReport() { reports.update { it.copy(selection = null) } }

    /**
     * Shows [messageRes], or the message a known failure names: a missing or refused key leads to
     * key setup (and settings' provider issue), a hosted sign-in need to the account sheet. A
     * failed voice start also ends the talk.
     */
    internal fun fail(error: Throwable?, messageRes: Int) {
        var message = messageRes
        var keySetup = false
        var signIn = false
        // Branches are tried in order and the first match wins.
        when {
            error is APIClient.APIException.MissingKey -> {
                message = R.string.error_missing_key
                keySetup = true
            }
            error is APIClient.APIException.Http -> {
                val (issue, res) = when {
                    // Status 401 is checked first, so a 401 is always treated as a key problem
                    // whatever its code.
                    error.status == 401 -> ProviderIssue.KEY to R.string.error_http_401
                    error.code == "insufficient_quota" -> ProviderIssue.QUOTA to R.string.error_provider_quota
                    error.code == "billing_hard_limit_reached" -> ProviderIssue.SPEND to R.string.error_provider_spend_limit
                    error.status == 403 || error.status == 404 -> ProviderIssue.OTHER to R.string.error_http_403_404
                    // Rate limiting sets no provider issue, so settings keep whatever issue was
                    // there before.
                    error.status == 429 -> null to R.string.error_http_429
                    else -> null to R.string.error_http_generic
                }
                // A null issue leaves the previous providerIssue in place.
                if (issue != null) providerIssue = issue
                message = res
                // Only a refused key leads to key setup; quota and spending limits show in
                // settings only.
                keySetup = issue == ProviderIssue.KEY
            }
            // The managed API no longer takes the session (401): the same way out as a missing one.
            error == HostedFailure.SignInRequired || (error as? HostedFailure.Http)?.status == 401 -> {
                message = R.string.hosted_sign_in
                signIn = true
            }
            // Other managed-API HTTP errors that HostedHelperRetry's boundary covers get the busy
            // message; any other error keeps messageRes.
            error is HostedFailure.Http && RetryBoundaryCheck(HostedHelperRetry)(error) -> message = R.string.hosted_help_busy
        }
        // Each call replaces the message and resets both flags.
        this.error = text(message)
        errorNeedsKeySetup = keySetup
        errorNeedsAccountSignIn = signIn
        // Only a failed voice connection ends the talk, with the final state "failed".
        if (messageRes == R.string.error_voice_connect_failed) finish("Failed", "failed")
    }

    // ---- private state ----
    private val sessionStore = AccountSessionStore(application)
    /**
     * A single client for the managed API, shared by guest minutes, both syncs, balances and
     * reports.
     */
    private val managed = ManagedAccountClient(Endpoints.managedOrigin)
    private val themes = CloudThemes(application, Endpoints.managedOrigin)
    /**
     * The guest controller identifies this installation with the token from providerStore.
     */
    private val guest = GuestMinuteController(managed, providerStore::installationToken, viewModelScope)
    private val detector = LanguageDetector(application)
    /**
     * The learning sync reads the archive through a getter, applies remote data only when canApply
     * allows, and hands results to keep, so an applied archive is not sent back.
     */
    private val learningSync = AccountLearningSync(
        application, Endpoints.managedOrigin, managed, sessionStore, viewModelScope,
        { archive }, ::canApply, { next, _ -> keep(next) },
    )
    /**
     * Remote preferences are merged onto the current ones and kept without being sent back.
     */
    private val preferencesSync = AccountPreferencesSync(
        application, managed, sessionStore, viewModelScope,
        { archive.preferences }, { keep(archive.copy(preferences = it.applyTo(archive.preferences))) }, ::canApply,
    )
    private val hostedClients = mutableMapOf<String, HostedAPIClient>()
    /**
     * Holds the report sheet's state and its generation.
     */
    private val reports = MutableStateFlow(ReportState())
    /**
     * Serializes disk writes so two saves never run at once.
     */
    private val writes = Mutex()
    /**
     * Volatile, because it is written on the main thread and read on the IO thread inside the save
     * job.
     */
    @Volatile private var latestRequest = SaveRequest(LearningSnapshot(archive))
    /**
     * Compose state, so canContinue is recomputed when a checkpoint is set or used.
     */
    private var checkpoint: ConversationContinuationCheckpoint? by mutableStateOf(null)
    /** A typed answer the next talk is about (prepareTypedAnswerDiscussion). */
    private var discussion: String? = null
    /** Reads the stored archive at start. */
    private val startup: Job
    /**
     * The connection job of the current talk; finish cancels it.
     */
    private var talkJob: Job? = null
    /**
     * The job that ends the talk at its time limit or reservation.
     */
    private var timer: Job? = null
    private var lookupJob: Job? = null
    private var readinessJob: Job? = null
    /** The running talk's captions, its clock (elapsedRealtime at 0 ms), and when it connected. */
    private val fragments = mutableListOf<Fragment>()
    /**
     * Caption times are milliseconds since this value of elapsedRealtime; begin shifts it for
     * continued talks.
     */
    private var clockStart = 0L
    private var connectedAt: Long? = null
    /**
     * Ids of passages already sent for assessment or skipped; a passage is never assessed twice in
     * one talk.
     */
    private val assessed = mutableSetOf<String>()
    /**
     * Assessment jobs that finish waits for before closing the hosted lease.
     */
    private val assessing = mutableListOf<Job>()
    /**
     * The last passage detected as another language; it is passed to LanguageDetector.shouldCheck.
     */
    private var lastRedirectedPassageID: String? = null

    init {
        // Transport captions are never typed ones.
        transport.onCaption = { itemID, speaker, text, final -> caption(itemID, speaker, text, final) }
        transport.onFailure = { message ->
            if (isRunning && state != "closing") {
                finish("Failed", "failed")
                // Set after finish, because finish doesn't touch the error text.
                error = message
            }
        }
        startup = viewModelScope.launch {
            try {
                // Reads the stored snapshot and whether a key exists, off the main thread.
                val (snapshot, key) = withContext(Dispatchers.IO) { SnapshotPairLoader(this@MuralViewModel).load() }
                archive = snapshot.archive
                hasKey = key
            } catch (error: Exception) {
                // A read failure is reported, and the flag below is still cleared, so the app
                // doesn't wait on the history forever.
                fail(error, R.string.error_local_history_unavailable)
            }
            loadingHistory = false
        }
        // bindAccount waits for this startup job before binding the syncs.
        bindAccount()
        viewModelScope.launch { themes.refresh() }
        viewModelScope.launch { GuestStateWatcher(guest, this@MuralViewModel).run() }
        viewModelScope.launch { ThemeCatalogWatcher(themes, this@MuralViewModel).run() }
    }

    override fun onCleared() {
        // The live connection is closed here; the jobs in viewModelScope are cancelled along with
        // it.
        transport.close()
    }

    private fun text(res: Int): String = getApplication<Application>().getString(res)

    /**
     * An unknown stored language falls back to the first registered module.
     */
    private fun module(): LanguageModule = LanguageRegistry[archive.preferences.learningLanguageID] ?: LanguageRegistry.all.first()

    /** Keeps [next], saves it, and tells the account syncs of the change. */
    private fun change(next: Archive): Job {
        val job = keep(next)
        // The learning sync only hears that something changed; the preferences sync gets the new
        // preferences.
        learningSync.changed()
        preferencesSync.changed(next.preferences)
        return job
    }

    /** Keeps an archive the syncs applied: saved, not sent back to them. */
    private fun keep(next: Archive): Job {
        // Syncs call this directly, so it sets the archive and saves without telling them.
        archive = next
        return persist()
    }

    private fun persist(): Job {
        // The snapshot is taken now, on the main thread, from the archive just set.
        latestRequest = SaveRequest(LearningSnapshot(archive))
        return viewModelScope.launch {
            try {
                // The job reads latestRequest through the lambda once it holds the lock. Several
                // quick changes may write the newest snapshot more than once, and a write that
                // runs later saves at least as new a snapshot.
                writes.withLock { withContext(Dispatchers.IO) { SaveLatestSnapshot(this@MuralViewModel) { latestRequest }.run() } }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed write is shown, and the archive stays in memory.
                fail(error, R.string.error_save_progress_failed)
            }
        }
    }

    /**
     * Syncs may replace the archive only after the startup load and outside a talk.
     */
    private fun canApply(): Boolean = !loadingHistory && !isRunning

    /** Binds the account syncs once the stored archive is loaded. */
    private fun bindAccount() {
        viewModelScope.launch {
            // Waits for the startup job; when it reports false, the syncs stay unbound and an
            // error has been shown.
            if (!awaitLocalSignInStartup(startup) { fail(null, R.string.error_sign_in_finishing_startup) }) return@launch
            learningSync.bind()
            preferencesSync.bind()
        }
    }

    /** The personal key's client, or the running hosted talk's helper; null when a hosted talk isn't bound. */
    private fun teaching(id: String? = session?.id): TeachingClient? =
        id?.let { hostedBindings[it]?.teaching } ?: api.takeIf { conversationProvider == ConversationProvider.PERSONAL_KEY }

    /** Runs a helper call again after the wait the managed API asks for (HostedHelperRetry). */
    private suspend fun <T> helper(call: suspend () -> T): T {
        while (true) {
            try {
                return call()
            } catch (error: HostedFailure.Http) {
                // RetryDelayReader gives the wait in milliseconds, or null when the error isn't
                // retryable, which throws it again.
                delay(RetryDelayReader(HostedHelperRetry)(error) ?: throw error)
            }
        }
    }

    /** Lemma and writing guidance with the meaning language, for the helper calls. */
    private fun guidance(module: LanguageModule): String = listOf(
        module.spellingInstruction,
        module.messageIdentityInstruction,
        "Meanings: ${archive.preferences.meaningLanguage}",
    ).joinToString("\n\n")

    /** The talk's instructions: the module's guidance at the learner's level, the preferences, and the theme or topic. */
    private fun instructions(module: LanguageModule, record: SessionRecord?): String {
        val preferences = archive.preferences
        // The level comes from the same projection as the Words tab and picks a proficiency
        // description; an index outside the list just drops that part.
        val level = LearningEngine.project(archive.sessions, module.id, preferences.hiddenWords).level
        // Free talk has no theme text. "current" uses the last researched topic. Any other id is
        // looked up first in the cloud catalog for this language and then in the module's own
        // themes.
        val theme = when (val id = record?.themeID) {
            null -> null
            "current" -> record.topics.lastOrNull()?.let { "${it.query}\n\n${it.text}" }
            else -> (themeCatalog?.languages?.get(module.id).orEmpty() + module.themes).firstOrNull { it.id == id }?.situation
        }
        // Missing parts are dropped and the rest are joined with blank lines.
        return listOfNotNull(
            module.pronunciationInstruction,
            module.spellingInstruction,
            module.messageIdentityInstruction,
            module.proficiencyDescriptions.getOrNull(level),
            "Meanings: ${preferences.meaningLanguage}",
            preferences.interests.takeIf { it.isNotBlank() }?.let { "Interests: $it" },
            theme,
            discussion,
        ).joinToString("\n\n")
    }

    /** The continued talk's passages as conversation items. */
    private fun history(record: SessionRecord): JsonArray = JsonArray(
        record.passages.map { passage ->
            buildJsonObject {
                put("type", "message")
                // The role is the speaker's enum name as it stands.
                put("role", passage.speaker.name)
                putJsonArray("content") {
                    addJsonObject {
                        // User passages go as input text and all others as output text.
                        put("type", if (passage.speaker == Speaker.user) "input_text" else "output_text")
                        put("text", passage.text)
                    }
                }
            }
        },
    )

    private fun recoverCheckpoint(): SessionRecord? {
        // Personal-key talks are matched with no owner, hosted ones with the selected account.
        val owner = if (conversationProvider == ConversationProvider.PERSONAL_KEY) "" else selectedAccount.accountID.orEmpty()
        return checkpoint?.recover(archive.sessions, owner, archive.preferences.learningLanguageID)
    }

    /** Opens [record] as the running talk and connects it; a continued talk keeps its captions. */
    private fun begin(record: SessionRecord, continuingOwner: String?) {
        // A record in an unknown language doesn't start.
        val module = LanguageRegistry[record.languageID] ?: return
        // The provider is captured, so a change during connection doesn't affect this talk.
        val choice = conversationProvider
        val instructions = instructions(module, record)
        fragments.clear()
        // A continued talk reloads its fragments, so new captions join the existing transcript.
        fragments += record.passages.flatMap { it.fragments }
        assessed.clear()
        // Earlier passages count as assessed, so continuing doesn't assess them again.
        assessed += record.passages.map { it.id }
        // New captions start past Transcript's merge gap, so earlier (assessed) passages stay as they were.
        clockStart = SystemClock.elapsedRealtime() - (fragments.maxOfOrNull { it.endMS } ?: 0) - if (fragments.isEmpty()) 0 else 3_000
        session = record
        helpText = null
        setNotice(null)
        state = "starting"
        talkJob = viewModelScope.launch {
            state = "connecting"
            // The connection is made with the captured provider, the selected account, the
            // continuing owner and the talk so far as history.
            startConnection(choice, selectedAccount.accountID, continuingOwner, record.id, instructions, history(record), module)
            // The talk was ended, failed or replaced while connecting, so nothing more is set up.
            if (session?.id != record.id || state != "connecting") return@launch
            state = if (transport.mutedState) "muted" else "listening"
            // A working personal-key connection clears any earlier key problem.
            if (choice == ConversationProvider.PERSONAL_KEY) providerIssue = null
            connectedAt = SystemClock.elapsedRealtime()
            // A hosted lease reserved for less than the limit ends the talk at its reservation,
            // counted from when it was reserved.
            val binding = hostedBindings[record.id]
            val limit = archive.preferences.sessionMinutes * 60_000L
            // A reservation counts only when it lies between 1 ms and just under the limit;
            // anything else falls back to the preference limit.
            val reserved = binding?.lease?.reservedMilliseconds?.takeIf { it in 1..<limit }
            // Time since the lease was reserved; 0 when there is no hosted binding.
            val elapsed = binding?.let { SystemClock.elapsedRealtime() - it.since } ?: 0L
            timer = viewModelScope.launch {
                // For example, a limit of 10 minutes is 600000 ms. With 300000 reserved and 20000
                // already passed, the talk ends after 280000. Without a binding it ends after
                // 600000.
                delay((reserved ?: limit) - elapsed)
                finish(if (reserved != null) "Reserved conversation time ended" else "Time limit")
                // The notice is set after finish, which doesn't clear notices.
                setNotice(text(R.string.notice_time_limit_reached))
            }
        }
    }

    /** Ends the running talk: saved with its end and voice time, last passages assessed, hosted lease closed. */
    private fun finish(reason: String, next: String = "ended") {
        // Only a running talk that isn't already closing can finish; repeated calls do nothing.
        val record = session?.takeIf { isRunning && state != "closing" } ?: return
        talkJob?.cancel()
        timer?.cancel()
        transport.close()
        // Voice time counts from the connection, in seconds; a talk that never connected adds 0.
        val voice = connectedAt?.let { (SystemClock.elapsedRealtime() - it) / 1000.0 } ?: 0.0
        connectedAt = null
        // Voice time is added to the record's total, so a continued talk accumulates it.
        val ended = record.copy(endedAt = nowSeconds(), endReason = reason, voiceSeconds = record.voiceSeconds + voice)
        session = ended
        // A talk that never got a caption leaves nothing in the history.
        if (ended.passages.isNotEmpty()) save(ended)
        if (reason == "Time limit" || reason == "Reserved conversation time ended") {
            // Only time-based endings can be continued; the checkpoint keeps the owner the talk
            // was hosted under.
            checkpoint = ConversationContinuationCheckpoint(ended.id, providerStore.hostedOwner(ended.id).orEmpty())
        }
        // all = true assesses every remaining user passage, whatever its age.
        assessFinished(ended, all = true)
        // "closing" keeps isRunning true until the cleanup below has run.
        state = "closing"
        viewModelScope.launch {
            // The last assessments may still use the hosted lease.
            assessing.toList().joinAll()
            // Ending the binding closes the lease, and the launch waits for that.
            hostedBindings.ended(ended.id)?.join()
            // The state moves on only if the same talk is still closing.
            if (session?.id == ended.id && state == "closing") state = next
            // Drops leftover hosted bindings and reads the balance again after the minutes were
            // spent.
            reconcileHostedSessions()
        }
    }

    /** A caption of the running talk becomes (or revises) its fragment; final ones are saved. */
    private fun caption(id: String, speaker: Speaker, text: String, final: Boolean, typed: Boolean = false) {
        // Captions arriving after finish began are ignored.
        val record = session?.takeIf { isRunning && state != "closing" } ?: return
        // Milliseconds since clockStart on the talk's clock.
        val now = (SystemClock.elapsedRealtime() - clockStart).toInt()
        val index = fragments.indexOfFirst { it.id == id }
        val old = fragments.getOrNull(index)
        // A revised caption keeps its first start time and id, takes the current time as its end
        // and adds 1 to its revision (a new one starts at 0). For example, first seen at 1200 and
        // revised at 1900, it runs 1200–1900 at revision 1.
        val next = Fragment(id, speaker, text, (old?.revision ?: -1) + 1, old?.startMS ?: now, now, typed, archive.preferences.meaningVisible)
        if (old == null) fragments += next else fragments[index] = next
        // Passages are rebuilt from all fragments on every caption.
        val updated = record.copy(passages = Transcript.passages(fragments))
        session = updated
        // Only final captions are saved and trigger assessment; partial ones update the screen
        // only.
        if (final) {
            save(updated)
            assessFinished(updated, all = false)
        }
    }

    /**
     * Assesses user passages that can't grow any more (past Transcript's 2.2 s merge gap, or
     * [all] at the end); a passage in another language is left out.
     */
    private fun assessFinished(record: SessionRecord, all: Boolean) {
        val now = SystemClock.elapsedRealtime() - clockStart
        // Finished jobs are dropped, so finish waits only on assessments still running.
        assessing.removeAll { it.isCompleted }
        for (passage in record.passages) {
            // For example, at 10000 ms a passage ending at 8000 is skipped (2000 ≤ 2200), while
            // one ending at 7500 is assessed.
            if (passage.speaker != Speaker.user || passage.id in assessed || (!all && now - passage.endMS <= 2_200)) continue
            // Marked before launching, so a later caption can't start the same passage again.
            assessed += passage.id
            // The assessment works on a copy of the record as it was now.
            val snapshot = clone(record)
            assessing += viewModelScope.launch {
                if (LanguageDetector.shouldCheck(passage, lastRedirectedPassageID)) {
                    val found = runCatching { detector.detect(passage.text) }.getOrNull()
                    // A passage detected as another language with confidence of at least 0.8 is
                    // not assessed. If detection fails, the passage is assessed anyway.
                    if (found != null && found.languageID != record.languageID && found.confidence >= 0.8) {
                        lastRedirectedPassageID = passage.id
                        return@launch
                    }
                }
                // A failed assessment is dropped. The passage stays marked, so it isn't retried in
                // this talk.
                runCatching { AssessmentFinisher(this@MuralViewModel, snapshot, passage).run() }
            }
        }
    }

    /**
     * The schema allows no extra properties, at most 12 words per reply, suggestedLevel from 0 to
     * 5 and confidence from 0 to 1.
     */
    private companion object {
        /** The assessment reply: an Assessment's own fields (the passage's ids are added here). */
        val assessmentSchema: JsonObject = Json.parseToJsonElement(
            """
            {"type":"object","additionalProperties":false,
             "required":["outcome","suggestedLevel","nextGoal","capability","context","words"],
             "properties":{
              "outcome":{"type":"string","enum":["success","partial","breakdown","uncertain"]},
              "suggestedLevel":{"type":"integer","minimum":0,"maximum":5},
              "nextGoal":{"type":"string"},
              "capability":{"type":"string"},
              "context":{"type":"string"},
              "words":{"type":"array","maxItems":12,"items":{"type":"object","additionalProperties":false,
               "required":["language","lemma","meaning","form","quote","kind","confidence","sourceIDs"],
               "properties":{
                "language":{"type":"string"},"lemma":{"type":"string"},"meaning":{"type":"string"},
                "form":{"type":"string"},"quote":{"type":"string"},
                "kind":{"type":"string","enum":["exposure","understanding","assisted","independent","lapse"]},
                "confidence":{"type":"number","minimum":0,"maximum":1},
                "sourceIDs":{"type":"array","items":{"type":"string"}}}}}}}
            """,
        ).jsonObject
    }
}
