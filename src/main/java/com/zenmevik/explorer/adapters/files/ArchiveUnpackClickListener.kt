package com.zenmevik.explorer.adapters.files

import android.content.DialogInterface
import c.a.a.a.q.b_2
import com.zenmevik.explorer.ArchiveChecker
import com.zenmevik.explorer.MessageToast
import com.zenmevik.explorer.R
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.Unzipper
import e.a.a.a.c_2
import java.io.File

class ArchiveUnpackClickListener(
    private val builder: b_2,
    holder: ViewHolderClick,
    private val zipPath: String): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val checker = ArchiveChecker()

        // Space is checked first; if there is not enough, only an error dialog appears and nothing
        // is unpacked.
        if(checker.hasEnoughSpace(File(zipPath))) {
            try {
                // A true result leads to the password prompt; otherwise Unzipper starts with the
                // same path.
                if (c_2(
                        zipPath
                    ).i())
                    checker.showPasswordPromptDialog(zipPath)
                else Unzipper(zipPath)
            } catch (e: ArrayIndexOutOfBoundsException) {
                // Only ArrayIndexOutOfBoundsException becomes a toast; any other exception
                // propagates.
                MessageToast(
                    builder.b(),
                    builder.b().getString(R.string.error_unpacking_archive)
                )
            }
        } else {
            // This local builder shadows the constructor's builder and is tied to the current
            // activity.
            val builder = b_2(MainActivity.currentActivity()!!)

            // An icon is set only for WhiteTheme or DarkTheme; other themes get none.
            if (MainActivity.currentActivity()?.themeId == R.style.WhiteTheme)
                builder.g(
                    MainActivity.currentActivity()?.getDrawable(
                        R.drawable.ic_error_black_24dp))
            else if (MainActivity.currentActivity()?.themeId == R.style.DarkTheme)
                builder.g(
                    MainActivity.currentActivity()?.getDrawable(
                        R.drawable.ic_error_white_24dp))

            builder.u(
                MainActivity.currentActivity()!!.getString(R.string.error))
                .i(
                    MainActivity.currentActivity()!!.getString(R.string.not_enough_storage)
                )
                .q(
                    MainActivity.currentActivity()!!.getString(android.R.string.ok),
                    DismissDialogListener
                )
                .w()
        }
    }
}
