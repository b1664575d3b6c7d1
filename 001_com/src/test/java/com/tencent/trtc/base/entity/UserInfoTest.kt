/*
 * Checks that a UserInfo put in Intent extras comes back equal after the intent is written to a
 * Parcel, rewound and read back.
 */
package com.tencent.trtc.base.entity

import android.content.Intent
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserInfoTest {
    @Test
    fun userInfoSurvivesIntentExtras() {
        val user = UserInfo("42", "Ann", "http://avatar", isVideoAvailable = true, isMuteAudio = true, isSelf = true)
        val intent = Intent().putExtra("user", user)
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = Intent.CREATOR.createFromParcel(parcel)
        // UserInfo's class loader is set before the extra is read so the Bundle can recreate the
        // class.
        back.setExtrasClassLoader(UserInfo::class.java.classLoader)
        assertEquals(user, back.getParcelableExtra<UserInfo>("user"))
    }
}
