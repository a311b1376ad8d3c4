/*
 * Attaches a pull-to-refresh listener that rebuilds whatever the main screen is showing, choosing
 * what to reload from the sentinel string in AppState.homePath. The home screen and favorites
 * build a new FilesAdapter and attach it directly. The media, document, archive, APK and
 * recent-file categories clear their shared FileTypes list and construct a scan task, picked
 * either from AppState flags or from checked menu items. Any other path either re-reads the last
 * folder in fileAdapter.pathList or reloads a root location chosen by matching the toolbar title.
 * After the favorites or root reload, menu item visibility is recalculated from the size of the
 * new list.
 */
package com.zenmevik.explorer.activities.main

import android.os.Environment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileTypes
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.tasks.GetAPKTask
import com.zenmevik.explorer.tasks.GetArchiveTask
import com.zenmevik.explorer.tasks.GetAudioTask
import com.zenmevik.explorer.tasks.GetDocumentsTask
import com.zenmevik.explorer.tasks.GetImagesTask
import com.zenmevik.explorer.tasks.GetRecentFilesTask
import com.zenmevik.explorer.tasks.GetVideosTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because refresh has a body, an implementing class gets this listener wiring without overriding
 * anything.
 */
interface RefreshInterface {
    /**
     * Only registers the listener, so nothing is reloaded until the user pulls; calling it again
     * replaces the earlier listener, since SwipeRefreshLayout keeps a single one.
     */
    fun refresh(refresh: SwipeRefreshLayout) {
        refresh.setOnRefreshListener {
            // The activity is looked up each time the gesture fires rather than captured when
            // refresh is called, and it must exist at that moment or the !! throws.
            val activity = MainActivity.getInstance()!!
            // with(activity) lets the code below read recAdapter, recView, toolbar, settings and
            // fileAdapter as members of the activity.
            with(activity) {
                val menu = activity.menu
                // "/home" and the other category strings below are sentinels, not filesystem
                // paths; a value that matches none of them reaches the else branch and is treated
                // as a real location.
                if (AppState.homePath == "/home") {
                    // The home rebuild runs synchronously inside the callback, so the spinner is
                    // set and cleared within the same call.
                    refresh.isRefreshing = true
                    prepareHome()
                    recAdapter = FilesAdapter(getHomeList())
                    // Stable ids are set before the adapter is attached, because
                    // RecyclerView.Adapter rejects setHasStableIds once observers are registered.
                    recAdapter.setHasStableIds(true)
                    recView.adapter = recAdapter
                    refresh.isRefreshing = false
                } else {
                    when {
                        AppState.homePath == "/images" -> {
                            // The list is emptied before the flag check, so it ends up empty even
                            // when no flag below is set.
                            FileTypes.imagesPath.clear()

                            // Only the first true flag is used: all images beats photos, and
                            // photos beat screenshots. If none is set, no task is created, but the
                            // spinner is still cleared.
                            when {
                                AppState.isAllImages -> {
                                    GetImagesTask()
                                }
                                AppState.isCameraImages -> {
                                    GetImagesTask(
                                        false,
                                        camera = true
                                    )
                                }
                                AppState.isScreenshots -> {
                                    GetImagesTask(
                                        false,
                                        screenshots = true
                                    )
                                }
                            }

                            // Cleared as soon as the task object is constructed; nothing here
                            // waits for the task to report back.
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/videos" -> {
                            FileTypes.videosPath.clear()
                            // Unlike images, the video filter is read from the checked state of
                            // menu items, and all_videos wins over camera_videos; if neither is
                            // checked, no task is created.
                            val allVideos = menu.findItem(R.id.all_videos)
                            val cameraVideos = menu.findItem(R.id.camera_videos)
                            when {
                                allVideos.isChecked -> {
                                    GetVideosTask()
                                }
                                cameraVideos.isChecked -> {
                                    GetVideosTask(
                                        false,
                                        scanCamera = true
                                    )
                                }
                            }
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/audio" -> {
                            FileTypes.audioPath.clear()
                            // Audio, archives, APK and recent files take no filter, so each
                            // refresh clears the list and constructs one default task.
                            GetAudioTask()
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/documents" -> {
                            FileTypes.docPath.clear()
                            // The documents filter group is shown before the checks are read. The
                            // first checked item wins in the order all, text, html, xml, word,
                            // excel, pdf, powerpoint; for example, with both word_files and
                            // pdf_files checked, only the includeWord task is created.
                            menu.setGroupVisible(R.id.group_documents, true)
                            val allDoc = menu.findItem(R.id.all_doc)
                            val textFiles = menu.findItem(R.id.text_files)
                            val htmlFiles = menu.findItem(R.id.html_files)
                            val xmlFiles = menu.findItem(R.id.xml_files)
                            val wordFiles = menu.findItem(R.id.word_files)
                            val excelFiles = menu.findItem(R.id.excel_files)
                            val pdfFiles = menu.findItem(R.id.pdf_files)
                            val powerpointFiles =
                                menu.findItem(R.id.powerpoint_files)
                            when {
                                allDoc.isChecked -> {
                                    GetDocumentsTask()
                                }
                                textFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includeText = true
                                    )
                                }
                                htmlFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includeWeb = true
                                    )
                                }
                                xmlFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includeXml = true
                                    )
                                }
                                wordFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includeWord = true
                                    )
                                }
                                excelFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includeSpreadsheets = true
                                    )
                                }
                                pdfFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includePdf = true
                                    )
                                }
                                powerpointFiles.isChecked -> {
                                    GetDocumentsTask(
                                        false,
                                        includePresentations = true
                                    )
                                }
                            }

                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/archives" -> {
                            FileTypes.archivePath.clear()
                            GetArchiveTask()
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/apk" -> {
                            FileTypes.apkPathList.clear()
                            GetAPKTask()
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/recent_files" -> {
                            FileTypes.recentFilesPath.clear()
                            GetRecentFilesTask()
                            refresh.isRefreshing = false
                        }

                        AppState.homePath == "/fav" -> {
                            // The ?. chain means nothing is cleared when there is no FilesAdapter
                            // instance.
                            FilesAdapter.getInstance()?.favList?.clear()
                            AppState.homePath = "/fav"
                            AppState.isFavoritesView = true
                            // loadFavorites runs on the thread that delivered the refresh
                            // callback, before the coroutine below starts.
                            recAdapter = FilesAdapter(loadFavorites())
                            // The coroutine starts on Default but at once switches to Main, so
                            // every step inside it, including attaching the adapter, runs on the
                            // main thread.
                            CoroutineScope(Dispatchers.Default).launch {
                                withContext(Dispatchers.Main) {
                                    toolbar.title = getString(R.string.favorites)
                                    recAdapter.setHasStableIds(true)
                                    recView.adapter = recAdapter
                                    // delay suspends for 50 ms on Main without blocking the
                                    // thread, before the menu is adjusted.
                                    delay(50L)
                                    // Only the toggle for the other layout is offered: grid_view
                                    // in list mode, list_view otherwise. With zero favorites, that
                                    // toggle and search, clear_fav, selection, selectAll and
                                    // show_extension are all hidden, while home is always shown.
                                    if (settings.getBoolean("is_list_view", false)) menu.findItem(R.id.grid_view).isVisible =
                                        recAdapter.filesList.size > 0
                                    else menu.findItem(R.id.list_view).isVisible =
                                        recAdapter.filesList.size > 0
                                    menu.findItem(R.id.search).isVisible =
                                        recAdapter.filesList.size > 0
                                    menu.findItem(R.id.home).isVisible = true
                                    menu.findItem(R.id.clear_fav).isVisible =
                                        recAdapter.filesList.size > 0
                                    menu.findItem(R.id.selection).isVisible =
                                        recAdapter.filesList.size > 0
                                    menu.findItem(R.id.selectAll).isVisible =
                                        recAdapter.filesList.size > 0
                                    menu.findItem(R.id.show_extension).isVisible =
                                        recAdapter.filesList.size > 0
                                    refresh.isRefreshing = false
                                }
                            }
                        }
                        else -> {
                            // The generic branch runs on Dispatchers.Default so folder reads and
                            // list loading stay off the main thread; each UI change is wrapped in
                            // withContext(Dispatchers.Main).
                            CoroutineScope(Dispatchers.Default).launch {
                                withContext(Dispatchers.Main) { refresh.isRefreshing = true }
                                // Reload the open folder if there is one, otherwise reload the location shown in the toolbar
                                if (!fileAdapter?.pathList?.isEmpty()!!) {
                                    try {
                                        // The deepest open folder is the last entry of pathList;
                                        // for example, with pathList [/storage/emulated/0,
                                        // /storage/emulated/0/DCIM], DCIM is passed to update.
                                        fileAdapter?.update(File(fileAdapter?.pathList!![fileAdapter?.pathList?.lastIndex!!]))
                                    } catch (e: RuntimeException) {
                                        withContext(Dispatchers.Main) {
                                            refresh.isRefreshing = false
                                            MessageToast(
                                                activity,
                                                getString(R.string.unknown_error)
                                            )
                                        }
                                    }
                                } else {
                                    fileAdapter?.pathList?.clear()
                                    when {
                                        // The root to reload is chosen by comparing the toolbar
                                        // title with four string resources; if none matches,
                                        // recAdapter is left unchanged, but the menu block below
                                        // still runs.
                                        toolbar.title == getString(R.string.bluetooth) -> {
                                            AppState.homePath =
                                                Environment.getExternalStorageDirectory().absolutePath +
                                                        "/Bluetooth"
                                            // The Bluetooth list is loaded and the adapter built
                                            // on the Default thread, and only the attach happens
                                            // on Main.
                                            recAdapter = FilesAdapter(loadBluetoothFiles())
                                            withContext(Dispatchers.Main) {
                                                toolbar.title =
                                                    getString(R.string.bluetooth)
                                                recAdapter.setHasStableIds(true)
                                                recView.adapter = recAdapter
                                            }
                                        }
                                        toolbar.title == getString(R.string.downloads) -> {
                                            // Downloads resolves through the public Downloads
                                            // directory rather than a fixed subfolder of external
                                            // storage.
                                            AppState.homePath =
                                                Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_DOWNLOADS
                                                ).absolutePath
                                            recAdapter = FilesAdapter(loadDownloadsFiles())
                                            withContext(Dispatchers.Main) {
                                                toolbar.title =
                                                    getString(R.string.downloads)
                                                recAdapter.setHasStableIds(true)
                                                recView.adapter = recAdapter
                                            }
                                        }
                                        toolbar.title == getString(R.string.sdcard) -> {
                                            AppState.homePath =
                                                Environment.getExternalStorageDirectory().absolutePath
                                            // The sdcard root is read from the primary external
                                            // storage directory, and homePath is set to the same
                                            // path.
                                            recAdapter =
                                                FilesAdapter(
                                                    loadSdCardFiles(
                                                        File(Environment.getExternalStorageDirectory().absolutePath)
                                                    )
                                                )
                                            withContext(Dispatchers.Main) {
                                                toolbar.title = getString(R.string.sdcard)
                                                recAdapter.setHasStableIds(true)
                                                recView.adapter = recAdapter
                                            }
                                        }
                                        toolbar.title == getString(R.string.memory_card) -> {
                                            // Unlike the other roots, the memory card reload uses
                                            // AppState.currentPath as its directory, and homePath
                                            // is copied from it.
                                            AppState.homePath = AppState.currentPath
                                            recAdapter = FilesAdapter(
                                                    loadMemoryCardFiles(
                                                        File(AppState.currentPath)
                                                    )
                                                )
                                            withContext(Dispatchers.Main) {
                                                toolbar.title =
                                                    getString(R.string.memory_card)
                                                recAdapter.setHasStableIds(true)
                                                recView.adapter = recAdapter
                                            }
                                        }
                                    }
                                    // Runs after whichever title branch matched, or none, so the
                                    // menu is always recalculated on this path.
                                    withContext(Dispatchers.Main) {
                                        // A 50 ms suspension on Main, as in the favorites branch,
                                        // before visibility is read from the lists.
                                        delay(50L)
                                        if (settings.getBoolean("is_list_view", false)) menu.findItem(R.id.grid_view).isVisible =
                                            recAdapter.filesList.size > 0
                                        else menu.findItem(R.id.list_view).isVisible =
                                            recAdapter.filesList.size > 0
                                        // Selection, search, sort and properties visibility follow
                                        // fileAdapter.pathList, while the view toggle follows
                                        // recAdapter.filesList.
                                        menu.findItem(R.id.selection).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        // Like selection, selectAll depends on
                                        // fileAdapter.pathList; the !! requires fileAdapter to be
                                        // non-null.
                                        menu.findItem(R.id.selectAll).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        // Rename, create_archive and cancel_select are hidden
                                        // regardless of how many entries were loaded.
                                        menu.findItem(R.id.rename).isVisible = false
                                        menu.findItem(R.id.create_archive).isVisible = false
                                        menu.findItem(R.id.cancel_select).isVisible = false
                                        menu.findItem(R.id.search).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        menu.findItem(R.id.hidden).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        menu.findItem(R.id.sort_mode).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        menu.findItem(R.id.folders_first).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        // home is the only item here reached through ?., so a
                                        // missing home item is skipped instead of throwing.
                                        menu.findItem(R.id.home)?.isVisible = true
                                        menu.findItem(R.id.properties_menu).isVisible =
                                            fileAdapter?.pathList?.size!! > 0
                                        // show_extension follows recAdapter.pathList, which must
                                        // be non-null at this point.
                                        menu.findItem(R.id.show_extension).isVisible =
                                            recAdapter.pathList!!.size > 0
                                    }
                                }
                                // Reached after either the folder reload, including its caught
                                // failure, or the root reload completes, so on both paths the
                                // spinner ends off.
                                withContext(Dispatchers.Main) {
                                    refresh.isRefreshing = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
