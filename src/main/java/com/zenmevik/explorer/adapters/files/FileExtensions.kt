package com.zenmevik.explorer.adapters.files

import java.io.File

// Checks on a selected entry, used while ViewModeSetter sums up the selection
fun File.isFileFound(): Boolean = exists()

fun File.isFunctionAvailable(): Boolean = canRead()

fun File.isFolder(): Boolean = isDirectory
