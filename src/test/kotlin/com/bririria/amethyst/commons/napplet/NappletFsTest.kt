/*
 * Checks that a napplet can read only the file the person chose in the open dialog. The test port
 * keeps the desktop behaviour for everything except the dialog, whose answer the test sets, with
 * null meaning a cancelled pick. The session grants read permission for the picked file and serves
 * its bytes base64-encoded. It refuses unknown paths and writes.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.fs.NappletFilePort
import com.bririria.amethyst.commons.napplet.fs.NappletFsPickOptions
import com.bririria.amethyst.commons.napplet.fs.NappletFsSession
import com.bririria.amethyst.commons.napplet.fs.NappletPickedFile
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.amethyst.desktop.napplet.DesktopNappletFilePort
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class NappletFsTest {
    /** The desktop port, with the file dialog's answer given by the test. */
    private class PickedPort(
        var answer: File?,
    ) : NappletFilePort by DesktopNappletFilePort() {
        /**
         * Reports the chosen file with its absolute path, name, size and writability, or null when
         * answer is unset.
         */
        override suspend fun pickOpen(
            options: NappletFsPickOptions,
            multiple: Boolean,
        ) = answer?.let { listOf(NappletPickedFile(it.absolutePath, it.name, it.length(), it.canWrite())) }
    }

    @Test
    fun aNappletReadsOnlyTheFileThePersonPicked(): Unit =
        runBlocking {
            val dir = Files.createTempDirectory("fs").toFile()
            val notes = File(dir, "notes.txt").apply { writeText("my notes") }
            val port = PickedPort(null)
            val fs = NappletFsSession(port)
            fun req(json: String) = NappletProtocolJson.decodeRequest(json) as NappletRequest.Fs

            assertEquals("cancelled", (fs.execute(req("""{"type":"fs.pickFile"}""")) as NappletResponse.FsFailure).error)
            port.answer = notes
            val picked = assertIs<NappletResponse.FsPicked>(fs.execute(req("""{"type":"fs.pickFile"}"""))).entries.single()
            // The pick grants read only, even though the temporary file is writable.
            assertEquals(listOf("read"), picked.permissions)
            val read = fs.execute(req("""{"type":"fs.read","path":"${picked.path}"}"""))
            val reply = Json.parseToJsonElement(NappletProtocolJson.encodeResponse("fs.read", read)).jsonObject
            // The response is encoded to wire JSON, and its data field is decoded from base64 to
            // get the text back.
            assertEquals("my notes", Base64.decode(reply["data"]!!.jsonPrimitive.content).decodeToString())
            assertEquals("not-found", (fs.execute(req("""{"type":"fs.read","path":"/picked/other.txt"}""")) as NappletResponse.FsFailure).error)
            // The write request is built directly, since a read-only grant must refuse it; the
            // file's text checked below stays unchanged.
            assertEquals("permission-denied", (fs.execute(NappletRequest.FsWrite(picked.path, Base64.encode("x".encodeToByteArray()))) as NappletResponse.FsFailure).error)
            assertEquals("my notes", notes.readText())
        }
}
