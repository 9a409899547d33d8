/*
 * Shows RawImageDic entries as image rows, drawn either from an in-memory bitmap or loaded from a
 * url. addDataAndSubmit replaces the list (null becomes empty) and redraws every row. Binding
 * picks the source for each entry and shows the remove button only when onRemove was given.
 */
package io.lorralor.sdk.forum.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.common.util.ImageLoader
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.model._AttachedMedia

/**
 * The images of a post or comment, one row each. With a remove callback each row has a remove
 * button that hands its entry to the callback.
 */
class ImagesAdapter(
    private val context: Context,
    private val onRemove: ((RawImageDic?) -> Unit)?
) : RecyclerView.Adapter<ImagesAdapter.ImageViewHolder>() {

    companion object {
        /** One image: its local or remote url, a decoded bitmap if any, and its stored media. */
        data class RawImageDic(
            val url: String?,
            val bitmap: Bitmap? = null,
            val remoteUrl: String? = null,
            val parseObjectId: String? = null,
            val media: _AttachedMedia? = null
        )
    }

    private var items: List<RawImageDic> = listOf()

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.forum_image)!!
        val remove: ImageView = view.findViewById<ImageView>(R.id.forum_image_remove)!!
    }

    fun addDataAndSubmit(list: List<RawImageDic>?) {
        // Null is treated as an empty list, which clears all rows.
        items = list ?: listOf()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder =
        ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_image_item, parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = items[position]
        // A decoded bitmap is used first. Otherwise ImageLoader fills the view from remoteUrl, or
        // from url when remoteUrl is null.
        if (item.bitmap != null) {
            holder.image.setImageBitmap(item.bitmap)
        } else {
            // The placeholder is set first, so a recycled row drops its previous image before the
            // load finishes.
            holder.image.setImageResource(R.drawable.img_placeholder)
            ImageLoader.get(context).load(item.remoteUrl ?: item.url, holder.image)
        }
        // Lists without an onRemove, such as a post's images in PostAdapter, get no remove button.
        holder.remove.visibility = if (onRemove != null) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden. It captures this row's entry, so the
        // callback receives the item bound here.
        holder.remove.setOnClickListener {
            Util.addHaptic(it)
            onRemove?.invoke(item)
        }
    }
}
