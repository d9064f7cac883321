/*
 * Retrofit GET of gsdk/download/settings, relative to the base URL, that sends force and scope as
 * query parameters and reads the body as a SettingsResponse.
 */
package com.bytedance.ttgame.module.download.api

import optional.download.SettingsResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface DownloadSettingsApi {

    @GET("gsdk/download/settings")
    fun fetchSettings(@Query("force") force: Boolean, @Query("scope") scope: String): Call<SettingsResponse>

}
