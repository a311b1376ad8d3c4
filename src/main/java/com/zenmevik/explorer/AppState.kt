package com.zenmevik.explorer

/**
 * Package-wide mutable state held in plain vars with no synchronization.
 */
object AppState {
var sortType = 0
var viewType = 0
var position = 0
var currentPath = ""
/**
 * ShareHelper.shareImage() shares the file at this path.
 */
var storagePath = ""
var homePath = "/home"
var isThumbnails = false
var isRootMode = false
var isGridLayout = false
var multiSelect = false
var selectMode = false
var selectAll = false
var isSearching = false
var isShowHidden = false
var isMediaScan = false
var isDualPane = false
var columnCount = 0
var isFavoritesOnly = false
var isClipboard = false
var isConfirmDelete = false
var selectedSize = 0f
var filesSize = 0f
var videoIndex = 0
var audioIndex = 0
}
