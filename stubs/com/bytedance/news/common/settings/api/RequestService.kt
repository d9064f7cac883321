// Stand-in for the settings library's request API.
package com.bytedance.news.common.settings.api

import org.json.JSONObject

interface RequestService {
    fun request(): Response
}

class Response {
    var success = false
    var settingsData: SettingsData? = null
    var vidInfo: JSONObject? = null
}

class SettingsData(val appSettings: JSONObject, val userSettings: JSONObject?)
