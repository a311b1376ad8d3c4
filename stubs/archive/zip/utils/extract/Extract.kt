// Stand-in for an archive library that is not served here (named in the README).
package archive.zip.utils.extract

import java.io.File
import java.io.IOException
import net.lingala.zip4j.ZipFile

/**
 * A stand-in for an archive library that is not served here, doing the work on zip4j: extracts
 * every entry of zipFile into destDir, creating destDir. An empty password is for an unencrypted
 * archive. Returns false, and removes a destDir it created, when the archive can't be read or the
 * password is wrong.
 */
fun extractArchive(zipFile: String, destDir: String, password: String): Boolean
{
    val created = !File(destDir).exists()
    return try
    {
        File(destDir).mkdirs()
        val zip = if(password.isEmpty()) ZipFile(zipFile) else ZipFile(zipFile, password.toCharArray())
        zip.use { it.extractAll(destDir) }
        true
    }
    catch(e: IOException)
    {
        if(created) File(destDir).deleteRecursively()
        false
    }
}
