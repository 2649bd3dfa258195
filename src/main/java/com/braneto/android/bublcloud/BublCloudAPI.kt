package com.braneto.android.bublcloud

import android.content.Context
import bolts.Task
import com.braneto.android.bublcloud.model.BWSFirmware
import com.braneto.android.bublcloud.model.RegionsResponse
import com.braneto.android.util.onSuccess
import com.github.kevinsawicki.http.HttpRequest
import com.google.gson.Gson
import java.util.UUID

/*
 * The cloud server protocol, in one place. Every client call of the app is listed here; a server
 * (or stand-in) answers exactly this.
 *
 * <base> is RegionManager.getBublCloudUrl: scheme://host[:port], no path, no trailing slash. URLs
 * are built as "<base>/<endpoint>" or URL(<base>, "<endpoint>/<uuid>.json").
 * JSON bodies are sent with Content-Type application/json. "auth" means the request carries
 * "Authorization: JWT <token>" (the token from login). A status outside 2xx is a fault
 * (NetworkErrorException(message, code)), except where GET .json / paged lists say 200.
 * Paged lists: GET <url>?media_status=all|uploading|processing|ready[&media_type=photo|video] with
 * "Cache-Control: max-age=0"; 200 with a JSON body; the next page is the absolute URL in the first
 * "Link: <url>; rel=\"next\"" header, no Link header on the last page. The client follows that URL
 * as is (with the same Authorization).
 *
 * Regions and account
 *  GET  api/v1/regions                      -> 200 RegionsResponse {"regions":{"global":{"name":{"en","zh-Hans"},"api","webclient"},"china":{...}}}
 *  POST api/v1/users                        {"email","password","subscribe":bool,"language"} -> 201 LoginResponse
 *                                           {"uuid","type":"JWT","token"}: the new account is signed in, its email not
 *                                           confirmed yet (a confirmation email is sent); 409 when the email is taken
 *  POST api/v1/auth/login                   {"email","password"} -> 200 LoginResponse {"uuid","type":"JWT","token"};
 *                                           401 {"errors":[{"code":"invalid_credentials","detail"}]};
 *                                           403 {"errors":[{"code":"unconfirmed","detail"}]} for an account whose email is not
 *                                           confirmed yet: any error whose "code" is "unconfirmed" makes login fail with
 *                                           UnconfirmedException
 *  GET  api/v1/users/me              auth   -> 200 BWSUserProfile {"uuid","name","username","email"}
 *  POST api/v1/users/password/forgot        {"email"} -> 204; 404 for an unknown email
 *  POST api/v1/users/confirmation           {"email"} -> 204 (the confirmation email is sent again); 404 for an unknown email
 *
 * Public feed and albums (no auth)
 *  GET  api/v1/experiences (paged)          -> 200 [CloudMedia, ...] (a bare array)
 *  GET  api/v1/experiences/<uuid>.json      -> 200 CloudMedia; 404
 *  POST api/v1/experiences/<uuid>/report  auth -> 204 (reports it as inappropriate)
 *  GET  api/v1/albums/<uuid> (paged)        -> 200 Album {"id","share_url","url","owner":{...},"media_objects":[CloudMedia]}
 *  CloudMedia: {"uuid","created_at"(epoch s),"media_type":"photo"|"video","title","description",
 *               "status":"uploading"|"processing"|"ready"|"failed","media":{"equirect":[ObjectInfo, largest first],
 *               "multiplex":[ObjectInfo],"thumbnail":[ObjectInfo]},"previews":[ObjectInfo] (always present, may be empty),
 *               "author":{"uuid","name","image_url"} (always present),"url"(share url),"format","duration",
 *               "calibration":{"calibration":CameraCalibration},"settings":{"inversion":bool}}
 *               ObjectInfo: {"uuid","url"(absolute),"width","height"}
 *
 * The user's media library (all auth). <cloud uuid> is the server's uuid for a media.
 *  GET    api/v1/media (paged, 25 per page)     -> 200 [CloudMedia, ...] of the user's own media, newest first
 *  GET    api/v1/media/<cloud uuid>.json        -> 200 CloudMedia; 404
 *  POST   api/v1/media                          MediaRequest {"type":"PHOTO"|"VIDEO","format":"multiplex","title","description"}
 *                                               -> 201 MediaResponse {"uuid"(new cloud uuid),"share_url"}; status "uploading"
 *  PUT    api/v1/media/<cloud uuid>             MediaRequest -> 200 MediaResponse (title and description updated)
 *  GET    api/v1/media/<cloud uuid>/upload_form -> 200 UploadForm {"url","fields":{"key",...}}
 *  POST   <UploadForm.url>                      multipart/form-data: every field, then "file" -> 2xx (S3-style POST);
 *                                               the stored object's URL is "<UploadForm.url>/<fields.key>"
 *  POST   api/v1/media/<cloud uuid>/finalize    {"url":"<UploadForm.url>/<fields.key>"} -> 200; status becomes
 *                                               "processing", then "ready" (or "failed") once equirects and previews exist
 *  DELETE api/v1/media/<cloud uuid>             -> 204
 *  POST   api/v1/media/batch_delete             {"uuids":["<cloud uuid>",...]} -> 204
 *  GET    <ObjectInfo.url>                      -> 200 the file (previews and equirects are equirect JPEG/MP4)
 *
 * Calibration (all auth)
 *  GET  api/v1/calibrations/upload_form     -> 200 UploadForm (as above; the photo is then POSTed there)
 *  POST api/v1/calibrations                 Calibration.Request {"calibration":{"images":[{"url","mimeType":"image/jpeg"}]}}
 *                                           -> 201 Calibration.Response {"id","href"}
 *  GET  api/v1/calibrations/<id>            -> 202 {"id","href"} while it runs (polled every 3 s);
 *                                           200 {"id","href","uuid","mac_address","calibration":CameraCalibration} when done;
 *                                           200 {"id","href","errors":[{"code","title","detail"}]} when it failed
 *                                           (codes: 2,4-7 features, 3 lighting, others general)
 *  POST api/v1/stored_calibrations          BWSStoredCalibration {"mac_address","calibration":CameraCalibration} -> 201
 *                                           (keeps the camera's accepted calibration)
 *
 * Camera firmware (no auth)
 *  GET  api/v1/firmware/latest              -> 200 BWSFirmware {"version","url"(absolute URL of the file),"mandatory":bool}
 *  GET  <BWSFirmware.url>                   -> 200 the firmware file
 *
 * Reachability: HEAD <base> -> 200.
 */
