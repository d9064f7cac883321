/*
 * Fetches download settings for the "gsdk" scope from the GSDK server with a synchronous Retrofit
 * call and converts them into the settings library's Response. request() runs the call and
 * buildResponse copies the settings and vidInfo JSON out of the payload.
 */
package optional.download

import com.bytedance.news.common.settings.api.RequestService
import com.bytedance.news.common.settings.api.Response
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants

import org.json.JSONException
import org.json.JSONObject

class SettingsRequest : RequestService {

    override fun request(): Response {
        val service = ModuleManager.getService(IRetrofitService::class.java)
        val settingsApi = service!!.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
            .create(DownloadSettingsApi::class.java)
        val call = settingsApi.fetchSettings(true, settingsScope)

        var settingsResponse: SettingsResponse? = null
        try {
            // Runs on the calling thread. Any exception is printed and leaves the body null, which
            // produces a failure response.
            val response = call.execute()
            settingsResponse = response.body()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A response is built only when the body parsed, reports success and has a payload;
        // otherwise success is false with no settings data.
        return if (settingsResponse != null && settingsResponse.isSuccess) {
            buildResponse(settingsResponse) ?: Response().apply { success = false }
        } else {
            Response().apply { success = false }
        }
    }

    private fun buildResponse(result: SettingsResponse?): Response? {
        if (result?.payload != null) {
            val response = Response()
            try {
                // An empty JSONObject stands in when the payload has no settings. Otherwise the
                // settings are copied by reparsing their string form.
                var settings = JSONObject()
                if (result.payload!!.settings != null) {
                    settings = JSONObject(result.payload!!.settings.toString())
                }

                response.apply {
                    success = result.isSuccess
                    settingsData = SettingsData(settings, null)

                    // vidInfo follows the same rule: it is reparsed when present and an empty
                    // object otherwise.
                    vidInfo = JSONObject().let {
                        if (result.payload!!.vidInfo != null) {
                            JSONObject(result.payload!!.vidInfo.toString())
                        } else {
                            it
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return response
        }
        // A missing payload gives null, which request() turns into a failure response.
        return null
    }

    companion object {
        private const val settingsScope = "gsdk"
    }
}
