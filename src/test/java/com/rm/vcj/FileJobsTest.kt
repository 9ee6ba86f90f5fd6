/*
 * Drives the page's file calls against a test document provider under the authority docs. Each
 * test writes a file into the app's files directory, answers the bridge's picker request with that
 * file's content URI, and checks the text the page's promise resolves with. Open and save are
 * requests for a result with codes 1111 and 1112. Read, write, naming and existence checks are
 * then made on the picked URI, and a URI the picker never returned is refused.
 */
package com.rm.vcj

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.util.Base64
import com.rm.vcj.webapp.gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Documents the picker hands back: files kept in a folder, images by their .png name. */
class Documents : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Every document but a .png reports text/plain, robot.vexblocks included, so the type alone
     * cannot tell a project from notes.txt.
     */
    override fun getType(uri: Uri) = if (uri.toString().endsWith(".png")) "image/png" else "text/plain"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * One row holding the display name while the file exists, an empty cursor otherwise;
     * projection, selection and order are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)).apply {
            if (file(uri).exists()) addRow(arrayOf(uri.lastPathSegment))
        }
    /**
     * Writes go through openFile, so insert, update and delete do nothing here.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

class FileJobsTest : AppTest() {
    @Before
    fun start() {
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        launch()
    }

    private fun document(name: String, text: String): Uri {
        File(activity.filesDir, name).writeText(text)
        return Uri.parse("content://docs/$name")
    }

    /** The picker's answer to the request the bridge just made. */
    private fun pick(requestCode: Int, uri: Uri) {
        // Takes the request off the activity's queue, so each pick answers exactly one selectFile
        // call, and the code check catches an answer meant for the other kind of request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    /**
     * The URIs whose grant the app kept as persistable; empty unless the bridge took the picked
     * document's grant.
     */
    private fun persisted() = activity.contentResolver.persistedUriPermissions.map { it.uri }

    @Test
    fun openResolvesAProjectAndPersistsItsGrant() {
        val project = document("robot.vexblocks", "{\"blocks\":1}")
        app.jsI.selectFileToOpen("open", "vexblocks")
        pick(1111, project)
        // The URI comes back as a JSON string, with null after it as the second argument.
        assertEquals("\"content://docs/robot.vexblocks\", null", awaitPromise("open"))
        assertEquals(listOf(project), persisted())
    }

    @Test
    fun openRefusesTextThatIsNotAProjectAndImages() {
        app.jsI.selectFileToOpen("text", "vexblocks")
        pick(1111, document("notes.txt", "hello"))
        app.jsI.selectFileToOpen("image", "vexblocks")
        pick(1111, document("photo.png", "{"))
        // Both refusals resolve with the string -1, and the empty persisted list shows neither
        // grant was kept.
        assertEquals("\"-1\", null", awaitPromise("text"))
        assertEquals("\"-1\", null", awaitPromise("image"))
        assertTrue(persisted().isEmpty())
    }

    @Test
    fun saveWriteReadNameAndExist() {
        // The target starts longer than what is written, so the readText check below shows the
        // write replaces the whole content rather than only its first bytes.
        val target = document("robot.vexblocks", "an older and longer project")
        app.jsI.selectFileToSave("save", "robot", "vexblocks")
        pick(1112, target)
        assertEquals("\"$target\", null", awaitPromise("save"))

        app.jsI.writeFile("write", target.toString(), "AB")
        assertEquals("true, null", awaitPromise("write"))
        assertEquals("AB", File(activity.filesDir, "robot.vexblocks").readText())

        app.jsI.readFile("read", target.toString())
        // The read comes back as Base64 of the text's UTF-16LE bytes: AB is 41 00 42 00, which
        // encodes as QQBCAA==.
        val utf16 = Base64.encodeToString("AB".toByteArray(Charsets.UTF_16LE), Base64.NO_WRAP)
        assertEquals("${gson.toJson(utf16)}, null", awaitPromise("read"))
        app.jsI.getProjectName("name", target.toString(), "vexblocks")
        // The extension is part of the name returned, though selectFileToSave was given just
        // robot.
        assertEquals("\"robot.vexblocks\", null", awaitPromise("name"))
        app.jsI.doesFileExist("exists", target.toString())
        assertEquals("true, null", awaitPromise("exists"))
    }

    @Test
    fun aDocumentWithoutAGrantIsNeitherReadNorFound() {
        // This URI is never picked, so the app holds no grant for it: the read gives null, both
        // checks false, and the file keeps its {} content.
        val other = document("other.vexblocks", "{}")
        app.jsI.readFile("read", other.toString())
        app.jsI.doesFileExist("exists", other.toString())
        app.jsI.writeFile("write", other.toString(), "lost")
        assertEquals("null, null", awaitPromise("read"))
        assertEquals("false, null", awaitPromise("exists"))
        assertEquals("false, null", awaitPromise("write"))
        assertEquals("{}", File(activity.filesDir, "other.vexblocks").readText())
    }
}
