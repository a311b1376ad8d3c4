package com.zenmevik.explorer

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun browseInternalStorage() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "Docs/inner").mkdirs()
        File(root, "Docs/note.txt").writeText("hi")
        val main = AppDriver.start()
        AppDriver.tap(main, main.getString(R.string.sdcard))
        assertTrue(AppDriver.rows(main).toString(), "Docs" in AppDriver.rows(main))
        AppDriver.tap(main, "Docs")
        assertEquals(listOf("inner", "note.txt"), AppDriver.rows(main))
        assertEquals("Docs", main.toolbar.title.toString())
    }
}
