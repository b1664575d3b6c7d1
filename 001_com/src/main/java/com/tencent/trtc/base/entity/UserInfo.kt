/*
 * Holds one participant's identity and media state as a mutable Parcelable value, so it can be
 * passed between Android components in an Intent or Bundle.
 */
package com.tencent.trtc.base.entity

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class UserInfo(
        var userId: String = "",
        var userName: String? = null,
        var userAvatar: String? = null,
        var isVideoAvailable: Boolean = false,
        var isAudioAvailable: Boolean = false,
        var isSpeakerAvailable: Boolean = false,
        var isShareScreen: Boolean = false,
        var isMuteVideo: Boolean = false,
        var isMuteAudio: Boolean = false,
        var isCenterShow: Boolean = false,
        var isNeedStopVideoView: Boolean = false,
        var isNeedStopVideoViewAndShare: Boolean = false,
        var isPlayVideo:  Boolean = false,
        var isSpeaking: Boolean = false,
        var isSelf: Boolean = false
) : Parcelable
