package optional.download

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The body of the download settings request.
 */
class SettingsResponse(
        @SerializedName("success") val isSuccess: Boolean = false,
        val payload: Payload? = null
) {
    /**
     * A body with success but no payload, as one test serves, leaves both null.
     */
    class Payload(val settings: JsonObject? = null, val vidInfo: JsonObject? = null)
}
