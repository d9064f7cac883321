// Stand-in for the settings library's change listener.
package g.main

import com.bytedance.news.common.settings.api.SettingsData

interface SettingsChangeListener {
    fun onSettingsUpdate(settingsData: SettingsData?)
}
