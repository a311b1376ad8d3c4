package com.zenmevik.explorer

/**
 * Package-wide mutable state held in plain vars with no synchronization.
 */
var sortType = 0
var viewType = 0
var position = 0
var currentPath = ""
/**
 * ShareHelper.shareImage() shares the file at this path.
 */
var storagePath = ""
var homePath = "/home"
var thumbnails = false
var isRootMode = false
var gridLayout = false
var multiSelect = false
var isSelectMode = false
var isSelectAll = false
var isSearching = false
var showHidden = false
var mediaScan = false
var dualPane = false
var columnCount = 0
var favoritesOnly = false
var clipboard = false
var confirmDelete = false
