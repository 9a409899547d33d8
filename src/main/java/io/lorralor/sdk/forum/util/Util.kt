/*
 * Looks up forum avatar drawables from a list of emoji names, turns server timestamps into
 * relative time text, and converts dp to pixels. getForumImageId and profileIconResourceId call
 * each other. A null name goes through profileIconResourceId(null), which returns the logo
 * drawable. A participant resolves through getForumImageId using its own emoji or, failing that,
 * the first configured name.
 */
package io.lorralor.sdk.forum.util

import android.content.Context
import android.content.res.TypedArray
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.os.Build
import android.text.format.DateUtils
import android.util.DisplayMetrics
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import java.text.ParseException
import java.util.Date

object Util {

    // Maps an emoji image name to its drawable resource id, 0 when the name is unknown.
    @JvmStatic
    fun getForumImageId(context: Context, participantImageName: String?): Int {
        // A null name returns the logo drawable through the null-participant branch below, not 0.
        if(participantImageName == null)
            return profileIconResourceId(context, null)
        else {
            val imageNames = context.resources.getStringArray(io.lorralor.sharedmodule.R.array.forum_emoji_image_name)
            val imageIds: TypedArray = context.resources.obtainTypedArray(R.array.forum_emoji)
            // The position found in the name array is used as a position in the typed array, so
            // entry i of both arrays must describe the same emoji.
            val imageIndex: Int = imageNames.toList().indexOf(participantImageName)

            val finalId: Int = if(imageIndex != -1) {
                imageIds.getResourceId(imageIndex, 0x0000)
            } else {
                0x0000
            }
            // The id is read before recycle releases the TypedArray, so recycle runs once on both
            // branches.
            imageIds.recycle()
            return finalId
        }
    }

    @JvmStatic
    fun profileIconResourceId(context: Context, participant: KmmCampaignParticipant?): Int {
        if(participant != null) {
            val imageNames = context.resources.getStringArray(io.lorralor.sharedmodule.R.array.forum_emoji_image_name)
            // Participants without an emoji fall back to the first configured one.
            return if(participant.forumEmoji != null)
                getForumImageId(context, participant.forumEmoji)
            else
                getForumImageId(context, imageNames[0])
        } else {
            return io.lorralor.sharedmodule.R.drawable.img_logoprofile
        }
    }

    @JvmStatic
    fun relativeTimeString(date: String?): String? {
        // The android.icu classes need API 24, so older devices always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (date != null) {
                // The pattern has no zone field, so the text is read as UTC.
                // getRelativeTimeSpanString then compares it with now at minute resolution and
                // gives text such as "5 minutes ago".
                val formatter =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                var parsed: String? = null
                try {
                    parsed = DateUtils.getRelativeTimeSpanString(
                        formatter.parse(date).time,
                        Date().time,
                        DateUtils.MINUTE_IN_MILLIS
                    ).toString()
                } catch (e: ParseException) {
                    // Unparseable dates yield null.
                }
                return parsed
            }
        }
        return null
    }

    fun convertDpToPixel(context: Context, dp: Float): Float {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // The scale is densityDpi over 160. For example, at 480 dpi the factor is 3, so 16 dp
        // becomes 48 px.
        return dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
    }
}
