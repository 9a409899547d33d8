package io.lorralor.sharedmodule.model

/**
 * A local file to attach to a forum post: its path and, for an image, its width and height.
 */
data class ForumAttachedFile(
    val path: String,
    val size: List<Int>?
)
