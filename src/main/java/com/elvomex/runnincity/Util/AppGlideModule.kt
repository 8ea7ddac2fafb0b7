/*
 * Empty Glide module whose annotation makes Glide generate its app-level API.
 */
package com.elvomex.runnincity.Util

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
}
