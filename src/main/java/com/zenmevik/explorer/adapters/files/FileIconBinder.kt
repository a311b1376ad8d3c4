/*
 * Picks and sets the icon in a file-list row's imageView1, doing all the work while the binder is
 * constructed. The init block picks a path list from shared global state (FileTypes, AppState and
 * the FilesAdapter singleton) according to the current section, takes the entry at the row's
 * position and passes it on. loadFileIcon chooses by file extension between Glide requests through
 * MainActivity's glideManager and fixed drawables, and audio goes through a MediaStore album-art
 * lookup. The FilesAdapter instance must exist before a binder is built, and MainActivity.instance
 * must be set for the branches that assert it.
 */
package com.zenmevik.explorer.adapters.files

import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity

import java.io.File

/**
 * Creating an instance is the binding itself; holder and position serve only that one pass, and
 * position must lie within whichever list the current section selects.
 */
class FileIconBinder(private var holder : RecyclerView.ViewHolder, private var position: Int) {

    /**
     * Asserted non-null, so constructing a binder throws if FilesAdapter.instance is not set.
     */
    private val adapter = FilesAdapter.instance!!
    /**
     * Nullable: branches using ?. silently skip loading when it is null, while branches using !!
     * throw.
     */
    private val requestManager = MainActivity.instance?.glideManager

    init {
        // The source list for the item depends on the section currently shown
        when {
            // Any non-empty searchList wins over the current section, and position indexes into
            // searchList.
            FileTypes.searchList.isNotEmpty() -> loadFileIcon(File(FileTypes.searchList[position]))
            // Any homePath outside the nine virtual section names is treated as a real directory
            // and indexes the adapter's visibleFiles, which already hold File objects.
            AppState.homePath != "/home" && AppState.homePath != "/images" && AppState.homePath != "/videos" && AppState.homePath != "/audio" && AppState.homePath != "/documents" && AppState.homePath != "/archives" && AppState.homePath != "/apk" && AppState.homePath != "/recent_files" && AppState.homePath != "/fav" -> loadFileIcon(
                adapter.visibleFiles[position]
            )
            // Checked only after the directory case, so favorites-view mode applies only inside the
            // virtual sections. For "/home" and "/fav" without favorites view, no branch matches and
            // the image is left as it was.
            AppState.isFavoritesView -> loadFileIcon(File(adapter.favList[position]))
            // Each section branch indexes its own FileTypes list, so position must be valid for
            // that list rather than for visibleFiles.
            AppState.homePath == "/images" -> loadFileIcon(File(FileTypes.imagesPath[position]))
            AppState.homePath == "/videos" -> loadFileIcon(File(FileTypes.videosPath[position]))
            // Audio rows skip loadFileIcon and query album art by the raw path string, with no
            // check that the file still exists.
            AppState.homePath == "/audio" -> {
                val path = FileTypes.audioPath[position]
                val imgView = holder.itemView.findViewById(R.id.imageView1) as ImageView
                loadAlbumArt(path, imgView)
            }
            AppState.homePath == "/documents" -> loadFileIcon(File(FileTypes.docPath[position]))
            // Archive rows get a fixed icon without reading any list, so position is not used
            // here.
            AppState.homePath == "/archives" -> {
                val imgView = holder.itemView.findViewById(R.id.imageView1) as ImageView
                imgView.setImageDrawable(MainActivity.instance?.getDrawable(R.drawable.archive_icon))
            }
            AppState.homePath == "/apk" -> loadFileIcon(File(FileTypes.apkPathList[position]))
            AppState.homePath == "/recent_files" -> loadFileIcon(File(FileTypes.recentFilesPath[position]))
        }

    }