open class BublCloudAPI(val context: Context) {
    private val EXPERIENCES = "api/v1/experiences"

    fun getRegions(): Task<RegionsResponse> {
        return request("GET", "api/v1/regions", null, null, RegionsResponse::class.java)
    }

    fun sendForgotPasswordEmail(email: String): Task<Unit> {
        return request<Unit>("POST", "api/v1/users/password/forgot", null, mapOf("email" to email), null)
    }

    fun resendConfirmationEmail(email: String): Task<Unit> {
        return request<Unit>("POST", "api/v1/users/confirmation", null, mapOf("email" to email), null)
    }

    fun getExperience(uuid: UUID): Task<BWS.CloudMedia> {
        return getCloudMedia(uuid, EXPERIENCES)
    }

    fun getLatestFirmware(): Task<BWSFirmware> {
        return request("GET", "api/v1/firmware/latest", null, null, BWSFirmware::class.java)
    }

    /**
     * One JSON call: `method <base>/endpoint`, with the token as JWT authorization when given and the
     * body as JSON when given. The answer is parsed as type, or dropped when type is null. Runs in
     * the background; a status outside 2xx faults with NetworkErrorException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> request(method: String, endpoint: String, token: String?, body: Any?, type: Class<T>?): Task<T> {
        return RegionManager.getBublCloudUrl(context).onSuccess({ task ->
            val request = HttpRequest(task.result.toString() + "/" + endpoint, method)
            if (token != null) {
                request.authorization("JWT " + token)
            }
            if (body != null) {
                request.contentType(HttpRequest.CONTENT_TYPE_JSON).send(Gson().toJson(body))
            }
            if (request.code() !in 200..299) {
                throw NetworkErrorException(request.message(), request.code())
            }
            val text = request.body()
            (if (type != null) Gson().fromJson(text, type) else null) as T
        }, Task.BACKGROUND_EXECUTOR)
    }
}
