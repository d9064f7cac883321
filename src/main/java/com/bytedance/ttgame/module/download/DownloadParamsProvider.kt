/*
 * Supplies the download monitor with app, device and region values. Each getter reads the injected
 * context or SdkConfig, or a global AppLog or flavor helper, when it is called, so nothing is
 * cached. A missing SdkConfig yields empty strings.
 */
package com.bytedance.ttgame.module.download

import android.content.Context

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.framework.module.util.AppInfoUtils
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.sdk.module.utils.I18nUtils

import optional.download.DownloadEnvironment

internal class DownloadParamsProvider(private val context: Context?, private val sdkConfig: SdkConfig?) : DownloadEnvironment {

    override fun getAppVersionCode(): Long {
        return AppInfoUtils.getAppVersionCode(context)
    }

    override fun getServerDeviceId(): String {
        return AppLogContext.getInstance().serverDeviceId
    }

    override fun getAppId(): String {
        // With no SdkConfig this returns an empty string instead of failing; getPackageName
        // follows the same rule.
        return if (sdkConfig != null) sdkConfig.appId else ""
    }

    override fun getSdkName(): String {
        return "GSDK"
    }

    override fun getContext(): Context? {
        return context
    }

    override fun getPackageName(): String {
       return if (sdkConfig != null) sdkConfig.packageName else ""
    }

    override fun isI18n(): Boolean {
        return isI18nFlavor()
    }

    /**
     * Only international flavors report a domain: America picks AMERICA_DOMAIN and every other
     * region picks SINGAPORE_DOMAIN. Other flavors return null.
     */
    override fun getMonitorDomains(): Array<out String>? {
        if (isI18nFlavor()) {
            return if (I18nUtils.isAmerica()) {
                arrayOf(DownloadService.AMERICA_DOMAIN)
            } else {
                arrayOf(DownloadService.SINGAPORE_DOMAIN)
            }
        }
        return null
    }

}
