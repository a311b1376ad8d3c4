/*
 * Lets Glide's annotation processor generate the app-level API, with default settings.
 */
package com.zenmevik.explorer.adapters.files

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
