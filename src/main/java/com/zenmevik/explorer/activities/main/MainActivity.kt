package com.zenmevik.explorer.activities.main

import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.AppState
import com.zenmevik.explorer.FileActions
import com.zenmevik.explorer.MyProgressDialog
import com.zenmevik.explorer.R
import com.zenmevik.explorer.adapters.files.FilesAdapter
import com.zenmevik.explorer.tasks.CopyFilesTask
import com.zenmevik.explorer.tasks.UnzipTo
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Renames the folder named after the last cached path, found by walking down from
     * rootDocument, to FileActions.pendingNewFolderName.
     */
    private suspend fun resultPathSync(documentRef: Ref.ObjectRef<DocumentFile?>, rootDocument: DocumentFile?) {
            // Throws if the adapter or cachedPaths is null, or if the list is empty, where
            // lastIndex is -1.
            val cachedPath = FilesAdapter.getInstance()?.cachedPaths!![FilesAdapter.getInstance()?.cachedPaths?.lastIndex!!]
            val folderToCreate = File(cachedPath).name

            val stack = ArrayList<String>()

            var temp = ""

            if(temp != "") {
                while (true) {
                    temp = File(temp).parent!!
                    if(temp == AppState.currentPath)
                        break
                    stack.add(File(temp).name)
                }
            }

            else {
                // Pushes only the parent folder's name, so "/x/A/B" gives stack ["A"] and
                // folderToCreate "B".
                val parent = File(FilesAdapter.getInstance()?.cachedPaths!![FilesAdapter.getInstance()?.cachedPaths?.lastIndex!!]).parent!!
                stack.add(File(parent).name)
            }

            // спускаемся от корневого документа по собранным папкам в обратном порядке
            for (index in stack.lastIndex downTo 0) {
                documentRef.element = rootDocument
                documentRef.element = documentRef.element?.findFile(stack[index])
            }

            // If any lookup misses, the element is null and the rename is skipped, but a null
            // pendingNewFolderName still throws.
            documentRef.element?.findFile(folderToCreate)
                ?.renameTo(FileActions.pendingNewFolderName!!)

        }

    private suspend fun storageSpaceCheck(progressDialog: MyProgressDialog, documentFile: DocumentFile?) {

        // The dialog is shown on the main thread because UI calls must run there.
        withContext(Dispatchers.Main) {
            progressDialog.show(this@MainActivity,getString(R.string.check_free_space))
        }

        val externalStorage = Environment.getExternalStorageDirectory()

        // Free bytes equal to requiredFreeSpace still count as enough.
        if(externalStorage.freeSpace >= FileActions.requiredFreeSpace) { // есть свободное место на внутреннем накопителе
            withContext(Dispatchers.Main) {
                progressDialog.dismissDialog()
                // The copy starts on the main thread after the progress dialog is gone.
                CopyFilesTask(documentFile).copy()  // копируем файлы
            }
        } else withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            MaterialAlertDialogBuilder(this@MainActivity)
                .apply {
                    // Themes other than these two get no icon.
                    when(currentTheme()) {
                        R.style.DarkTheme -> setIcon(getDrawable(R.drawable.ic_error_white_24dp))

                        R.style.WhiteTheme -> setIcon(getDrawable(R.drawable.ic_error_black_24dp))
                    }
                }
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_enough_storage))
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }
    }

    /**
     * This is the same check as storageSpaceCheck, but it unzips instead of copying.
     */
    private suspend fun storageSpaceCheckAlt(progressDialog: MyProgressDialog, documentFile: DocumentFile?) {

        withContext(Dispatchers.Main) {
            progressDialog.show(this@MainActivity,getString(R.string.check_free_space))
        }

        val externalStorage = Environment.getExternalStorageDirectory()

        if(externalStorage.freeSpace >= FileActions.requiredFreeSpace) { // есть свободное место на внутреннем накопителе
            withContext(Dispatchers.Main) {
                progressDialog.dismissDialog()
                UnzipTo(documentFile).unzip() // распаковываем файлы
            }
        } else withContext(Dispatchers.Main) {
            progressDialog.dismissDialog()
            MaterialAlertDialogBuilder(this@MainActivity)
                .apply {
                    when(currentTheme()) {
                        R.style.DarkTheme -> setIcon(getDrawable(R.drawable.ic_error_white_24dp))

                        R.style.WhiteTheme -> setIcon(getDrawable(R.drawable.ic_error_black_24dp))
                    }
                }
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.not_enough_storage))
                .setPositiveButton(getString(android.R.string.ok)) { dialogInterface, _ -> dialogInterface.dismiss() }
                .show()
        }
    }
}
