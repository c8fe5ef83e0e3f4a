/*
 * Exercises the picture selector activity under Robolectric with native graphics, using three
 * media rows: JPEG, PNG and MP4. The rows come from an in-test provider registered under the
 * MediaStore authority, and each row's Uri gives back a small PNG. openPicker starts the selector
 * from a plain activity with the picks capped at two. showGrid builds the started activity and
 * waits until all three cells exist. tap and confirm click a view and then drain the main looper,
 * so each assert sees settled state. Every outcome is appended to the shared results list in
 * order.
 */
package cn.lanrivio.sdk.picker

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.os.Looper
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.config.ConfigHolder
import cn.lanrivio.sdk.engine.ImageEngine
import cn.lanrivio.sdk.lifecycle.FullScreenWebFragment
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.pictureselector.PictureSelector
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureSelectorTest {

    /** The device's MediaStore: rows the test inserts, answered in insertion order. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * Row order is insertion order, and a row's position plus one is its _ID.
         */
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Copies the values and adds _ID = size + 1 before appending. The first insert
            // therefore gets id 1 and the third gets id 3, matching the Uri returned below.
            val row = ContentValues(values).apply { put(MediaStore.MediaColumns._ID, rows.size + 1L) }
            rows += row
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * Selection, args and sort are ignored, so every row comes back in insertion order. Only
         * the projected columns are returned, with null for any column a row never had.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list. Its asserts
     * compare the whole sequence of entries: "result", "cancel" or "page".
     */
    private val results = mutableListOf<String>()
    private val listener = object : OnResultCallbackListener<LocalMedia> {
        // Records each picked item's path, in the order the picker hands them over.
        override fun onResult(result: List<LocalMedia>) { results += "result " + result.map { it.path } }
        override fun onCancel() { results += "cancel" }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val files = MediaStore.Files.getContentUri("external")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val thumbnails = listOf(Color.RED, Color.GREEN, Color.BLUE)
        // Row i is inserted as id i + 1: JPEG 1, PNG 2, MP4 3. Media type 1 is MediaStore's image
        // type and 3 its video type.
        for ((i, mimeAndType) in listOf("image/jpeg" to 1, "image/png" to 1, "video/mp4" to 3).withIndex()) {
            val (mime, type) = mimeAndType
            // the picker reads each row through its images/video Uri; Glide gets a plain coloured PNG
            val png = ByteArrayOutputStream().also {
                // An 8x8 bitmap filled with the row's own colour is encoded once to PNG bytes,
                // which are reused for every open of the stream.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(thumbnails[i]) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            val kind = if (type == 3) "video" else "images"
            // The stream is registered ahead of the insert under the id that insert will give, i +
            // 1. For the MP4 at i = 2 that is the video Uri with id 3, and for the PNG it is the
            // images Uri with id 2.
            shadowOf(resolver).registerInputStreamSupplier(Uri.parse("content://media/external/$kind/media/${i + 1}")) {
                ByteArrayInputStream(png)
            }
            resolver.insert(files, ContentValues().apply {
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, type)
                put(MediaStore.MediaColumns.SIZE, 1000L)
                // Only the video carries a duration, 65,000 in MediaStore's milliseconds. The
                // images get 0.
                put(MediaStore.Video.VideoColumns.DURATION, if (type == 3) 65_000L else 0L)
            })
        }
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    // Opens the picker with the web page's settings at max 2 and waits for the grid.
    private fun openPicker(): PictureSelectorActivity {
        // A bare FragmentActivity is the caller. The picker's launch is read back as that caller's
        // next started intent, then built by showGrid.
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        PictureSelector.create(caller).openGallery(MediaType.ALL)
            .setSelectorConfig(ConfigHolder.create())
            .setImageEngine(ImageEngine::class.java)
            .setSelectNum(2, 2, true)
            .forResult(listener)
        return showGrid(shadowOf(caller).nextStartedActivity)
    }

    private fun showGrid(intent: Intent): PictureSelectorActivity {
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, intent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.bingo_ps_rv_media)
        // Polls for up to 100 rounds, each an idle plus a 20 ms sleep, until exactly three cells
        // are laid out. Any other count after the last round fails with the count it saw.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (grid.childCount == 3) return picker
            Thread.sleep(20)
        }
        throw AssertionError("grid shows ${grid.childCount} cells")
    }

    /**
     * Position is the adapter position. The !! throws if that cell has no laid-out view holder,
     * and the idle lets posted selection work finish before the next step.
     */
    private fun tap(picker: PictureSelectorActivity, position: Int) {
        picker.findViewById<RecyclerView>(R.id.bingo_ps_rv_media)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(picker: PictureSelectorActivity) {
        picker.findViewById<android.view.View>(R.id.bingo_ps_tv_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun webPageFileChooserGetsTheTwoPickedImages() {
        // A web page (customer service) asks for files: its chooser opens the picker.
        val args = Bundle().apply { putString("url", "https://cs.example.com/"); putString("data", "{}") }
        // The fragment is committed synchronously between create and start, so its WebView is
        // already in the layout when the activity is started, resumed and made visible.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val page = controller.get()
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, FullScreenWebFragment.newInstance(args)).commitNow()
        controller.start().resume().visible()
        val webView = page.findViewById<WebView>(R.id.bingo_webView)
        // The chrome client's chooser is called directly with null params and a callback that
        // records "page" plus the Uris it gets. Its started intent is then read back from the page
        // activity.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, { uris -> results += "page " + uris.toList() }, null)
        val picker = showGrid(shadowOf(page).nextStartedActivity)
        tap(picker, 0)
        tap(picker, 1)
        // how it looks with two picked, once Glide has shown the thumbnails: /tmp/picture_selector.png
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (picker.findViewById<android.widget.ImageView>(R.id.bingo_ps_iv_thumb).drawable == null) Thread.sleep(20)
        }
        val root = picker.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/picture_selector.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        confirm(picker)
        // Only the chooser callback reports here, with ids 1 and 2. No "result" entry appears,
        // because this picker was not opened through the listener.
        assertEquals(listOf("page [content://media/external/images/media/1, content://media/external/images/media/2]"), results)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun backCancels() {
        val picker = openPicker()
        tap(picker, 0)
        // With one item picked, back is still reported as cancel alone, with no result, and the
        // picker finishes.
        picker.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("cancel"), results)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun thirdPickBeyondMaxTwoIsRefused() {
        val picker = openPicker()
        tap(picker, 0)
        tap(picker, 1)
        // The third tap, on the MP4 at position 2, is refused with a toast. Confirm then returns
        // only the first two image Uris.
        tap(picker, 2)
        assertEquals("You can pick up to 2 items", ShadowToast.getTextOfLatestToast())
        confirm(picker)
        assertEquals(
            listOf("result [content://media/external/images/media/1, content://media/external/images/media/2]"),
            results
        )
    }
}
