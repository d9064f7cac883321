// Stand-in for the settings library's change listener.
package com.bytedance.news.common.settings

import com.bytedance.news.common.settings.api.SettingsData

interface SettingsChangeListener {
    fun onSettingsUpdate(settingsData: SettingsData?)
}
