/*
 * The picture selector screen: a grid of the device's images and videos from MediaStore; taps pick
 * up to the configured number and size, confirm hands the picked media to deliverResult, back cancels.
 */
package cn.lanrivio.sdk.picker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.adapter2.MediaAdapter
import cn.lanrivio.sdk.adapter2.MediaViewHolder
import cn.lanrivio.sdk.ads.FileUriUtil
import cn.lanrivio.sdk.config.ConfigProvider
import cn.lanrivio.sdk.holder.CameraViewHolder
import cn.lanrivio.sdk.holder.MediaItemViewHolder
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnMediaItemClickListener
import cn.lanrivio.sdk.session.SelectorSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ConfigProvider and the grid's click listener, and keeps the picked media in the
 * shared session rather than in its own fields.
 */
class PictureSelectorFragment : Fragment(R.layout.fragment_bingo_picture_selector), ConfigProvider,
    OnMediaItemClickListener {

    /**
     * The session is fetched when the fragment is constructed, so it has to exist before the
     * picker screen is built.
     */
    private val session = SelectorSession.instance.session()
    private lateinit var adapter: GridAdapter
    private lateinit var tvConfirm: TextView

    /**
     * Registered as a property so the launcher exists before the fragment is created, as the
     * Activity Result API requires; media loads only if every requested permission is granted, and
     * otherwise the grid stays empty.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) loadMedia()
        }

    override fun getConfig(): SelectorConfig = session.config

    /**
     * False when the fragment is embedded in another activity; then cancel and confirm pop the
     * back stack instead of closing the activity.
     */
    fun shouldFinishActivity(): Boolean = requireActivity() is PictureSelectorActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleBar = view.findViewById<View>(R.id.bingo_ps_title_bar)
        val titleBarStyle = getConfig().titleBarStyle
        titleBar.visibility = if (titleBarStyle.isHideTitleBar) View.GONE else View.VISIBLE
        // A color of 0 means not set, so the layout's own background and the status bar color are
        // kept.
        if (titleBarStyle.backgroundColor != 0) titleBar.setBackgroundColor(titleBarStyle.backgroundColor)
        if (titleBarStyle.statusBarColor != 0) requireActivity().window.statusBarColor = titleBarStyle.statusBarColor

        view.findViewById<View>(R.id.bingo_ps_tv_cancel).setOnClickListener { onCancel() }
        // The callback is tied to the view lifecycle, so it is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { onCancel() }
        tvConfirm = view.findViewById(R.id.bingo_ps_tv_confirm)
        tvConfirm.setOnClickListener {
            // A copy is passed, so later changes to session.selected do not reach the receiver.
            deliverResult(ArrayList(session.selected))
        }

        adapter = GridAdapter()
        adapter.itemClickListener = this
        // The provider returns the live session list, so each bind shows the current numbers.
        adapter.dataProvider = object : MediaAdapter.DataProvider {
            override fun getMedia(): List<LocalMedia> = session.selected
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.bingo_ps_rv_media)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
        recyclerView.adapter = adapter
        updateConfirm()

        val permissions = readPermissions()
        // Media loads at once only when all permissions for this API level are already granted.
        if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            loadMedia()
        } else {
            permissionLauncher.launch(permissions)
        }
    }

    override fun onItemClick(media: LocalMedia, position: Int) {
        val selected = session.selected
        // Media is matched by path, not by object identity, so a media object rebuilt by a new
        // query still matches its picked entry.
        val index = selected.indexOfFirst { it.path == media.path }
        if (index >= 0) {
            // Removing an item always works; the limits in refusal apply only when adding.
            selected.removeAt(index)
        } else {
            val refusal = refusal(media)
            if (refusal != null) {
                Toast.makeText(requireContext(), refusal, Toast.LENGTH_SHORT).show()
                return
            }
            selected.add(media)
        }
        // the numbers of the other picked cells may change too
        adapter.notifyDataSetChanged()
        updateConfirm()
    }

    // Why media cannot be picked now, or null when it can.
    private fun refusal(media: LocalMedia): String? {
        val config = getConfig()
        val selected = session.selected
        val isVideo = FileUriUtil.isVideoMime(media.mimeType)
        return when {
            selected.size >= config.maxSelectNum ->
                getString(R.string.text_bingo_ps_max_select, config.maxSelectNum)
            isVideo && selected.count { FileUriUtil.isVideoMime(it.mimeType) } >= config.maxVideoSelectNum ->
                getString(R.string.text_bingo_ps_max_video_select, config.maxVideoSelectNum)
            // When mixing is off, the new item's kind is compared with the first picked item;
            // since mixed picks are never added, all picked items share that kind.
            !config.isWithVideoImage && selected.isNotEmpty() && FileUriUtil.isVideoMime(selected[0].mimeType) != isVideo ->
                getString(R.string.text_bingo_ps_no_mix)
            // A maxVideoSize of 0 or less means no size limit; the size is in bytes, the unit
            // MediaStore reports and formatShortFileSize expects.
            isVideo && config.maxVideoSize > 0 && media.size > config.maxVideoSize ->
                getString(R.string.text_bingo_ps_video_too_large, Formatter.formatShortFileSize(requireContext(), config.maxVideoSize))
            else -> null
        }
    }

    private fun updateConfirm() {
        // Shows the picked count against the maximum, for example 3 of 9.
        tvConfirm.text = getString(R.string.text_bingo_ps_confirm, session.selected.size, getConfig().maxSelectNum)
    }

    private fun onCancel() {
        // The cancel callback runs before release, while the config that holds it is still
        // available.
        getConfig().listenerInfo.getResultCallbackListener()?.onCancel()
        SelectorSession.instance.release()
        if (shouldFinishActivity()) {
            requireActivity().finish()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * From API 33 the storage permission is split by media type, so both image and video read
     * access are requested.
     */
    private fun readPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun loadMedia() {
        val context = requireContext().applicationContext
        // Uses the view lifecycle scope, so the query's result is dropped if the view is destroyed
        // first; the application context keeps the IO work from holding the fragment's context.
        viewLifecycleOwner.lifecycleScope.launch {
            val media = withContext(Dispatchers.IO) { queryMedia(context) }
            adapter.setMediaList(media)
        }
    }

    // Newest first, from MediaStore's files table, limited to the configured media type.
    private fun queryMedia(context: Context): List<LocalMedia> {
        // Any type other than IMAGE or VIDEO asks for both images and videos.
        val mediaTypes = when (getConfig().mediaType) {
            MediaType.IMAGE -> listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            MediaType.VIDEO -> listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            else -> listOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        }
        // One placeholder per type: with both types this reads media_type IN (?, ?) AND _size > 0,
        // so empty files are left out.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${mediaTypes.joinToString { "?" }})" +
            " AND ${MediaStore.MediaColumns.SIZE} > 0"
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION
        )
        val result = mutableListOf<LocalMedia>()
        // Queries the external volume; a null cursor leaves the list empty.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection,
            mediaTypes.map { it.toString() }.toTypedArray(), "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position, so the order of the projection and these indices
                // must change together.
                val mimeType = cursor.getString(1)
                result += LocalMedia().apply {
                    this.mimeType = mimeType
                    // The path is a content URI string built from the row id and MIME type, and it
                    // is what selection and thumbnails match on.
                    path = FileUriUtil.getMediaUriString(cursor.getLong(0), mimeType)
                    width = cursor.getInt(2)
                    height = cursor.getInt(3)
                    size = cursor.getLong(4)
                    duration = cursor.getLong(5)
                }
            }
        }
        return result
    }

    /**
     * Images and videos share one layout and one holder type; only the camera cell uses its own
     * layout.
     */
    private inner class GridAdapter : MediaAdapter() {

        override fun createImageViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaItemViewHolder =
            MediaItemViewHolder(squareCell(inflater, parent, R.layout.item_bingo_ps_media))

        override fun createVideoViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaItemViewHolder =
            MediaItemViewHolder(squareCell(inflater, parent, R.layout.item_bingo_ps_media))

        override fun createCameraViewHolder(inflater: LayoutInflater, parent: ViewGroup): MediaViewHolder =
            CameraViewHolder(squareCell(inflater, parent, R.layout.item_bingo_ps_camera))

        private fun squareCell(inflater: LayoutInflater, parent: ViewGroup, layoutId: Int): View {
            val view = inflater.inflate(layoutId, parent, false)
            // Cells are made square: a 1080 px wide grid gives 270 px rows; before the parent is
            // measured its width is 0 and the layout's own height is kept.
            if (parent.width > 0) view.layoutParams.height = parent.width / SPAN_COUNT
            return view
        }
    }

    companion object {
        /**
         * Used for both the grid's column count and the cell height, so the two stay in step.
         */
        private const val SPAN_COUNT = 4
    }
}
