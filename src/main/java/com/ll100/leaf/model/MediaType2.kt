/*
 * Defines the media types audio, video and none. deserialize maps only these exact lowercase names
 * and returns null for any other string.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumDeserializer

enum class MediaType2: EnumDeserializer<MediaType2> {
    audio, video, none;

    override fun deserialize(jsonEnum: String): MediaType2? {
      return when (jsonEnum) {
        "audio" -> valueOf(jsonEnum)
        "video" -> valueOf(jsonEnum)
        "none" -> valueOf(jsonEnum)
        else -> null
      }
    }
}
