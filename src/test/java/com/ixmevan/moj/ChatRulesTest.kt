package com.ixmevan.moj

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MessageStatus
import com.ixmevan.moj.data.MojApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The chat's rules under job 6 and 7, driven through the ChatViewModel the app made. */
class ChatRulesTest : MojTestBase(onboarded = true) {
    private val vm get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
    private val state get() = vm.uiState.value
    private val session get() = server.session(MojApi.sessionId)!!

    /** Runs the main looper's clock forward in 200 ms steps until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
    }

    private fun ready() { until { state.isStateLoaded }; Thread.sleep(300); until { !state.isStateLoading } }

    /** A chat server that answers every message with these stream [events] and closes. */
    private fun stream(vararg events: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.responseHeaders.set("Content-Type", "text/event-stream"); ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out -> events.forEach { out.write("data: $it\n\n".toByteArray()) } }
        }
        start()
    }

    @Test
    fun aReplyThatNeverComesShowsWhy() {
        ready()
        // Server unreachable: the stream's error status shows, the bubble stays SENT, and it clears after 3.5 s.
        MojApi.BASE_URL = "http://127.0.0.1:1"
        vm.sendMessage("سلام")
        until { state.currentStatus == "خطای ارتباط با سرور" && !state.isLoading }
        assertEquals(MessageStatus.SENT, state.messages.last { it.isUser }.status)
        until { state.currentStatus == null }

        // A stream that closes with nothing in it: the no-reply status shows and stays.
        val empty = stream()
        try {
            MojApi.BASE_URL = "http://127.0.0.1:${empty.address.port}"
            vm.sendMessage("سلام دوباره")
            until { state.currentStatus == "نوسان شبکه؛ لطفاً دوباره پیام بده" && !state.isLoading }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals("نوسان شبکه؛ لطفاً دوباره پیام بده", state.currentStatus)
        } finally { empty.stop(0) }

        // A stream that throws at once: its failure status stays, no waiting step replaces it.
        MojApi.BASE_URL = "127.0.0.1"
        vm.sendMessage("سلام سوم")
        until { state.currentStatus == "نوسان اینترنت؛ لطفاً مجدداً تلاش کن" && !state.isLoading }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("نوسان اینترنت؛ لطفاً مجدداً تلاش کن", state.currentStatus)
    }

    @Test
    fun aSplitInTheFirstPieceKeepsBothBubbles() {
        ready()
        val split = stream("""{"type":"delta","content":"اولی. [SPLIT] دومی"}""", """{"type":"done"}""")
        try {
            MojApi.BASE_URL = "http://127.0.0.1:${split.address.port}"
            vm.sendMessage("سلام")
            until { !state.isLoading && state.messages.count { !it.isUser } >= 2 }
            assertEquals(listOf("اولی.", "دومی"), state.messages.filter { !it.isUser }.takeLast(2).map { it.text })
        } finally { split.stop(0) }
    }

    @Test
    fun queuedMessagesGoOneAtATimeInOrder() {
        ready()
        // Two sentences: the reply splits, and the second bubble waits 5 s, so the first send is still running.
        vm.sendMessage("اولی این است. و ادامه دارد")
        vm.sendMessage("دومی")
        until { state.messages.any { !it.isUser } }
        Thread.sleep(300)
        assertEquals(1, session.userMessages)
        assertEquals(MessageStatus.SENDING, state.messages.last { it.isUser }.status)

        until { session.userMessages == 2 && !state.isLoading && state.messages.all { !it.isUser || it.status == MessageStatus.READ } }
        assertEquals(listOf("اولی این است. و ادامه دارد", "دومی"),
            session.messages.filter { it.optString("role") == "user" }.map { it.optString("content") })
        val (first, second) = state.messages.filter { it.isUser }
        assertEquals(listOf(first.id, first.id, second.id), state.messages.filter { !it.isUser }.map { it.replyToId })
    }

    @Test
    fun moodEventChangesMoodAndAvatar() {
        ready()
        synchronized(server.lock) { session.avatarMoods["sad"] = "/media/guide_avatar.png" }
        vm.sendMessage("امروز خیلی غمگینم")
        until { state.currentMood == "sad" }
        assertEquals("sad", state.companion.currentMood)
        // A change of the mood alone is a new state, which the screen's flow does not drop.
        assertNotEquals(state, state.copy(currentMood = "neutral"))
        assertEquals("${server.baseUrl}/media/guide_avatar.png", state.companion.avatarUrl)
    }
}
