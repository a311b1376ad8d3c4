/*
 * Subclasses FileProvider unchanged, giving the app its own provider class name.
 */
package com.zenmevik.explorer.activities.main

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() {
}
