/*
 * Checks that checkAllServers marks a live local Blossom server ONLINE and an unused address
 * OFFLINE in the shared status map.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.bririria.amethyst.desktop.service.media.ServerHealthCheck.ServerStatus
import com.bririria.stubs.blossom.LocalBlossom
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals

class MediaServerStatusTest {
    @Test
    fun aRunningBlossomServerIsUpAndADeadAddressDown() =
        runBlocking {
            val blossom = LocalBlossom().start()
            // Binding port 0 picks a free port, and closing the socket at once leaves nothing
            // listening there.
            val deadPort = ServerSocket(0).use { it.localPort }
            val dead = "http://127.0.0.1:$deadPort"
            try {
                val statuses = mutableStateMapOf<String, ServerStatus>()
                // coroutineScope returns only after every child coroutine started in it finishes,
                // so both statuses are in the map before the assertion.
                coroutineScope { checkAllServers(mutableStateListOf(blossom.baseUrl, dead), statuses) }
                assertEquals(mapOf(blossom.baseUrl to ServerStatus.ONLINE, dead to ServerStatus.OFFLINE), statuses.toMap())
            } finally {
                blossom.stop()
            }
        }
}
