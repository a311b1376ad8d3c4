/*
 * Builds the dialogs that lead from a chosen file to the archive tasks: opening or extracting a
 * zip, and creating one from a list of paths. The unzip dialog checks encryption and free space,
 * then passes the path to OpenArchive or Unzipper, either directly or through a password dialog
 * that adds the typed password. The zip dialog checks the name and password and looks for an
 * existing archive under the external storage root before passing the files to Zipping. The
 * dialogs are built on a MainActivity, taken from MainActivity.instance unless one is passed in.
 * When input is rejected, the code opens a new copy of the same dialog with the earlier input
 * rather than keeping the first one open.
 */
package com.zenmevik.explorer

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.text.Editable
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenmevik.explorer.activities.main.MainActivity
import com.zenmevik.explorer.tasks.OpenArchive
import com.zenmevik.explorer.tasks.Unzipper
import com.zenmevik.explorer.tasks.Zipping
import java.io.File
import net.lingala.zip4j.ZipFile

/**
 * Has no fields, so any instance behaves the same; all state lives in the dialogs and in
 * MainActivity.instance.
 */
internal class ArchiveChecker
{
    // Compares the archive's size in bytes with the free bytes on the external storage volume;
    // equal values count as enough, while a 50 MB zip with 40 MB free returns false.
    internal fun hasEnoughSpace(zip: File) : Boolean
    {
        val volumeFS = android.os.Environment.getExternalStorageDirectory()

        return volumeFS.freeSpace >= zip.length()
    }

    // An archive that can't be read counts as unencrypted, so it is handed on to other apps.
    private fun isEncrypted(zipPath: String) : Boolean =
        try { ZipFile(zipPath).isEncrypted } catch(e: Exception) { false }

