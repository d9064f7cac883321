package optional.download

import android.content.Context

/**
 * App identity and monitor endpoints that DownloadMonitor joins to each record.
 */
interface DownloadEnvironment {

    fun getAppVersionCode(): Long

    fun getServerDeviceId(): String

    fun getAppId(): String

    fun getSdkName(): String

    fun getContext(): Context?

    fun getPackageName(): String

    fun isI18n(): Boolean

    /**
     * Null leaves monitor_domains out of every record.
     */
    fun getMonitorDomains(): Array<out String>?

}
