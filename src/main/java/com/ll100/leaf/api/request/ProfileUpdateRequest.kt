/*
 * Updates the account profile with a PATCH on /v3/account/profile and returns the updated
 * UserProfile. Each setter adds one form field or, for the avatar, one multipart file part.
 * prepare sets the path, and buildRequest sends whatever was added.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class ProfileUpdateRequest : ResponseRequest<UserProfile>(), RequestTarget {
    fun setAvatar(avatar: File) {
        // The file is sent under the fixed name avatar.png with no media type given, whatever its
        // real name or format.
        addMultipartPart("avatar", Pair("avatar.png", RequestBody.create(null, avatar)))
    }

    fun setGender(gender: String) {
        addFormField("gender", gender)
    }

    fun prepare() {
        endpoint = "/v3/account/profile"
    }

    fun setGradeCode(gradeCode: String) {
        addFormField("primary_grade_code", gradeCode)
    }

    fun setPrimaryCityId(primaryCityId: Long) {
        addFormField("primary_city_id", primaryCityId)
    }

    fun setNickname(nickname: String) {
        addFormField("nickname", nickname)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