    // A non-empty entry goes to OpenArchive with the password. Each retry builds a new dialog by
    // calling this method again. The default context reads MainActivity.instance!! at call time,
    // so calling this with no instance throws NullPointerException.
    internal fun showUnzipPasswordDialog(zipPath: String,
                                         context: MainActivity = MainActivity.instance!!)
    {
        val alertUnzip = MaterialAlertDialogBuilder(context)

        // Inflating with a null parent ignores the root layout params; the dialog supplies its own
        // layout.
        val view = LayoutInflater.from(context).inflate(R.layout.unzip_password_dialog, null)

        alertUnzip.setView(view)

        val pass = view.findViewById<EditText>(R.id.unzip_pass)

        alertUnzip.setPositiveButton(context.getString(R.string.open),
            DialogInterface.OnClickListener { _, _ ->

                if (pass.text.toString().isNotEmpty()) OpenArchive(zipPath, pass.text.toString())
                else
                {
                    MessageToast(context, context.getString(R.string.enter_password))
                    // An empty password reopens the prompt so the user can retry.
                    showUnzipPasswordDialog(zipPath, context)
                }
            }).setNegativeButton(
            context.getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        // The password is read from the field inside the click listener, so it is whatever the
        // field holds when the button is pressed.
        val dialog = alertUnzip.create()
        dialog.show()
    }

    // Open is the positive button, extraction is the negative one (labelled with the unzipping
    // string) and Cancel is neutral. MainActivity.instance is dereferenced with !! throughout, so
    // a live instance is required.
    internal fun showUnzipDialog(zipPath: String)
    {
        val alertUnzip = MaterialAlertDialogBuilder(MainActivity.instance!!)

        // Open hands an unencrypted file to another app through ACTION_VIEW; an encrypted one is
        // opened here after its password. The FileProvider authority is the package name, so a
        // provider with that authority must be declared for getUriForFile to succeed.
        alertUnzip.setMessage(MainActivity.instance!!.
        getString(R.string.unzip_dialog, File(zipPath).name))

            .setPositiveButton(MainActivity.instance!!.getString(R.string.open),
                DialogInterface.OnClickListener { _, _ ->

                    if(isEncrypted(zipPath)) showUnzipPasswordDialog(zipPath)
                    else MainActivity.instance?.startActivity(
                        Intent(Intent(Intent.ACTION_VIEW))
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.instance!!,
                                MainActivity.instance?.packageName!!, File(zipPath)),
                                "application/zip")
                            .putExtra("zip", zipPath)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                })

            .setNegativeButton(MainActivity.instance!!.getString(R.string.unzipping_),
                DialogInterface.OnClickListener { _, _ ->

                    if(hasEnoughSpace(File(zipPath)))
                    {
                        // Unlike isEncrypted, which treats a read failure as unencrypted, this
                        // branch routes any exception into the error toast below. That includes
                        // exceptions from reading the archive and from constructing Unzipper.
                        try
                        {
                            // Encrypted archives ask for a password first
                            if(!ZipFile(zipPath).isEncrypted) Unzipper(zipPath)
                            else showPasswordPromptDialog(zipPath)
                        }
                        catch (e:Exception)
                        {
                            // This toast is the only trace of the failure; the exception is
                            // neither logged nor rethrown.
                            MessageToast(MainActivity.instance!!,
                                MainActivity.instance!!.getString(R.string.error_unpacking_archive))
                        }
                    }
                    else
                    {
                        // Reached when hasEnoughSpace returns false. An error dialog with a single
                        // OK button is shown instead of any extraction.
                        val alertError = MaterialAlertDialogBuilder(MainActivity.instance!!)

                        val theme = MainActivity.instance?.themeId

                        // Only WhiteTheme and DarkTheme set an icon; any other themeId, or a null
                        // instance, leaves the error dialog without one.
                        when(theme)
                        {
                            R.style.WhiteTheme -> alertError
                                .setIcon(MainActivity.instance?.getDrawable(R.drawable.ic_error_black_24dp))
                            R.style.DarkTheme -> alertError
                                .setIcon(MainActivity.instance?.getDrawable(R.drawable.ic_error_white_24dp))
                        }

                        // Calling show() on the builder creates and shows the dialog in one step.
                        alertError
                            .setTitle(MainActivity.instance!!.getString(R.string.error))
                            .setMessage(MainActivity.instance!!.getString(R.string.not_enough_storage))
                            .setPositiveButton(MainActivity.instance!!.getString(android.R.string.ok),
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
                    }
                })

            .setNeutralButton(MainActivity.instance!!.getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        (alertUnzip.create()).show()
    }

    // Works like showUnzipPasswordDialog but passes the password to Unzipper. An empty password
    // only shows a toast and does not reopen the prompt, so the user starts again from the unzip
    // dialog.
    internal fun showPasswordPromptDialog(zipPath: String,
                                         context: MainActivity = MainActivity.instance!!)
    {
        val alertPasswordPrompt = MaterialAlertDialogBuilder(context)

        val view = LayoutInflater.from(context).inflate(R.layout.unzip_password_dialog, null)

        alertPasswordPrompt.setView(view)

        val pass = view.findViewById<EditText>(R.id.unzip_pass)

        alertPasswordPrompt.setPositiveButton(context.getString(R.string.unzipping_),
            DialogInterface.OnClickListener { _, _ ->

                if(pass.text.toString().isNotEmpty())
                    // The password is not checked against the archive here; it is passed to
                    // Unzipper as typed.
                    Unzipper(zipPath, pass.text.toString())
                else MessageToast(context, context.getString(R.string.enter_password))
            })

            .setNegativeButton(context.getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        val dialog = alertPasswordPrompt.create()
        dialog.show()
    }

    // name, password and noPassword only prefill the form, so the dialog can be reopened with earlier
    // input after a validation failure or a cancelled overwrite prompt.
    internal fun showZipDialog(files: List<String>, name: Editable? = null,
                       password: Editable? = null, noPassword: Boolean = false,
                       context: MainActivity = MainActivity.instance!!)
    {
        val alertZip = MaterialAlertDialogBuilder(context)

        val view = LayoutInflater.from(context).inflate(R.layout.zipping_dialog, null)

        alertZip.setView(view)

        val zipName = view.findViewById<EditText>(R.id.zip_name)
        val zipPass = view.findViewById<EditText>(R.id.zip_password)
        val zipNoPassword = view.findViewById<AppCompatCheckBox>(R.id.zip_password_check)

        // Restores a name carried over from an earlier attempt; for example, "docs" typed before
        // an empty-password error appears again in the new dialog.
        if(name != null) zipName.text = name

        // The checkbox is set before the change listener is attached further down, so this
        // assignment does not fire it. That is why the enabled state is also set by hand.
        zipNoPassword.isChecked = noPassword
        // A checked box disables the password field and the archive is created without a password;
        // `noPassword` = true therefore opens the dialog in that no-password state.
        zipPass.isEnabled = !noPassword

        if(password != null) zipPass.text = password

        // Checks the checkbox first. When it is checked only a name is required; otherwise both a
        // name and a password are. Each failure shows a toast and reopens the form with whatever
        // input can be kept.
        alertZip.setPositiveButton(context.getString(R.string.create_archive),
            DialogInterface.OnClickListener { _, _ ->

                if(zipNoPassword.isChecked)
                {
                    if(zipName.text.toString().isNotEmpty())
                    {
                        // The target path is the external storage root plus "/Files X/Archives/"
                        // plus the name and ".zip". For example, the name "docs" checks ".../Files
                        // X/Archives/docs.zip", and an existing file leads to a confirmation
                        // instead.
                        if(!File(Environment.getExternalStorageDirectory().absolutePath +
                                    "/Files X/Archives/${zipName.text}.zip").exists())
                        {
                            // The named argument skips the password parameter, so Zipping gets
                            // only the files and the name.
                            Zipping(files, nameArchive = zipName.text.toString())
                        }
                        else
                        {
                            // The input is captured before the confirmation opens, so Cancel or
                            // dismissal can rebuild the form with it.
                            val enteredName = zipName.text
                            val enteredNoPassword = zipNoPassword.isChecked
                            val enteredPassword = zipPass.text

                            val alertArchiveExists = MaterialAlertDialogBuilder(context)

                            // The info icon is chosen by theme; any other theme leaves the
                            // confirmation without an icon.
                            when(context.themeId)
                            {
                                R.style.DarkTheme -> alertArchiveExists
                                    .setIcon(R.drawable.ic_info_white_24dp)

                                R.style.WhiteTheme -> alertArchiveExists
                                    .setIcon(R.drawable.ic_info_black_24dp)
                            }

                            // Cancelling reopens the dialog with the entered values
                            alertArchiveExists
                                .setTitle(context.getString(R.string.archive_exists,
                                    "${zipName.text}.zip"))

                                .setMessage(context.getString(R.string.add_to_archive_exists))
                                .setPositiveButton(context.getString(R.string.add),
                                    DialogInterface.OnClickListener { _, _ ->

                                    Zipping(files, nameArchive = zipName.text.toString())
                                })

                                .setNegativeButton(context.getString(R.string.cancel),
                                    DialogInterface.OnClickListener { _, _ ->
                                        showZipDialog(files, enteredName, enteredPassword, enteredNoPassword)
                                    })

                                .setOnCancelListener(DialogInterface.OnCancelListener {

                                    // Pressing back or tapping outside cancels the confirmation
                                    // and also reopens the form, so leaving without a choice keeps
                                    // the entered values.
                                    showZipDialog(files, enteredName, enteredPassword, enteredNoPassword)

                                }).show()
                        }
                    }
                    else
                    {
                        val enteredNoPassword = zipNoPassword.isChecked

                        MessageToast(context, context.getString(R.string.enter_archive_name))
                        // The name was empty, so only the checkbox state is carried over; the new
                        // form opens checked, with the password field disabled.
                        showZipDialog(files, noPassword = enteredNoPassword)
                    }
                }
                else
                {
                    // Both fields filled leads to creation or to the overwrite confirmation. The
                    // three else-if branches cover the remaining combinations, so every
                    // combination of empty and filled fields reaches exactly one branch.
                    if (zipName.text.toString().isNotEmpty() &&
                        zipPass.text.toString().isNotEmpty())
                    {
                        if(!File(Environment.getExternalStorageDirectory().absolutePath +
                                    "/Files X/Archives/${zipName.text}.zip").exists())
                        {
                            // The arguments are positional: file list, then password, then archive
                            // name.
                            Zipping(files, zipPass.text.toString(), zipName.text.toString())
                        }
                        else
                        {
                            // This mirrors the checked branch, except that the Add button below
                            // also passes the password.
                            val enteredName = zipName.text
                            val enteredNoPassword = zipNoPassword.isChecked
                            val enteredPassword = zipPass.text

                            val alertArchiveExists = MaterialAlertDialogBuilder(context)

                            when(context.themeId)
                            {
                                R.style.DarkTheme -> alertArchiveExists
                                    .setIcon(R.drawable.ic_info_white_24dp)

                                R.style.WhiteTheme -> alertArchiveExists
                                    .setIcon(R.drawable.ic_info_black_24dp)
                            }

                            alertArchiveExists
                                .setTitle(context.getString(R.string.archive_exists,
                                    "${zipName.text}.zip"))

                                .setMessage(context.getString(R.string.add_to_archive_exists))
                                .setPositiveButton(context.getString(R.string.add),
                                    DialogInterface.OnClickListener { _, _ ->

                                        Zipping(files, zipPass.text.toString(),
                                            zipName.text.toString())
                                    })

                                .setNegativeButton(context.getString(R.string.cancel),
                                    DialogInterface.OnClickListener { _, _ ->
                                        showZipDialog(files, enteredName, enteredPassword, enteredNoPassword)
                                    })

                                .setOnCancelListener(DialogInterface.OnCancelListener {

                                    showZipDialog(files, enteredName, enteredPassword, enteredNoPassword)

                                }).show()
                        }
                    }
                    else if(zipName.text.toString().isNotEmpty() &&
                        zipPass.text.toString().isEmpty())
                    {
                        MessageToast(context, context.getString(R.string.enter_password))
                        // Keeps the name and drops the password. The flag is false here because
                        // this branch runs only when the box is unchecked, so the password field
                        // comes back enabled.
                        showZipDialog(files, zipName.text, null, zipNoPassword.isChecked)
                    }
                    else if(zipPass.text.toString().isNotEmpty() &&
                        zipName.text.toString().isEmpty())
                    {
                        MessageToast(context, context.getString(R.string.enter_archive_name))
                        // Keeps the password and drops the empty name, with the box left
                        // unchecked.
                        showZipDialog(files, null, zipPass.text, zipNoPassword.isChecked)
                    }
                    else if(zipPass.text.toString().isEmpty() &&
                        zipName.text.toString().isEmpty())
                    {
                        MessageToast(context,
                            context.getString(R.string.enter_archive_name_and_password))

                        // Both fields are empty, so only the unchecked box state is carried over.
                        showZipDialog(files, noPassword = zipNoPassword.isChecked)
                    }
                }

            })

            .setNegativeButton(context.getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        // The checkbox listener is attached after the dialog is created and before it is shown, so
        // only user toggles reach it.
        val dialog = alertZip.create()

        // Toggling the box only enables or disables the password field; any text in it stays, but
        // the checked branch never reads it.
        zipNoPassword.setOnCheckedChangeListener { _, isChecked ->

            zipPass.isEnabled = !isChecked
        }

        dialog.show()
    }
}