    private fun loadAlbumArt(path: String, imgView: ImageView) {
        val albumArtUri = Uri.parse("content://media/external/audio/albumart")
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID)
        val cursor: Cursor? = MainActivity.instance!!.contentResolver.query(
            uri,
            projection,
            "${MediaStore.Audio.Media.DATA}=? ",
            arrayOf(path),
            null
        )
        // A null cursor or no matching row, such as a file not yet indexed by MediaStore, falls
        // back to the plain audio_icon.
        if (cursor != null && cursor.moveToFirst()) {
            // ALBUM_ID is in the projection, so getColumnIndex finds it.
            val albumId: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
            val albumUri = ContentUris.withAppendedId(albumArtUri, albumId)
            requestManager!!.load(albumUri).apply(
                RequestOptions().priority(Priority.NORMAL).placeholder(R.drawable.audio_icon).error(R.drawable.audio_icon)
                    .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).into(imgView)
        } else requestManager!!.load(MainActivity.instance!!.getDrawable(R.drawable.audio_icon)).into(imgView)
        // Closing here is safe for the request, because Glide was given the URI rather than the
        // cursor.
        cursor?.close()
    }

    /**
     * Anything that is not a regular file, including a path that no longer exists, gets the folder
     * icon.
     */
    private fun loadFileIcon(file: File) {
        if(file.isFile) {
            // Branches are tried top to bottom and the extension string is compared exactly as it
            // appears, so "Report.PDF" yields "PDF" and misses the "pdf" branch. If an extension
            // is also in one of the FileTypes sets above, the set branch wins over any literal
            // branch below it.
            when (file.extension) {
                in FileTypes.audioExtensions -> loadAlbumArt(file.absolutePath, holder.itemView.findViewById(R.id.imageView1))
                in FileTypes.imageExtensions -> {
                    // Uses safe calls, so with no glideManager the image view keeps whatever the
                    // recycled row showed before.
                    requestManager?.load(file)
                        ?.apply(
                            RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                                DiskCacheStrategy.ALL).placeholder(R.drawable.image_icon).error(R.drawable.image_icon))
                                ?.into(holder.itemView.findViewById(R.id.imageView1))
                }
                in FileTypes.videoExtensions -> requestManager!!.asBitmap().load(file).apply(RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                    DiskCacheStrategy.ALL).placeholder(R.drawable.video_icon).error(R.drawable.video_icon)).into(holder.itemView.findViewById(R.id.imageView1))
                in FileTypes.archiveExtensions -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.archive_icon)
                )
                in FileTypes.excelExtensions -> requestManager?.asDrawable()?.load(R.drawable.exel_icon)?.apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.ALL))?.into(holder.itemView.findViewById(R.id.imageView1))
                "txt" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.txt_icon)
                )
                "java" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.java_icon)
                )
                "kt" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.kotlin_icon)
                )
                "cs" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.cs_icon)
                )
                "cpp" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.cpp_icon)
                )
                "swift" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.swift_icon)
                )
                "js" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.js_icon)
                )
                "json" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.json_icon)
                )
                "ini" -> requestManager!!.asDrawable().load(R.drawable.ini_icon).apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "gif" -> requestManager!!.asGif().load(file).apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.ALL).placeholder(R.drawable.image_icon).error(R.drawable.image_icon)).into(holder.itemView.findViewById(R.id.imageView1))
                "iso", "img" -> requestManager!!.asDrawable().apply(RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                    DiskCacheStrategy.DATA)).load(R.drawable.iso_icon).into(holder.itemView.findViewById(R.id.imageView1))
                "doc", "docx" -> requestManager!!.asDrawable().load(R.drawable.word_icon).apply(RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                    DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "pptx" -> requestManager!!.asDrawable().load(R.drawable.ppt_icon).apply(RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                    DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "pdf" -> requestManager!!.asDrawable().load(R.drawable.pdf_icon).apply(RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                    DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "apk" ->
                {
                    // Parses the APK itself to read its icon; if the archive cannot be parsed,
                    // packageInfo is null and the row keeps its previous image.
                    val pm = holder.itemView.context.packageManager
                    val packageInfo = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_ACTIVITIES)
                    if(packageInfo != null){
                        val appInfo = packageInfo.applicationInfo
                        // Pointing both source paths at the archive lets loadIcon resolve the icon
                        // from that file's resources instead of an installed package.
                        appInfo.sourceDir = file.absolutePath
                        appInfo.publicSourceDir = file.absolutePath
                        val drawable = appInfo.loadIcon(holder.itemView.context.packageManager)
                        // Glide receives an already loaded Drawable here, so caching and decoding
                        // apply only to that object, not to the APK file.
                        requestManager!!.asDrawable().load(drawable).apply(RequestOptions().priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(holder.itemView.findViewById(R.id.imageView1))
                    }
                }
                "xml" -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.xml_icon)
                )
                "torrent" -> requestManager!!.asDrawable().load(R.drawable.torrent_icon).apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "html", "htm" -> requestManager!!.asDrawable().load(R.drawable.html_icon).apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                "db", "db-shm", "db-wal" -> requestManager!!.asDrawable().load(R.drawable.db_icon).apply(
                    RequestOptions().priority(Priority.HIGH).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.DATA)).into(holder.itemView.findViewById(R.id.imageView1))
                else -> holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    MainActivity.instance?.getDrawable(R.drawable.unknown_icon)
                )
            }
        }
        else holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
            MainActivity.instance?.getDrawable(R.drawable.folder_icon)
        )
    }
}
