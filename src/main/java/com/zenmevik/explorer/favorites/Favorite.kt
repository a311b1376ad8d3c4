package com.zenmevik.explorer.favorites

/**
 * The no-arg constructor lets getFavorites fill a row field by field. Both fields start as empty
 * strings.
 */
class Favorite {
    private var path: String = ""
    private var name: String = ""
    constructor() {
    }
    constructor(fileName: String, path: String)  {
        this.name = fileName
        this.path = path
    }
    fun getPath(): String {
        return path
    }

    fun getName(): String {
        return name
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun setName(name: String) {
        this.name = name
    }

    // The id is not kept on the model.
    fun setId(id: Int) {

    }
}
