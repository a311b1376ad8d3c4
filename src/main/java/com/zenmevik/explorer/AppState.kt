/*
 * Holds process-wide mutable state (indexes, paths, sizes and boolean modes) in one singleton that
 * any class can read or change; ShareHelper.shareImage reads sharedImagePath from here.
 */
package com.zenmevik.explorer

object AppState {
var sortType = 0
var imageIndex = 0
var position = 0
var currentPath = ""
var sharedImagePath = ""
var homePath = "/home"
var isCameraImages = false
var isAllImages = false
var isScreenshots = false
var multiSelect = false
var selectMode = false
var selectAll = false
var isSearching = false
var isMemoryCard = false
var isFavoritesView = false
var isDualPane = false
var scrollPosition = 0
var isScrollPending = false
var isClipboard = false
var isConfirmDelete = false
var selectedSize = 0f
var filesSize = 0f
var videoIndex = 0
var audioIndex = 0
}
