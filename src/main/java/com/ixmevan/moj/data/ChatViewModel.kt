/*
 * Keeps the chat screen's state as StateFlows, mirrors the music service's flows into the UI
 * state, and passes wallet and billing work to DropBillingManager. Construction initializes
 * MojApi, then loads state, auth status and notifications, starts the once-a-minute rhythm poll
 * and claims the daily bonus. Outgoing messages wait in a queue that sends one at a time, and each
 * streamed reply is handed event by event to ProcessSingleOutgoingMessageCollector. Most
 * successful account, auth and wallet actions finish by calling loadState and loadDrop. Every UI
 * change reads the current ChatUiState and writes back a copy with some fields replaced.
 */
package com.ixmevan.moj.data

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmevan.moj.AlarmHelper
import com.ixmevan.moj.Notifications
import com.ixmevan.moj.billing.DropBillingManager
import com.ixmevan.moj.service.MojMusicService
import com.ixmevan.moj.ui.MojIdentity
import com.ixmevan.moj.ui.updateUserProfile
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Owns the application-scoped state for chat, wallet, auth, notifications, voice and music; all
 * coroutines run in viewModelScope, so they stop when the view model is cleared.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal so that the reply collector can write to it. Every writer reads the current value
     * and writes back a copy, so updates made between that read and the write are lost.
     */
    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * The list and the unread count below are always written together; the count comes either from
     * the server or from counting the unread entries in the local list.
     */
    internal val _notifications = MutableStateFlow<List<ServerNotification>>(emptyList())
    val notifications: StateFlow<List<ServerNotification>> = _notifications.asStateFlow()

    /**
     * Set to the server's count on load, and recounted from the local list after a read, dismiss
     * or clear.
     */
    internal val _unreadNotificationCount = MutableStateFlow(0)
    val unreadNotificationCount: StateFlow<Int> = _unreadNotificationCount.asStateFlow()

    /**
     * Null until the first successful loadDrop, and set back to null on logout and after data
     * deletion.
     */
    internal val _drop = MutableStateFlow<DropState?>(null)
    val drop: StateFlow<DropState?> = _drop.asStateFlow()

    /**
     * The lambda lets the billing manager refresh both the drop state and the full chat state
     * through this view model.
     */
    internal val dropBillingManager = DropBillingManager(application, viewModelScope) { 
        loadDrop()
        loadState() 
    }
    /**
     * These flows are the billing manager's own, exposed so the UI only needs this view model.
     */
    val walletMsg: StateFlow<String?> = dropBillingManager.walletMsg
    val bazaarPackages: StateFlow<List<BazaarPackage>> = dropBillingManager.bazaarPackages
    val billingPurchasingSku: StateFlow<String?> = dropBillingManager.billingPurchasingSku
    val pendingPaymentId: StateFlow<Int?> = dropBillingManager.pendingPaymentId
    val isCheckingPayment: StateFlow<Boolean> = dropBillingManager.isCheckingPayment
    val appliedCoupon: StateFlow<String?> = dropBillingManager.appliedCoupon
    val couponPercent: StateFlow<Int> = dropBillingManager.couponPercent
    val couponMsg: StateFlow<String?> = dropBillingManager.couponMsg

    /**
     * Private; only refreshAuthStatus writes a server value, and authLogout resets it to the
     * default AuthStatusData.
     */
    private val _authStatus = MutableStateFlow(AuthStatusData())
    val authStatus: StateFlow<AuthStatusData> = _authStatus.asStateFlow()

    /**
     * Null means not checked yet; loadAccount sets the server's answer and a successful
     * claimAccount sets true.
     */
    internal val _accountLinked = MutableStateFlow<Boolean?>(null)
    val accountLinked: StateFlow<Boolean?> = _accountLinked.asStateFlow()

    /**
     * Holds the code from a successful claim until hideRecoveryCode sets it back to null.
     */
    internal val _recoveryCode = MutableStateFlow<String?>(null)
    val recoveryCode: StateFlow<String?> = _recoveryCode.asStateFlow()

    /**
     * Messages wait here in send order; isSendingActive is true while one of them is being
     * streamed, so drainOutgoingQueue starts at most one send at a time.
     */
    private val outgoingQueue = ConcurrentLinkedQueue<QueuedOutgoingMessage>()
    private var isSendingActive = false

    /**
     * Seven collectors each copy one music service flow into the matching uiState field, so the UI
     * reads playback state only from uiState.
     */
    init {
        // A null track clears the title, artist and key to empty strings and the URL to null.
        viewModelScope.launch { MojMusicService.currentTrack.collect { t -> _uiState.value = _uiState.value.copy(musicTitle = t?.title ?: "", musicArtist = t?.artist ?: "", playingMusicKey = t?.key ?: "", currentMusicUrl = t?.url) } }
        viewModelScope.launch { MojMusicService.isPlaying.collect { p -> _uiState.value = _uiState.value.copy(isMusicPlaying = p) } }
        viewModelScope.launch { MojMusicService.isLoading.collect { l -> _uiState.value = _uiState.value.copy(isMusicLoading = l) } }
        viewModelScope.launch { MojMusicService.loadingKey.collect { k -> _uiState.value = _uiState.value.copy(loadingMusicKey = k) } }
        viewModelScope.launch { MojMusicService.progress.collect { p -> _uiState.value = _uiState.value.copy(musicProgress = p) } }
        viewModelScope.launch { MojMusicService.currentMs.collect { c -> _uiState.value = _uiState.value.copy(musicCurrentMs = c) } }
        viewModelScope.launch { MojMusicService.totalMs.collect { t -> _uiState.value = _uiState.value.copy(musicTotalMs = t) } }
        // MojApi.init runs before the loaders so the API is set up before their coroutines use it.
        // If init throws, none of the later calls run. Errors inside the launched coroutines are
        // not caught by this try.
        try {
            MojApi.init(application.applicationContext)
            loadState()
            refreshAuthStatus()
            loadNotifications()
            // Start periodic rhythm events (in_chat_idle every minute)
            startRhythmPolling()
            // Claim daily bonus on app open
            claimDailyBonus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ── Drop State ─────────────────────────────

    fun loadDrop() {
        // A null result keeps the previous drop state instead of clearing it.
        viewModelScope.launch {
            val state = MojApi.getDropState()
            if (state != null) {
                _drop.value = state
            }
        }
    }

    /**
     * These one-liners forward to the billing manager, whose flows above carry the results.
     */
    fun applyCoupon(code: String) = dropBillingManager.applyCoupon(code)
    fun removeCoupon() = dropBillingManager.removeCoupon()
    fun clearCouponMsg() = dropBillingManager.clearCouponMsg()
    fun clearWalletMsg() = dropBillingManager.clearWalletMsg()
    /**
     * Lets other screens post a text to the shared wallet message.
     */
    fun note(text: String) { dropBillingManager.setWalletMsg(text) }

    fun loadBilling() = dropBillingManager.loadBilling()
    fun purchaseBazaarPack(registry: ActivityResultRegistry, pack: BazaarPackage) = dropBillingManager.purchaseBazaarPack(registry, pack)
    fun purchaseShetabPack(context: android.content.Context, pack: BazaarPackage) = dropBillingManager.purchaseShetabPack(context, pack)
    fun checkPendingPaymentStatus() = dropBillingManager.checkPendingPaymentStatus()

    /**
     * The server's message becomes the wallet message and the balance is reloaded. On an
     * exception, a fixed prefix plus the exception's message is shown instead.
     */
    fun transferDrop(to: String, amount: Int) {
        viewModelScope.launch {
            try {
                val result = MojApi.transfer(to, amount)
                dropBillingManager.setWalletMsg(result.message)
                loadDrop()
            } catch (e: Exception) {
                dropBillingManager.setWalletMsg("خطای انتقال: ${e.message}")
            }
        }
    }

    /**
     * Same flow as transferDrop: the server message is shown and the balance is reloaded; an
     * exception becomes a prefixed error text.
     */
    fun createGift(amount: Int) {
        viewModelScope.launch {
            try {
                val result = MojApi.createGift(amount)
                dropBillingManager.setWalletMsg(result.message)
                loadDrop()
            } catch (e: Exception) {
                dropBillingManager.setWalletMsg("خطای ساخت هدیه: ${e.message}")
            }
        }
    }

    /**
     * Unlike its siblings, an exception here is reported only through onResult (false plus the
     * message, or empty), and the wallet message is left unchanged. The default onResult ignores
     * the outcome.
     */
    fun cancelGift(code: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            try {
                val result = MojApi.cancelGift(code)
                dropBillingManager.setWalletMsg(result.message)
                loadDrop()
                onResult(result.ok, result.message)
            } catch (e: Exception) {
                onResult(false, e.message ?: "")
            }
        }
    }

    /**
     * The server message is shown and the drop state is reloaded; an exception becomes a prefixed
     * wallet message.
     */
    fun redeemGift(code: String) {
        viewModelScope.launch {
            try {
                val result = MojApi.redeemGift(code)
                dropBillingManager.setWalletMsg(result.message)
                loadDrop()
            } catch (e: Exception) {
                dropBillingManager.setWalletMsg("خطای فعالسازی هدیه: ${e.message}")
            }
        }
    }

    // ── Account / Recovery Code ──────────────

    fun loadAccount() {
        // Stores whatever accountMe returns, replacing the initial null.
        viewModelScope.launch {
            _accountLinked.value = MojApi.accountMe()
        }
    }

    /**
     * The pair's second value is the recovery code on success and the message to show on failure.
     */
    fun claimAccount() {
        viewModelScope.launch {
            val (ok, code) = MojApi.accountClaim()
            if (ok) {
                _recoveryCode.value = code
                _accountLinked.value = true
            } else {
                dropBillingManager.setWalletMsg(code)
            }
        }
    }

    /**
     * The message is shown either way; only a successful recovery reloads drop and state under the
     * recovered account.
     */
    fun recoverAccount(code: String) {
        viewModelScope.launch {
            val (ok, msg) = MojApi.accountRecover(code)
            dropBillingManager.setWalletMsg(msg)
            if (ok) {
                loadDrop()
                loadState()
            }
        }
    }

    fun hideRecoveryCode() { _recoveryCode.value = null }

    /**
     * The server's message is shown first. Only after a confirmed deletion is the session reset,
     * the cached drop cleared and the state reloaded, so the reload runs on the new session.
     */
    fun deleteMyData() {
        viewModelScope.launch {
            val result = MojApi.deleteMyData()
            dropBillingManager.setWalletMsg(result.message)
            if (result.ok) {
                // Drop the local session once the server has deleted the data
                MojApi.resetSession()
                _drop.value = null
                loadState()
            }
        }
    }

    /**
     * isSaving is set before the coroutine starts so the UI can react at once; it is cleared as
     * soon as the server replies, whatever the reply says.
     */
    fun saveProfile(name: String, tagline: String) {
        _uiState.value = _uiState.value.copy(isSaving = true)
        viewModelScope.launch {
            val reply = MojApi.saveProfile(name, tagline)
            _uiState.value = _uiState.value.copy(isSaving = false)
            // Persist to local identity immediately (don't wait for a server refresh)
            val savedName = name.ifBlank { reply.youMojName.ifBlank { reply.name } }
            val savedTag = tagline.ifBlank { reply.tagline }
            MojIdentity.updateUserProfile(getApplication(), savedName, savedTag)
            // A blank server message is replaced by a fixed confirmation text.
            dropBillingManager.setWalletMsg(
                if (reply.message.isNotBlank()) reply.message else "ذخیره شد ✨"
            )
            loadState()
        }
    }

    /**
     * The message is always shown; drop and state are reloaded only when the wake succeeds.
     */
    fun wakeCompanion() {
        viewModelScope.launch {
            val result = MojApi.dropWake()
            dropBillingManager.setWalletMsg(result.message)
            if (result.ok) {
                loadDrop()
                loadState()
            }
        }
    }

    // ── Notifications ────────────────────────

    fun loadNotifications() {
        // pair.first is the notification list and pair.second is the server's unread count; both
        // replace the local values.
        viewModelScope.launch {
            try {
                val pair = MojApi.getNotifications()
                _notifications.value = pair.first
                _unreadNotificationCount.value = pair.second

                // Fire a system notification for the first unread broadcast if it hasn't been notified yet
                val prefs = getApplication<Application>().getSharedPreferences("moj_prefs", Context.MODE_PRIVATE)
                val lastNotifiedId = prefs.getInt("last_broadcast_notified_id", 0)
                val latest = pair.first.firstOrNull()
                if (latest != null && latest.id > lastNotifiedId && !latest.isRead) {
                    Notifications.showBroadcastNotification(
                        getApplication(),
                        latest.id,
                        latest.title,
                        latest.message,
                        latest.url
                    )
                    prefs.edit().putInt("last_broadcast_notified_id", latest.id).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The local list changes only after the server confirms. The count is recounted from the list,
     * so marking the same id twice keeps it correct.
     */
    fun markNotificationRead(id: Int) {
        viewModelScope.launch {
            val ok = MojApi.markNotificationRead(id)
            if (ok) {
                val updatedList = _notifications.value.map {
                    if (it.id == id) it.copy(isRead = true) else it
                }
                _notifications.value = updatedList
                _unreadNotificationCount.value = updatedList.count { !it.isRead }
            }
        }
    }

    /**
     * After the server confirms, every local entry is marked read and the count is set to zero
     * directly.
     */
    fun markAllNotificationsRead() {
        viewModelScope.launch {
            try {
                val ok = MojApi.markNotificationRead(all = true)
                if (ok) {
                    val updatedList = _notifications.value.map { it.copy(isRead = true) }
                    _notifications.value = updatedList
                    _unreadNotificationCount.value = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The next loadNotifications overwrites this list with the server's, so a dismissal lasts only
     * until that load.
     */
    fun dismissNotification(id: Int) {
        viewModelScope.launch {
            // Dismissed locally only
            val updatedList = _notifications.value.filter { it.id != id }
            _notifications.value = updatedList
            _unreadNotificationCount.value = updatedList.count { !it.isRead }
        }
    }

    /**
     * Also local only; the next loadNotifications brings the server's list back.
     */
    fun clearAllNotifications() {
        viewModelScope.launch {
            // Local clear from UI
            _notifications.value = emptyList()
            _unreadNotificationCount.value = 0
        }
    }

    // ── Auth ─────────────────────────────────

    fun refreshAuthStatus() {
        // On failure the previous auth status is kept and the exception is only printed.
        viewModelScope.launch {
            try {
                _authStatus.value = MojApi.getAuthStatus()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The server's devCode is passed through unchanged; an exception becomes false with a prefixed
     * message and a null code.
     */
    fun sendOtp(mobile: String, onResult: (ok: Boolean, msg: String, devCode: Int?) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.sendOtp(mobile)
                onResult(reply.ok, reply.message, reply.devCode)
            } catch (e: Exception) {
                onResult(false, "خطا در ارسال پیامک: ${e.message}", null)
            }
        }
    }

    /**
     * On success, loadState and loadDrop only launch their own coroutines, so onResult can run
     * before the reloaded data arrives.
     */
    fun verifyOtp(
        mobile: String,
        code: String,
        userName: String = "",
        onResult: (isSuccess: Boolean, error: String, isNewUser: Boolean) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val reply = MojApi.verifyOtp(mobile, code, userName)
                if (reply.isSuccess) {
                    loadState()
                    loadDrop()
                }
                onResult(reply.isSuccess, reply.error, reply.isNewUser)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در تایید کد", false)
            }
        }
    }

    /**
     * The rescue code goes to the caller; it is empty when an exception occurs. A successful
     * registration also refreshes the auth status.
     */
    fun authRegister(username: String, password: String, secQ: String, secA: String, onResult: (isSuccess: Boolean, error: String, rescue: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authRegister(username, password, secQ, secA)
                if (reply.isSuccess) {
                    loadState()
                    loadDrop()
                    refreshAuthStatus()
                }
                onResult(reply.isSuccess, reply.error, reply.rescueCode)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در ثبت نام", "")
            }
        }
    }

    /**
     * Same pattern as authRegister: on success, state, drop and auth status are reloaded before
     * the callback.
     */
    fun authLogin(username: String, password: String, onResult: (isSuccess: Boolean, error: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authLogin(username, password)
                if (reply.isSuccess) {
                    loadState()
                    loadDrop()
                    refreshAuthStatus()
                }
                onResult(reply.isSuccess, reply.error)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در ورود")
            }
        }
    }

    /**
     * Nothing is reloaded after a password change; only the outcome is reported.
     */
    fun authChangePassword(current: String, newPass: String, onResult: (isSuccess: Boolean, error: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authChangePassword(current, newPass)
                onResult(reply.isSuccess, reply.error)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در تغییر رمز")
            }
        }
    }

    /**
     * Only reports the outcome to the caller; no state is reloaded here.
     */
    fun authRecoverQuestionInfo(username: String, onResult: (isSuccess: Boolean, question: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authRecoverQuestionInfo(username)
                onResult(reply.isSuccess, reply.error)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در بازیابی")
            }
        }
    }

    /**
     * A successful reset reloads state, drop and auth status, as after a login.
     */
    fun authRecoverQuestionReset(username: String, answer: String, newPass: String, onResult: (isSuccess: Boolean, error: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authRecoverQuestionReset(username, answer, newPass)
                if (reply.isSuccess) {
                    loadState()
                    loadDrop()
                    refreshAuthStatus()
                }
                onResult(reply.isSuccess, reply.error)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در بازیابی")
            }
        }
    }

    /**
     * Same as the question-based reset, using the rescue code instead of the answer.
     */
    fun authRecoverRescueReset(username: String, rescueCode: String, newPass: String, onResult: (isSuccess: Boolean, error: String) -> Unit) {
        viewModelScope.launch {
            try {
                val reply = MojApi.authRecoverRescueReset(username, rescueCode, newPass)
                if (reply.isSuccess) {
                    loadState()
                    loadDrop()
                    refreshAuthStatus()
                }
                onResult(reply.isSuccess, reply.error)
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا در بازیابی")
            }
        }
    }

    /**
     * Runs synchronously up to the reloads. Auth status and drop are reset first, so the UI does
     * not keep the previous account's values while loadState and loadDrop fetch the new ones.
     */
    fun authLogout() {
        MojApi.logout()
        _authStatus.value = AuthStatusData()
        _drop.value = null
        loadState()
        loadDrop()
    }

    // ── Load State ───────────────────────────

    fun loadState() {
        // The app_opened event and dropLogin are best-effort: the first swallows its errors, and
        // the second runs in a child coroutine whose errors runCatching absorbs. Neither can stop
        // the state load.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isStateLoading = true)
            // Tell the server the app was opened
            try { MojApi.sendRhythmEvent("app_opened") } catch (_: Exception) {}
            // Runs in parallel, best-effort
            launch { runCatching { MojApi.dropLogin() } }

            // getState returns a Result; messages are fetched and alarms handled only on success.
            val result = MojApi.getState()
            result.onSuccess { state ->
                val messages = MojApi.getMessages()
                // An empty message list from the server keeps the local list, so local-only
                // messages such as the arrival greeting stay visible.
                val finalMessages = if (messages.isNotEmpty()) messages else _uiState.value.messages

                // Keep the companion name locally unless it is blank or one of the default names
                if (state.name.isNotBlank() && state.name != "همدم" && state.name != "موجای") {
                    MojIdentity.updateCompanionName(getApplication(), state.name)
                }
                // Check if server has a pending alarm to schedule on the device
                val raw = state.pendingAlarmJson
                // Any non-blank value is a pending alarm. Missing fields default to 07:00
                // with a stock label. The alarm is set before the pending flag is cleared locally
                // and on the server, and any parse or scheduling failure skips all three steps.
                if (!raw.isNullOrBlank()) {
                    try {
                        val json = JSONObject(raw)
                        // Missing or non-numeric fields fall back to defaults. For example,
                        // {"hour":21} sets 21:00 with the stock label. A value that is not valid
                        // JSON makes the JSONObject constructor throw, which the empty catch
                        // absorbs.
                        val hour = json.optInt("hour", 7)
                        val minute = json.optInt("minute", 0)
                        val label = json.optString("label", "یادآور موج")
                        AlarmHelper.set(getApplication(), hour, minute, label)
                        AlarmHelper.clearPending(getApplication())
                        MojApi.clearAlarm()
                    } catch (_: Exception) {}
                }

                // Quick replies are shown only before onboarding; an onboarded companion always
                // gets an empty list.
                _uiState.value = _uiState.value.copy(
                    messages = finalMessages,
                    quickReplies = if (state.isOnboarded) emptyList() else state.initialOptions,
                    companion = state,
                    isStateLoading = false,
                    isStateLoaded = true,
                    currentMood = state.currentMood
                )
                // The avatar image is loaded only when the state carries a URL; otherwise the
                // previous avatar fields stay as they are.
                if (state.avatarUrl != null) {
                    load3dAvatar(state.avatarUrl)
                }
                // The economy is refreshed after every successful state load.
                refreshEconomy()

                // Avatars may still be generating; poll briefly to pick them up
                if (state.isOnboarded && state.avatarMoods.size < 5) {
                    // Fewer than five avatar moods on an onboarded companion means some are still
                    // missing, so a short poll is started.
                    scheduleMoodSync()
                }
            }.onFailure {
                // A failed load marks the state as not loaded, even if an earlier load had
                // succeeded.
                _uiState.value = _uiState.value.copy(isStateLoading = false, isStateLoaded = false)
            }
        }
    }

    /** Polls the state a few times to pick up newly generated avatars. */
    private var moodSyncJob: Job? = null
    /**
     * Cancelling the previous job keeps a single poll running. It makes up to five polls 8 s
     * apart, about 40 s in all. The companion is replaced only when the mood count grows, so a
     * poll never shrinks it. A failed getState just skips that round.
     */
    private fun scheduleMoodSync() {
        moodSyncJob?.cancel()
        moodSyncJob = viewModelScope.launch {
            repeat(5) {
                delay(8000)
                MojApi.getState().getOrNull()?.let { fresh ->
                    if (fresh.avatarMoods.size > _uiState.value.companion.avatarMoods.size) {
                        _uiState.value = _uiState.value.copy(
                            companion = fresh,
                            currentMood = fresh.currentMood,
                        )
                    }
                    // return@launch ends the whole job once five or more moods exist, not just
                    // this round.
                    if (fresh.avatarMoods.size >= 5) return@launch
                }
            }
        }
    }

    /**
     * Waits until the companion's avatars are ready, falling back to the
     * current state once the timeout elapses.
     */
    suspend fun awaitCompanionAvatar(timeoutMs: Long = 40_000): CompanionState =
        withContext(Dispatchers.IO) {
            // With the default 40000 ms timeout the loop polls at waited 0, 3000, …, 39000: 14
            // polls with 3 s between them. One last poll follows, and the current companion is
            // returned if that poll fails. Any single avatar mood is enough to return early.
            val stepMs = 3_000L
            var waited = 0L
            while (waited < timeoutMs) {
                val s = MojApi.getState().getOrNull()
                if (s != null && s.avatarMoods.isNotEmpty()) return@withContext s
                delay(stepMs)
                waited += stepMs
            }
            MojApi.getState().getOrNull() ?: _uiState.value.companion
        }

    /** The awakening waits here for the new companion, whose avatars the identity step started. */
    suspend fun bootProfile(userName: String, tone: String): CompanionState? = awaitCompanionAvatar()

    /**
     * Starting genesis is just a full state reload.
     */
    fun startGenesis() {
        loadState()
    }

    /**
     * Greets only once and only before the user has spoken: an existing greeting or any user
     * message ends the call.
     */
    fun greetOnArrival() {
        val current = _uiState.value
        if (current.messages.any { it.isGreeting }) return
        if (current.messages.any { it.isUser }) return // conversation in progress

        // Names come from the saved identity
        val userName = MojIdentity.userName.ifBlank { "همراه" }
        val companionName = MojIdentity.companionName.ifBlank { "همدم" }
        val tone = MojIdentity.companionTone

        // Show the typing indicator while the opening is composed (with a timeout)
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            // withTimeoutOrNull gives null after 3.5 s, and so does a null result, so either case
            // falls back to the local greeting. The "none" kind is never applied, because
            // applyAvatarKind runs only when an opening arrived.
            val opening = withTimeoutOrNull(3500) { MojApi.getOpening(tone) }
            val text = opening?.first ?: fallbackGreeting(userName, companionName, tone)
            val kind = opening?.second ?: "none"
            if (opening != null) MojIdentity.applyAvatarKind(kind)
            val greeting = Message(text = text, isUser = false, isGreeting = true)
            _uiState.value = _uiState.value.copy(messages = _uiState.value.messages + greeting, isLoading = false)
            // loadState keeps the local list when the server returns no messages, so the new
            // greeting stays on screen.
            loadState()
        }
    }

    private fun fallbackGreeting(userName: String, companion: String, tone: String): String {
        return "سلام $userName عزیز! خیلی خوشحالم که در کنارت هستم. از الان با هم کلی حرف و ماجرا داریم، چه خبر؟"
    }

    // ── Auto Voice & Discover ──────────────────

    fun toggleAutoVoice() {
        // Any voice that is playing is stopped before the flag flips, so turning auto voice off
        // does not leave audio running.
        if (_uiState.value.isVoicePlaying) {
            stopVoiceAudio()
        }
        _uiState.value = _uiState.value.copy(autoVoice = !_uiState.value.autoVoice)
    }

    fun toggleDiscover(open: Boolean) {
        // Data is refreshed only when opening; closing just hides the panel.
        _uiState.value = _uiState.value.copy(isDiscoverOpen = open)
        if (open) {
            refreshDiscoverData()
        }
    }

    // ── Per-message audio playback ──
    private var mediaPlayer: MediaPlayer? = null

    /**
     * The four fetches run one after another, and a single copy applies them, so the UI updates
     * once with all four.
     */
    fun refreshDiscoverData() {
        viewModelScope.launch {
            val ilog = MojApi.getILog()
            val gallery = MojApi.getGallery()
            val constellation = MojApi.getConstellation()
            val bio = MojApi.getBiography()
            _uiState.value = _uiState.value.copy(
                iLogList = ilog,
                biography = bio,
                galleryList = gallery,
                soulNodes = constellation
            )
        }
    }

    /**
     * The refresh is launched and not awaited, so onComplete(ok) may run before the refreshed
     * gallery arrives.
     */
    fun deleteGalleryItem(itemId: Int, onComplete: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch {
            val ok = MojApi.deleteGalleryItem(itemId)
            if (ok) {
                refreshDiscoverData()
            }
            onComplete?.invoke(ok)
        }
    }

    /**
     * The key is trimmed before use; only success reloads state. Failures and exceptions both
     * report false.
     */
    fun recoverWithSoulKey(key: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val result = MojApi.recoverUser(key.trim())
                if (result.isSuccess) {
                    loadState()
                    onResult(true)
                } else {
                    onResult(false)
                }
            } catch (e: Exception) {
                onResult(false)
            }
        }
    }
    /**
     * The status line shows during transcription and is cleared before sending. Non-blank text is
     * trimmed and goes through the normal send path; otherwise an error bubble is appended
     * locally.
     */
    fun transcribeAndSend(audioB64: String, mime: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(currentStatus = "دارم صدایت را می‌شنوم...")
            val text = MojApi.transcribeAudio(audioB64, mime)
            _uiState.value = _uiState.value.copy(currentStatus = null)
            if (!text.isNullOrBlank()) {
                sendMessage(text.trim())
            } else {
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages + Message(
                        text = "صدایت به گوشم نرسید؛ شاید واضح نبود. یک‌بار دیگر بگو یا بنویس.",
                        isUser = false,
                        isError = true
                    )
                )
            }
        }
    }
    /**
     * The chosen message is read and cleared by the next sendMessage.
     */
    fun setReplyingTo(message: Message?) {
        _uiState.value = _uiState.value.copy(replyingToMessage = message)
    }

    fun cancelReply() {
        _uiState.value = _uiState.value.copy(replyingToMessage = null)
    }

    // ── Send Message ──────

    fun sendMessage(text: String, imageBase64: String? = null, imagePreviewUri: String? = null) {
        // The reply target is captured here, because it is cleared from the state below before the
        // queued send runs.
        val replying = _uiState.value.replyingToMessage
        val companionName = MojIdentity.displayCompanion(_uiState.value.companion.name.ifBlank { "همدم" })
        // A reply to the user's own message gets the fixed user label as its sender; any other
        // reply gets the companion's display name, which defaults when blank.
        val senderName = if (replying?.isUser == true) "شما" else companionName
        // Quoted text is cut to its first 150 characters; for example, a 400-character message
        // sends only 150.
        val replyText = replying?.text?.take(150)
        // The bubble starts as SENDING and is typed as a user image only when a preview URI is
        // given.
        val msg = Message(
            text = text,
            isUser = true,
            imagePreviewUri = imagePreviewUri,
            type = if (imagePreviewUri != null) "user_image" else "",
            status = MessageStatus.SENDING,
            replyToId = replying?.id,
            replyToText = replyText,
            replyToSender = if (replying != null) senderName else null
        )

        // Instantly append to UI state with SENDING status and reset input states
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + msg,
            isLoading = true,
            currentStatus = null,
            quickReplies = emptyList(),
            replyingToMessage = null
        )

        // Queue for sending
        outgoingQueue.add(
            QueuedOutgoingMessage(
                userMsg = msg,
                text = text,
                imageBase64 = imageBase64,
                repId = replying?.id,
                repText = replyText,
                repSender = if (replying != null) senderName else null
            )
        )
        
        // Starts the send at once if nothing is in flight; otherwise the message waits for the
        // current send to finish.
        drainOutgoingQueue()
    }

    /**
     * A snapshot of the message and its reply context taken at send time, so later changes to the
     * UI state do not affect the queued send.
     */
    private data class QueuedOutgoingMessage(
        val userMsg: Message,
        val text: String,
        val imageBase64: String?,
        val repId: String?,
        val repText: String?,
        val repSender: String?
    )

    /**
     * isSendingActive is set before the coroutine starts, so a second call in the same frame
     * returns without launching. When a send ends, the flag is cleared and the next message is
     * drained. isLoading is cleared only when the queue is empty.
     */
    private fun drainOutgoingQueue() {
        if (isSendingActive) return // Already sending, others in queue wait
        val task = outgoingQueue.poll() ?: return

        isSendingActive = true
        viewModelScope.launch {
            try {
                processSingleOutgoingMessage(task)
            } finally {
                isSendingActive = false
                // Process next item in queue if available
                if (outgoingQueue.isNotEmpty()) {
                    drainOutgoingQueue()
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            }
        }
    }

    /**
     * The user bubble goes SENT when processing starts and READ when the stream reports Done or
     * Awakened.
     */
    private suspend fun processSingleOutgoingMessage(task: QueuedOutgoingMessage) {
        val userMsg = task.userMsg

        try {
            // Mark Sent
            markStatus(userMsg.id, MessageStatus.SENT)

            // Typing indicator until the first chunk arrives
            val typewriterJob = viewModelScope.launch {
                // Each status text shows for 1.5 s, about 4.5 s in all, and the last one stays
                // until the job is cancelled by the first chunk or by the end of the stream.
                val steps = listOf(
                    "موج درحال تماس با سرور..." to MessageStatus.SYNCING,
                    "همدم در حال تحلیل پیام شما..." to MessageStatus.THINKING,
                    "در حال بررسی احساسات و حافظه عمیق..." to MessageStatus.TYPING
                )
                for ((msg, st) in steps) {
                    _uiState.value = _uiState.value.copy(currentStatus = msg)
                    delay(1500)
                }
            }

            // These two flags decide, after the stream, whether a network-problem status is shown.
            var finalReceived = false
            var streamError: String? = null

            // The collector applies each event to the chat; these holders keep the reply's texts
            // and bubble ids from one event to the next.
            val collector = ProcessSingleOutgoingMessageCollector(
                receivedAnyDelta = Ref.BooleanRef(),
                viewModel = this,
                userMsg = userMsg,
                fullResponse = Ref.ObjectRef<String>().apply { element = "" },
                isSplitReached = Ref.BooleanRef(),
                firstBubbleText = Ref.ObjectRef<String>().apply { element = "" },
                assistantMsgId = Ref.ObjectRef<String?>(),
                secondBubbleText = Ref.ObjectRef<String>().apply { element = "" },
                assistantSecondMsgId = Ref.ObjectRef<String?>(),
                displayedText = Ref.ObjectRef<String>().apply { element = "" },
                typewriterJob = typewriterJob,
                wordQueue = ConcurrentLinkedQueue()
            )

            // ── Stream the reply ──
            // Ending the steps on completion covers a stream that sent nothing and one that threw
            MojApi.streamChat(task.text, task.imageBase64, task.repId, task.repText, task.repSender).onCompletion { typewriterJob.cancel() }.collect { chunk ->
                typewriterJob.cancel() // Stop typing when data arrives

                // Status events that contain the error word are remembered as the stream error.
                // Done or Awakened mark the reply as complete, and a Done that carries a level-up
                // also plays the fanfare.
                when (chunk) {
                    // The stream reports a failed connection as a status containing this word
                    is StreamEvent.Status -> if (chunk.text.contains("خطا")) streamError = chunk.text
                    is StreamEvent.Done, is StreamEvent.Awakened -> {
                        finalReceived = true
                        markStatus(userMsg.id, MessageStatus.READ)
                        if (chunk is StreamEvent.Done && chunk.levelUp != null) MojFanfare.levelUp(getApplication())
                    }
                    else -> {}
                }
                // Every event, including the ones handled above, still reaches the collector; by
                // then a Done has already set the user bubble to READ.
                collector.emit(chunk)
            }
            // The stream ended without a reply and without an error
            if (!finalReceived && streamError == null) {
                // A stream that ended with no final event and no reported error counts as a
                // network drop. isStateLoaded is set so the chat is not treated as unloaded.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    currentStatus = "نوسان شبکه؛ لطفاً دوباره پیام بده",
                    isStateLoaded = true
                )
            }
        } catch (e: Exception) {
            // Any exception from the stream or the collector ends up here with a different status
            // text; the user bubble keeps whatever status it had reached.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                currentStatus = "نوسان اینترنت؛ لطفاً مجدداً تلاش کن",
                isStateLoaded = true
            )
        } finally {
            // A status with either of these two words is held for 3.5 s and then cleared. The
            // delay is inside this suspend call, so the next queued message waits for it.
            _uiState.value = _uiState.value.copy(isLoading = false, isResponding = false)
            val status = _uiState.value.currentStatus
            if (status?.contains("خطا") == true || status?.contains("آفلاین") == true) {
                delay(3500) // Show the error message for a few seconds then clear
                _uiState.value = _uiState.value.copy(currentStatus = null)
            }
        }
    }

    // Update delivery status of a message in the list
    internal fun markStatus(msgId: String?, status: MessageStatus) {
        // Does nothing when no message has this id or its status is already the target, so no
        // duplicate state is emitted.
        val list = _uiState.value.messages.toMutableList()
        val idx = list.indexOfFirst { it.id == msgId }
        if (idx >= 0 && list[idx].status != status) {
            list[idx] = list[idx].copy(status = status)
            _uiState.value = _uiState.value.copy(messages = list)
        }
    }

    // ── Awakening Ritual Completion ─────────────────────

    fun completeAwakeningRitual() {
        // Hides the ritual at once; loadState then fetches the companion it produced.
        _uiState.value = _uiState.value.copy(showAwakeningRitual = false)
        // Refresh state from the server
        loadState()
    }

    // ── Economy ────────────────────────────────────────

    fun refreshEconomy() {
        // A null economy keeps the previous one.
        viewModelScope.launch {
            val econ = MojApi.getEconomy()
            if (econ != null) {
                _uiState.value = _uiState.value.copy(economy = econ)
            }
        }
    }

    /**
     * The claim's result is ignored; the economy is refreshed either way so the balance shows any
     * change.
     */
    fun claimDailyBonus() {
        viewModelScope.launch {
            MojApi.claimDailyBonus()
            refreshEconomy()
        }
    }

    /**
     * Same as the daily bonus: the result is ignored and the economy is reloaded.
     */
    fun claimQuest(questKey: String) {
        viewModelScope.launch {
            MojApi.claimQuest(questKey)
            refreshEconomy()
        }
    }

    // ── 3D Avatar ──────────────────────────────────────

    internal fun load3dAvatar(imageUrl: String) {
        // Loads at 256×256 with software bitmaps. An animated image is kept as a GifDrawable, and
        // a bitmap is always produced for code that needs pixels.
        viewModelScope.launch {
            try {
                // The avatar may be a static image or an animated GIF
                val req = coil.request.ImageRequest.Builder(getApplication())
                    .data(imageUrl)
                    .allowHardware(false) // Bitmap pixels must be CPU-readable
                    .size(256, 256)
                    .build()
                // A load with no drawable throws here, and the catch turns that into
                // avatarFetchError.
                val drawable = checkNotNull(coil.ImageLoader(getApplication()).execute(req).drawable)
                // Null for non-GIF images, so a later static avatar clears any earlier GIF.
                val gif = drawable as? pl.droidsonroids.gif.GifDrawable
                val bitmap = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
                    ?: run {
                        // Drawables without a bitmap are rendered into one
                        val w = drawable.intrinsicWidth.coerceAtLeast(1)
                        // Drawables with no size report -1, and createBitmap rejects sizes under
                        // 1, so such a drawable becomes a 1×1 bitmap.
                        val h = drawable.intrinsicHeight.coerceAtLeast(1)
                        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(bmp)
                        drawable.setBounds(0, 0, w, h)
                        drawable.draw(canvas)
                        bmp
                    }
                // Success clears any earlier fetch error. The primary color is reset to null on
                // both success and failure.
                _uiState.value = _uiState.value.copy(
                    avatarBitmap = bitmap,
                    avatarGifDrawable = gif,
                    avatarPrimaryColor = null,
                    avatarFetchError = null,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    avatarBitmap = null,
                    avatarGifDrawable = null,
                    avatarPrimaryColor = null,
                    avatarFetchError = e.message ?: "Unknown error",
                )
            }
        }
    }

    // ── Voice TTS ──────────────────────────────────────

    /** Plays a message's text as speech. Toggles if the same message is playing. */
    fun playMessageAudio(messageId: String, text: String) {
        // Blank text is ignored. A second tap on the playing message stops it, and a tap during
        // generation is ignored, so each message gets at most one request at a time.
        if (text.isBlank()) return
        // Tap on a message that is currently playing → stop it
        if (_uiState.value.isVoicePlaying && _uiState.value.playingVoiceMessageId == messageId) {
            stopVoiceAudio()
            return
        }
        // Already generating audio for this message
        if (_uiState.value.loadingVoiceMessageId == messageId) return
        // Show a spinner on the button while the audio is generated
        _uiState.value = _uiState.value.copy(loadingVoiceMessageId = messageId)

        viewModelScope.launch {
            try {
                val audioDataUrl = MojApi.fetchTtsBase64(text)
                _uiState.value = _uiState.value.copy(loadingVoiceMessageId = null)
                // Voice quota empty: show a hint instead of playing
                if (audioDataUrl.startsWith("__vq_empty__")) {
                    val msg = audioDataUrl.substringAfter("__vq_empty__:").ifBlank {
                        "🔊 سهمیهٔ پخش صدای پایهٔ تو به پایان رسیده. این queue اول فقط صدای AI خام ارائه می‌شه؛ برای صدای رئال (با کمک شبکه اتصال) و ذخیره کردن صدا به اشتراک Pro نیاز داری."
                    }
                    _uiState.value = _uiState.value.copy(
                        messages = _uiState.value.messages + Message(text = msg, isError = true)
                    )
                    return@launch
                }
                // Only non-quota replies reach the player, tagged with the message id for
                // highlighting.
                playAudio(audioDataUrl, messageId)
            } catch (e: Exception) {
                // A failed fetch only removes the spinner; no error bubble is added.
                _uiState.value = _uiState.value.copy(loadingVoiceMessageId = null)
            }
        }
    }

    /** Stop any currently playing per-message audio and clear the playing highlight. */
    fun stopVoiceAudio() {
        // stop() is called only while playing, but the player is always released. Any exception is
        // swallowed and the playing state is cleared anyway.
        try {
            mediaPlayer?.let { if (it.isPlaying) it.stop(); it.release() }
            mediaPlayer = null
        } catch (e: Exception) {}
        _uiState.value = _uiState.value.copy(isVoicePlaying = false, playingVoiceMessageId = null)
    }

    /**
     * Speed is clamped to -50..50; for example, 80 becomes 50 and -70 becomes -50. The local state
     * changes before the server call.
     */
    fun updateVoiceSettings(gender: String, voiceName: String? = null, speed: Int = _uiState.value.voiceSpeed) {
        val clamped = speed.coerceIn(-50, 50)
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(voiceGender = gender, voiceName = voiceName, voiceSpeed = clamped)
            MojApi.updateVoice(gender, voiceName, clamped)
        }
    }

    fun playAudio(url: String, messageId: String? = null) {
        try {
            // Values that start with "http", including https, are used as is; anything else is
            // appended to BASE_URL, so "/a.mp3" becomes BASE_URL + "/a.mp3".
            val fullUrl = if (url.startsWith("http")) url else "${MojApi.BASE_URL}$url"

            // Stop existing audio (clears previous message's highlight)
            stopVoiceAudio()

            val player = MediaPlayer()
            // Kept at once, so the next stop releases a player whose setDataSource failed.
            mediaPlayer = player
            // If setDataSource or prepareAsync throws, the catch clears the playing state, and the
            // field still holds the player for the next stop.
            player.setDataSource(fullUrl)
            // Preparation runs in the background; playback and the highlight start only in the
            // prepared listener.
            player.prepareAsync()

            player.setOnPreparedListener {
                it.start()
                // Highlight this message's voice bubble while it plays
                _uiState.value = _uiState.value.copy(isVoicePlaying = true, playingVoiceMessageId = messageId)
            }

            // A finished track releases its player and clears the field, so stopVoiceAudio does
            // not touch a released player.
            player.setOnCompletionListener {
                _uiState.value = _uiState.value.copy(isVoicePlaying = false, playingVoiceMessageId = null)
                it.release()
                mediaPlayer = null
            }

            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not called as well.
            player.setOnErrorListener { _, _, _ ->
                _uiState.value = _uiState.value.copy(isVoicePlaying = false, playingVoiceMessageId = null)
                player.release()
                mediaPlayer = null
                true
            }
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(isVoicePlaying = false, playingVoiceMessageId = null)
        }
    }

    // ── Music ──────────────────────────────────────────

    /** Plays a track in-app. Tapping the track that is already loaded toggles pause. */
    fun toggleMusic(title: String, artist: String, query: String, directUrl: String? = null) {
        // The key is the query, or "title artist" when the query is blank, trimmed; for example,
        // title "Song" with a blank artist gives "Song".
        val currentKey = query.ifBlank { "$title $artist" }.trim()
        val cur = MojMusicService.currentTrack.value
        val ctx = getApplication<Application>()
        // This track is already being loaded
        if (_uiState.value.isMusicLoading && _uiState.value.loadingMusicKey == currentKey) return
        // The track already loaded in the service toggles pause and resume without fetching it
        // again.
        if (cur?.key == currentKey) {
            // Same track is already loaded — toggle play/pause without re-fetching
            if (MojMusicService.isPlaying.value) MojMusicService.pause(ctx) else MojMusicService.resume(ctx)
            return
        }
        // playUrl reports whether the direct URL worked; only a missing or failed direct URL leads
        // to fetching a preview URL. The second playUrl's result is not checked.
        viewModelScope.launch {
            // Prefer the direct audio URL; fall back to fetching one if it is missing or fails
            var resolved = false
            if (!directUrl.isNullOrBlank()) {
                resolved = MojMusicService.playUrl(ctx, directUrl, title, artist, currentKey)
            }
            if (!resolved) {
                val previewUrl = MojApi.fetchMusicUrl(title, artist, currentKey)
                MojMusicService.playUrl(ctx, previewUrl, title, artist, currentKey)
            }
        }
    }

    /** Seek the in-app player to a 0.0–1.0 fraction. */
    fun seekMusic(fraction: Float) {
        // The fraction is passed to the service unchanged.
        MojMusicService.seek(getApplication<Application>(), fraction)
    }

    /** Stop the in-app track. */
    fun stopMusic() {
        // Stops playback in the service; the collectors started in init update the UI state from
        // its flows.
        MojMusicService.stop(getApplication<Application>())
    }


    // ── Referrals ─────────────────────────────────────

    private val _referralInfo = MutableStateFlow<ReferralInfo?>(null)
    /**
     * Null until the first successful loadReferralInfo.
     */
    val referralInfo: StateFlow<ReferralInfo?> = _referralInfo.asStateFlow()

    /**
     * A failed result keeps the previous referral info.
     */
    fun loadReferralInfo() {
        viewModelScope.launch {
            val result = MojApi.getReferralInfo()
            result.onSuccess { _referralInfo.value = it }
        }
    }

    /**
     * getOrThrow is reached only after isSuccess, so it returns the success message. A failure
     * reports the exception's message, or the default text when there is none.
     */
    fun claimReferral(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val result = MojApi.claimReferral(code.trim())
                if (result.isSuccess) {
                    refreshEconomy()
                    loadReferralInfo()
                    onResult(true, result.getOrThrow())
                } else {
                    onResult(false, result.exceptionOrNull()?.message ?: "خطا")
                }
            } catch (e: Exception) {
                onResult(false, e.message ?: "خطا")
            }
        }
    }
    /**
     * Hides the quick replies for the rest of this state; the next loadState before onboarding
     * brings them back.
     */
    fun dismissQuickReplies() {
        _uiState.value = _uiState.value.copy(quickReplies = emptyList())
    }

    /**
     * Clears the celebration so the UI stops showing it.
     */
    fun dismissLevelUpCelebration() {
        _uiState.value = _uiState.value.copy(levelUpCelebration = null)
    }

    // ── Rhythm Engine (continuous polling for proactive messages) ──────────

    private var rhythmJob: Job? = null

    /**
     * Cancelling the previous job keeps a single poll running. The first event goes out 60 s after
     * start; delay is cancellable, so the loop ends when the scope is cancelled.
     */
    private fun startRhythmPolling() {
        rhythmJob?.cancel()
        rhythmJob = viewModelScope.launch {
            // Check once a minute, starting one minute after launch
            while (isActive) {
                delay(60_000)
                try {
                    val result = MojApi.sendRhythmEvent("in_chat_idle")
                    // A null result or any other action leaves the chat unchanged; errors are
                    // swallowed so the loop keeps running.
                    if (result?.optString("action") == "new_message") {
                        // Fetch the messages again and re-apply to UI
                        val messages = MojApi.getMessages()
                        if (messages.isNotEmpty()) {
                            // Replaces the whole list, so local-only bubbles such as greetings and
                            // error notes are dropped when new messages arrive.
                            _uiState.value = _uiState.value.copy(messages = messages)
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }

    // ── Lifecycle ──────────────────────────────────────

    override fun onCleared() {
        // viewModelScope is already being cancelled at this point, which also ends the mood poll;
        // the player and the billing manager hold resources outside the scope, so they are
        // released by hand.
        super.onCleared()
        rhythmJob?.cancel()
        rhythmJob = null
        mediaPlayer?.release()
        mediaPlayer = null
        dropBillingManager.release()
    }
}
