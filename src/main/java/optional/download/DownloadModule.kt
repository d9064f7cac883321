/*
 * On module init, the registered IDownloadService is cast to DownloadService and its download
 * monitor started with the app context and SDK config. The cast throws if another implementation
 * is registered.
 */
package optional.download

import android.content.Context

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.IDownloadService

class DownloadModule : ModuleLifecycle {

    override fun onInit(app: Context, sdkConfig: SdkConfig) {
        val downloadService =
                ModuleManager.getService(IDownloadService::class.java) as DownloadService
        downloadService.initDownloadMonitor(app, sdkConfig)
    }
}
