/*
 * Applies each event of a streamed chat reply to the shared chat view model, turning text pieces
 * into one or two assistant message bubbles and applying status, mood, voice, awakening and
 * completion updates to its UI state. Progress lives in Ref holders owned by the caller: the
 * accumulated reply, the split flag, both bubble texts and both bubble ids, so successive emit
 * calls and the caller's later code see the same values. Deltas build the first bubble until a
 * "[SPLIT]" marker appears, after which a second bubble is created and later deltas feed only that
 * one. The Done event waits briefly for the caller's word queue to drain, cancels the typewriter
 * job, writes the final texts and media into the bubbles, and then merges companion, economy and
 * quick-reply data.
 */
package com.ixmevan.moj.data

import android.app.Application
import com.ixmevan.moj.AlarmHelper
import com.ixmevan.moj.ui.ThemePresets
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

    /**
     * Every Ref parameter is a mutable cell shared with the caller, so assignments to its element
     * here are visible outside this collector. The typewriter job and word queue are only read or
     * cancelled here, never filled.
     */
    class ProcessSingleOutgoingMessageCollector(
        private val receivedAnyDelta: Ref.BooleanRef,
        private val viewModel: ChatViewModel,
        private val userMsg: Message,
        private val fullResponse: Ref.ObjectRef<String>,
        private val isSplitReached: Ref.BooleanRef,
        private val firstBubbleText: Ref.ObjectRef<String>,
        private val assistantMsgId: Ref.ObjectRef<String?>,
        private val secondBubbleText: Ref.ObjectRef<String>,
        private val assistantSecondMsgId: Ref.ObjectRef<String?>,
        private val displayedText: Ref.ObjectRef<String>,
        private val typewriterJob: Job,
        private val wordQueue: ConcurrentLinkedQueue<String>
    ) : FlowCollector<StreamEvent> {
        /**
         * Events are matched by subtype. Each branch reads the current UI state, builds a modified
         * copy and writes it back, so every write replaces the whole state value.
         */
        override suspend fun emit(value: StreamEvent) {
                when (value) {
                    is StreamEvent.Delta -> {
                        // Set on any delta so the caller can tell whether any text arrived.
                        receivedAnyDelta.element = true
                        viewModel._uiState.value = viewModel._uiState.value.copy(isResponding = true)
                        viewModel.markStatus(userMsg.id, MessageStatus.READ)
                        // The reply is accumulated raw, markers included, so the splitting below
                        // can always recompute both parts from the full text.
                        fullResponse.element += value.text
                        
                        // The flag makes this branch run once. After it, every delta goes to the
                        // second-bubble branch even if the marker appears again.
                        if (!isSplitReached.element && fullResponse.element.contains("[SPLIT]")) {
                            isSplitReached.element = true
                            // For "Hi there [SPLIT] More", the parts are "Hi there " and " More".
                            // The first is trimmed to "Hi there"; the second is kept as " More"
                            // until it is trimStart-ed below.
                            val parts = fullResponse.element.split("[SPLIT]")
                            firstBubbleText.element = parts[0].trim()
                            
                            // Finalize first bubble
                            val finalMsgs1 = viewModel._uiState.value.messages.toMutableList()
                            // If a first bubble already exists from earlier deltas, its streamed
                            // text is replaced by the trimmed part before the marker, which drops
                            // the marker and anything after it.
                            assistantMsgId.element?.let { id ->
                                val idx = finalMsgs1.indexOfFirst { it.id == id }
                                if (idx >= 0) finalMsgs1[idx] = finalMsgs1[idx].copy(text = firstBubbleText.element)
                            }
                            // The marker came in the very first delta, so the first bubble is made here
                            if (assistantMsgId.element == null && firstBubbleText.element.isNotEmpty()) {
                                val msg = Message(text = firstBubbleText.element, isUser = false, replyToId = userMsg.id, replyToText = userMsg.text.take(150), sender = "شما")
                                assistantMsgId.element = msg.id
                                finalMsgs1.add(msg)
                            }
                            // isLoading stays true during the pause before the second bubble
                            // appears.
                            viewModel._uiState.value = viewModel._uiState.value.copy(messages = finalMsgs1, isLoading = true, currentStatus = null)
                            
                            // Artificial delay for second bubble appearance
                            delay(5000)
                            
                            // Because emit is suspended during the five-second delay, this
                            // collector handles no further events until the second bubble is
                            // added. Any text already after the marker becomes its initial
                            // content.
                            secondBubbleText.element = if (parts.size > 1) parts[1].trimStart() else ""
                            val newAssistantMsg = Message(text = secondBubbleText.element, isUser = false, replyToId = userMsg.id, replyToText = userMsg.text.take(150), sender = "شما")
                            // The second id is stored so later deltas, image statuses and Done
                            // target this bubble instead of the first.
                            assistantSecondMsgId.element = newAssistantMsg.id
                            
                            val msgs = viewModel._uiState.value.messages.toMutableList()
                            msgs.add(newAssistantMsg)
                            viewModel._uiState.value = viewModel._uiState.value.copy(messages = msgs, isLoading = false, currentStatus = null)
                        } else if (isSplitReached.element) {
                            // The full reply is re-split on each delta. With "A[SPLIT]B c", the
                            // second bubble becomes "B c". Only the segment between the first and
                            // second marker reaches parts[1].
                            val parts = fullResponse.element.split("[SPLIT]")
                            secondBubbleText.element = if (parts.size > 1) parts[1].trimStart() else ""
                            
                            val updatedMsgs = viewModel._uiState.value.messages.toMutableList()
                            // If no second bubble id is set, or its message is no longer in the
                            // list, no state is written for this delta.
                            assistantSecondMsgId.element?.let { id ->
                                val targetIdx = updatedMsgs.indexOfFirst { it.id == id }
                                if (targetIdx >= 0) {
                                    updatedMsgs[targetIdx] = updatedMsgs[targetIdx].copy(text = secondBubbleText.element)
                                    viewModel._uiState.value = viewModel._uiState.value.copy(messages = updatedMsgs, isLoading = false, currentStatus = null)
                                }
                            }
                        } else {
                            // displayedText grows only before a split, so it mirrors the first
                            // bubble's streamed text.
                            displayedText.element += value.text
                            
                            val updatedMsgs = viewModel._uiState.value.messages.toMutableList()
                            // The first delta creates the assistant bubble and records its id.
                            // Later deltas find it by id and overwrite its text with the whole
                            // accumulated text.
                            if (assistantMsgId.element != null) {
                                val targetIdx = updatedMsgs.indexOfFirst { it.id == assistantMsgId.element }
                                if (targetIdx >= 0) updatedMsgs[targetIdx] = updatedMsgs[targetIdx].copy(text = displayedText.element)
                            } else {
                                val msg = Message(text = displayedText.element, isUser = false, replyToId = userMsg.id, replyToText = userMsg.text.take(150), sender = "شما")
                                assistantMsgId.element = msg.id
                                updatedMsgs.add(msg)
                            }
                            viewModel._uiState.value = viewModel._uiState.value.copy(messages = updatedMsgs, isLoading = false, currentStatus = null)
                        }

                    }
                    is StreamEvent.Status -> {
                        // The status counts as an image task if its text contains any one of the
                        // listed keywords.
                        val isImgTask = value.text.contains("عکس") || value.text.contains("تصویر") || value.text.contains("آواتار") || value.text.contains("نقاشی") || value.text.contains("آفرینش") || value.text.contains("ویرایش") || value.text.contains("بازآفرینی")
                        // A status containing this keyword ends the responding state. Any other
                        // status marks the user's message as delivered.
                        if (value.text.contains("خطا")) {
                            viewModel._uiState.value = viewModel._uiState.value.copy(isResponding = false)
                        } else {
                            viewModel.markStatus(userMsg.id, MessageStatus.DELIVERED)
                        }
                        
                        // On image task: target the SECOND bubble if split already happened,
                        // otherwise fall back to the first. Never create a third/ghost bubble.
                        val imgTarget = if (isImgTask) (assistantSecondMsgId.element ?: assistantMsgId.element) else null
                        // An existing bubble gets a loading spinner and a caption. The default
                        // caption is used when the status text is blank.
                        if (isImgTask && imgTarget != null) {
                            val imgMsgs = viewModel._uiState.value.messages.toMutableList()
                            val imgIdx = imgMsgs.indexOfFirst { it.id == imgTarget }
                            if (imgIdx >= 0) {
                                imgMsgs[imgIdx] = imgMsgs[imgIdx].copy(
                                    isMediaLoading = true,
                                    caption = value.text.ifBlank { "در حال ساخت عکس..." }
                                )
                                viewModel._uiState.value = viewModel._uiState.value.copy(messages = imgMsgs, currentStatus = null)
                            } else {
                                viewModel._uiState.value = viewModel._uiState.value.copy(currentStatus = value.text)
                            }
                        } else if (isImgTask && imgTarget == null) {
                            // Safety fallback: create the loading bubble only if none exists yet
                            val pendingMsg = Message(
                                text = "",
                                isUser = false,
                                replyToId = userMsg.id,
                                replyToText = userMsg.text.take(150),
                                sender = "شما",
                                isMediaLoading = true,
                                caption = value.text.ifBlank { "در حال ساخت عکس..." }
                            )
                            // The placeholder becomes the first bubble, so a later pre-split delta
                            // overwrites its empty text instead of creating another bubble.
                            assistantMsgId.element = pendingMsg.id
                            val imgMsgs = viewModel._uiState.value.messages.toMutableList()
                            imgMsgs.add(pendingMsg)
                            viewModel._uiState.value = viewModel._uiState.value.copy(messages = imgMsgs, currentStatus = null)
                        } else {
                            // A non-image status is only shown as the current status line.
                            viewModel._uiState.value = viewModel._uiState.value.copy(currentStatus = value.text)
                        }
                    }
                    is StreamEvent.Emotion -> {
                        // The emotion replaces the state's current emotion without touching any
                        // message.
                        viewModel._uiState.value = viewModel._uiState.value.copy(currentEmotion = value.emotion)
                    }
                    is StreamEvent.Mood -> {
                        val mood = value.mood
                        val avatar = value.avatarUrl
                        // A blank avatar keeps the existing companion avatar. A relative path such
                        // as "/a.png" becomes BASE_URL followed by "/a.png".
                        val updatedComp = if (avatar.isNotBlank()) {
                            val fullUrl = if (avatar.startsWith("http")) avatar else "${MojApi.BASE_URL}$avatar"
                            viewModel._uiState.value.companion.copy(avatarUrl = fullUrl, mood = mood, currentMood = mood)
                        } else viewModel._uiState.value.companion.copy(mood = mood, currentMood = mood)
                        // The mood is stored on the companion and on the top-level state.
                        viewModel._uiState.value = viewModel._uiState.value.copy(companion = updatedComp, currentMood = mood)
                    }
                    is StreamEvent.Voice -> {
                        val url = value.url
                        // Voice is played only when auto voice is enabled. Otherwise the URL is
                        // ignored.
                        if (viewModel._uiState.value.autoVoice) {
                            viewModel.playAudio(url)
                        }
                    }
                    is StreamEvent.Awakened -> {
                        // Cancelling the typewriter stops it from writing into bubbles after the
                        // awakening message is appended.
                        viewModel._uiState.value = viewModel._uiState.value.copy(isResponding = true)
                        // Stop typewriter
                        typewriterJob.cancel()
                        
                        // Turn the awakening speech into a chat message
                        val mList = viewModel._uiState.value.messages.toMutableList()
                        var avatarUrlStr = value.avatarUrl
                        // Only non-empty relative paths get the base URL. Absolute URLs and the
                        // empty string are kept as they are.
                        if (avatarUrlStr.isNotEmpty() && !avatarUrlStr.startsWith("http")) {
                            avatarUrlStr = MojApi.BASE_URL + avatarUrlStr
                        }
                        // This message carries no reply reference. Its mediaUrl may be empty when
                        // no avatar was sent.
                        mList.add(Message(text = "✨ آیین بیداری کامل شد! همدم متولد شد:\n«${value.speech}»", isUser = false, mediaUrl = avatarUrlStr))
                        
                        val cComp = viewModel._uiState.value.companion.copy(
                            isOnboarded = true, 
                            name = value.name, 
                            tagline = value.tagline,
                            avatarUrl = avatarUrlStr
                        )
                        // The awakening follow-ups replace the quick replies, and the ritual
                        // screen flag is set.
                        viewModel._uiState.value = viewModel._uiState.value.copy(messages = mList, isLoading = false, quickReplies = value.followUps, companion = cComp, showAwakeningRitual = true)
                        
                        if (avatarUrlStr.isNotEmpty()) {
                            // The 3D avatar is loaded only when there is an avatar URL.
                            viewModel.load3dAvatar(avatarUrlStr)
                        }

                        // Awakening voice needs both auto voice and a non-empty voice URL.
                        if (viewModel._uiState.value.autoVoice && value.voiceUrl.isNotEmpty()) {
                            viewModel.playAudio(value.voiceUrl)
                        }
                    }
                    is StreamEvent.Done -> {
                        // Wait for wordQueue to empty to ensure full word type-writing effect
                        viewModel._uiState.value = viewModel._uiState.value.copy(isResponding = true)
                        
                        val startWait = System.currentTimeMillis()
                        // The loop polls every 50 ms for at most 3000 ms, so about 60 checks at
                        // most. Once it ends, any words still queued are never typed.
                        while (wordQueue.isNotEmpty() && (System.currentTimeMillis() - startWait) < 3000) {
                            delay(50)
                        }
                        // Cancelling here lets the direct writes below set the final text without
                        // the typewriter overwriting it.
                        typewriterJob.cancel() // Cancel once the queue is drained or the wait timed out
                        // Force-flush: write the complete bubble texts directly into the messages
                        // Dynamically route correctly if we are emitting into first or second bubble
                        val finalMsgId = assistantSecondMsgId.element ?: assistantMsgId.element
                        


                        // After a split, both bubbles are reset to the texts computed during
                        // streaming, which removes any partial typewriter output.
                        if (isSplitReached.element) {
                            val fMsgs = viewModel._uiState.value.messages.toMutableList()

                            assistantMsgId.element?.let { id ->
                                val idx = fMsgs.indexOfFirst { it.id == id }
                                if (idx >= 0) fMsgs[idx] = fMsgs[idx].copy(text = firstBubbleText.element)
                            }
                            assistantSecondMsgId.element?.let { id ->
                                val idx = fMsgs.indexOfFirst { it.id == id }
                                if (idx >= 0) fMsgs[idx] = fMsgs[idx].copy(text = secondBubbleText.element)
                            }
                            viewModel._uiState.value = viewModel._uiState.value.copy(messages = fMsgs)
                        } else if (assistantMsgId.element != null && fullResponse.element.isNotBlank()) {
                            // Always reflect the complete fullResponse into the message as final safety net
                            val fMsgs = viewModel._uiState.value.messages.toMutableList()
                            // Without a split, the raw accumulated reply becomes the first
                            // bubble's final text. Blank replies leave the bubble untouched.
                            val idx = fMsgs.indexOfFirst { it.id == assistantMsgId.element }
                            if (idx >= 0) {
                                fMsgs[idx] = fMsgs[idx].copy(text = fullResponse.element)
                                viewModel._uiState.value = viewModel._uiState.value.copy(messages = fMsgs)
                            }
                        }

                        val doneMediaUrl = value.mediaUrl
                        val doneMediaType = value.mediaType
                        // Media always goes to the second bubble when one exists, otherwise to the
                        // first. Attaching it also ends the loading spinner and clears the
                        // caption.
                        if (doneMediaUrl.isNotBlank() && finalMsgId != null) {
                            val fullMediaUrl = if (doneMediaUrl.startsWith("http") || doneMediaUrl.startsWith("music://")) doneMediaUrl 
                                               else "${MojApi.BASE_URL}$doneMediaUrl"
                            val mListMedia = viewModel._uiState.value.messages.toMutableList()
                            val mIdxMedia = mListMedia.indexOfFirst { it.id == finalMsgId }
                            if (mIdxMedia >= 0) {
                                mListMedia[mIdxMedia] = mListMedia[mIdxMedia].copy(mediaUrl = fullMediaUrl, mediaType = doneMediaType, isMediaLoading = false, caption = null)
                                viewModel._uiState.value = viewModel._uiState.value.copy(messages = mListMedia)
                            }


                        } else if (finalMsgId != null) {
                            // Safety: no media came — stop the loading spinner on the bubble
                            val mListErr = viewModel._uiState.value.messages.toMutableList()
                            val mIdxErr = mListErr.indexOfFirst { it.id == finalMsgId }
                            // The message is copied only when it is still loading, which avoids a
                            // redundant state write.
                            if (mIdxErr >= 0 && mListErr[mIdxErr].isMediaLoading) {
                                mListErr[mIdxErr] = mListErr[mIdxErr].copy(isMediaLoading = false, caption = null)
                                viewModel._uiState.value = viewModel._uiState.value.copy(messages = mListErr)
                            }
                        }
                        
                        val avatarUrl = value.avatarUrl
                        // The companion avatar changes only when the media type is "avatar" and an
                        // avatar URL is present. The 3D avatar is then reloaded from the same URL.
                        if (avatarUrl.isNotBlank() && doneMediaType == "avatar") {
                            val url = if (avatarUrl.startsWith("http")) avatarUrl else "${MojApi.BASE_URL}$avatarUrl"
                            viewModel._uiState.value = viewModel._uiState.value.copy(companion = viewModel._uiState.value.companion.copy(avatarUrl = url))
                            viewModel.load3dAvatar(url)
                        }

                        // Completion voice follows the same auto-voice rule as Voice events.
                        if (value.voiceUrl.isNotBlank() && viewModel._uiState.value.autoVoice) {
                            viewModel.playAudio(value.voiceUrl)
                        }

                        // The server's clean text replaces the bubble text only when there was no
                        // split and the text differs. Split replies keep the texts computed from
                        // the markers.
                        if (value.cleanText.isNotBlank() && finalMsgId != null && !isSplitReached.element) {
                            val doneMsgs = viewModel._uiState.value.messages.toMutableList()
                            val doneIdx = doneMsgs.indexOfFirst { it.id == finalMsgId }
                            if (doneIdx >= 0 && doneMsgs[doneIdx].text != value.cleanText) {
                                doneMsgs[doneIdx] = doneMsgs[doneIdx].copy(text = value.cleanText)
                                viewModel._uiState.value = viewModel._uiState.value.copy(messages = doneMsgs)
                            }
                        }

                        // ── LIVE THEME REFRESH ────────────────────────────────────────────
                        // When the response reports a theme change, re-fetch the theme
                        // and apply it right away.
                        if (value.themeChangedTo.isNotBlank()) {
                            // When a theme change is reported, the theme is fetched and applied. A
                            // null result from getTheme leaves the theme unchanged.
                            MojApi.getTheme()?.let {
                                ThemePresets.applyFromBackendJson(it, null)
                            }
                        }

                        // ── LOCAL ALARM SCHEDULING ────────────────────────────────────────
                        // Schedule the alarm on this device, then tell the server the
                        // alarm was consumed.
                        value.alarm?.let { alarm ->
                            try {
                                // If setting the alarm throws, clearAlarm is skipped, so the
                                // server is told the alarm was consumed only after local
                                // scheduling succeeded.
                                AlarmHelper.set(viewModel.getApplication<Application>(), alarm.hour, alarm.minute, alarm.label)
                                MojApi.clearAlarm()
                            } catch (_: Exception) { /* alarm scheduling must never crash the chat */ }
                        }

                        // Final merge: isOnboarded is always overwritten. The name changes only
                        // when newName is non-null, and the level only when it is above zero. The
                        // bond score and token balance change only when they are zero or more, so
                        // -1 keeps the old values. The level-up celebration changes only when it
                        // is non-null.
                        viewModel._uiState.value = viewModel._uiState.value.copy(
                            isLoading = false,
                            currentStatus = null,
                            quickReplies = value.options,
                            companion = viewModel._uiState.value.companion.copy(
                                isOnboarded = value.isOnboarded,
                                name = value.newName ?: viewModel._uiState.value.companion.name,
                                level = if (value.level > 0) value.level else viewModel._uiState.value.companion.level,
                                bondScore = if (value.bondScore >= 0) value.bondScore else viewModel._uiState.value.companion.bondScore
                            ),
                            economy = if (value.tokenBalance >= 0) viewModel._uiState.value.economy.copy(balance = value.tokenBalance) else viewModel._uiState.value.economy,
                            levelUpCelebration = value.levelUp ?: viewModel._uiState.value.levelUpCelebration
                        )
                        // The economy is refreshed after the final merge, so it can replace the
                        // balance just copied from the event.
                        viewModel.refreshEconomy()
                    }
                }
            }
    }
