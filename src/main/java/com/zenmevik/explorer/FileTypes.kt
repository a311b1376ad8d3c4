/*
 * Holds lookup tables and shared lists in one singleton object, so every caller reads and writes
 * the same instances for the whole process. The fixed arrays list lowercase extensions with no
 * leading dot and MIME type strings by media kind. The mutable lists carry collected paths per
 * category plus selection, clipboard, cut and copy state.
 */
package com.zenmevik.explorer

import java.io.File

object FileTypes {
val videoExtensions =  arrayOf("mp4", "wmv", "avi", "mkv", "mov", "ts", "3gp", "3gpp",
    "3gp2", "3gpp2", "mov", "mpeg", "flv", "m4v", "mpg", "webm", "asf")

val audioExtensions = arrayOf("mp3", "wav", "ogg", "flac", "aac", "m4a")

val imageExtensions = arrayOf("jpg", "jpeg", "png", "webp", "ico", "bmp", "gif")
val imageMimeTypes = arrayOf("image/jpeg", "image/png", "image/webp", "image/ico",
    "image/x-ms-bmp", "image/gif")

val videoMimeTypes = arrayOf("video/mp4", "video/x-ms-wmv", "video/avi",
    "video/x-matroska", "video/mov", "video/mp2ts", "video/3gp", "video/3gpp",
    "video/3gpp2", "video/quicktime", "video/mpeg", "video/x-ms-asf", "video/webm")

val audioMimeTypes = arrayOf("audio/x-wav", "audio/ogg", "audio/flac", "audio/aac",
    "audio/mp4", "audio/mpeg")

val archiveExtensions = arrayOf("rar", "zip", "cab", "7z", "tar", "aab")

val excelExtensions = arrayOf("xlsx", "xlsm", "xlsb", "xltx","xltm", "xls", "xlt",
    "xlam", "xla", "xlw", "xlr")

/**
 * Starts with every entry of excelExtensions, so a name like "a.xlsx" matches both arrays; it also
 * covers text and source-code extensions.
 */
val officeExtensions = arrayOf("xlsx", "xlsm", "xlsb", "xltx", "xltm", "xls", "xlt",
    "xlam", "xla","xlw", "xlr", "doc", "docx", "pdf", "ppt", "pptx", "txt", "xml", "html",
    "htm", "ini", "kt", "js", "swift", "json", "cpp", "cs", "java")

/**
 * These val lists keep one fixed instance each and are filled or cleared in place, so a held
 * reference sees the current contents.
 */
val imagesPath = mutableListOf<String>()
val videosPath = mutableListOf<String>()
val audioPath = mutableListOf<String>()
val docPath = mutableListOf<String>()
val archivePath = mutableListOf<String>()
val apkPathList = mutableListOf<String>()
val searchList = mutableListOf<String>()
val recentFilesPath = mutableListOf<String>()

/**
 * These var lists can be replaced by whole new lists, so a reference saved before a reassignment
 * no longer sees later changes.
 */
var selectedPaths = mutableListOf<String>()
var clipboardPaths = mutableListOf<String>()
var cutPaths = mutableListOf<String>()
var renamedPaths = mutableListOf<String>()
var copiedPaths = mutableListOf<String>()
var pathsQueue = mutableListOf<String>()
var sizeList = mutableListOf<Int>()
var fileInfoList = mutableListOf<File>()
var copiedNames = mutableListOf<String>()
var selectedNames = mutableListOf<String>()
var selectedIndexes = mutableListOf<Int>()
}
