package com.zenmevik.explorer.favorites

/**
 * The no-arg constructor lets getFavorites fill a row field by field. Both fields start as empty
 * strings.
 */
class Favorite {
    var path: String = ""
    var name: String = ""
    constructor() {
    }
    constructor(fileName: String, path: String)  {
        this.name = fileName
        this.path = path
    }
    // The id is not kept on the model.
    fun setId(id: Int) {

    }
}
