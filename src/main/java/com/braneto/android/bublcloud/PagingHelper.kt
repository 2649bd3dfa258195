/*
 * Fetches paginated listings and single media records from the cloud API as JSON and parses them
 * with Gson. getNextPage builds its request from the next link stored in the continuation, or,
 * when that is empty, from the region base URL that RegionManager resolves, plus status and type
 * filters. It then runs the request on a background executor and writes the next link from the
 * Link header back into the continuation, so repeated calls with the same continuation walk the
 * pages. If the request throws HttpRequestException, the response installed in HttpResponseCache
 * for the same URL is parsed instead.
 */
package com.braneto.android.bublcloud

import android.net.http.HttpResponseCache
import bolts.Task
import com.braneto.android.util.continueWith
import com.braneto.android.util.onSuccess
import com.github.kevinsawicki.http.HttpRequest
import com.google.gson.Gson
import org.apache.commons.io.IOUtils
import java.net.URL
import java.util.UUID

// Helper method for loading up the next page of pagination
fun <T> BublCloudAPI.getNextPage(cont: BublCloudContinuation, apiEndPoint: String,
                                 authorizationToken: String? = null, type: Class<T>): Task<T> {

    var url: URL? = null

    val nextPage = cont.nextPage

    val typeFilter = cont.typeFilter

    val statusFilter = cont.statusFilter

    // First get the url that we will be downloading from
    val linkString = nextPage.link
    val createRequestTask: Task<HttpRequest>
    // A stored link is used exactly as given, so the endpoint and filters are ignored. A null or
    // empty link rebuilds the first-page URL, and an empty link is what the last page leaves
    // behind, so the next call starts over at page one.
    if (linkString != null && linkString.isNotEmpty()) {
        val request = HttpRequest.get(URL(linkString))
        if (authorizationToken != null) {
            // The token goes in the Authorization header with the JWT scheme.
            request.authorization("JWT " + authorizationToken)
        }
        createRequestTask = Task.forResult(request)
    } else {
        createRequestTask = RegionManager.getBublCloudUrl(context).continueWith { task ->
            url = task.result

            // Example: base "host/api", endpoint "media" and READY give
            // "host/api/media?media_status=ready".
            var requestString = url.toString() + "/" + apiEndPoint + "?media_status=" + statusFilter.status
            // An empty type string leaves media_type out of the query, so every type is listed.
            if (typeFilter.type.isNotEmpty()) {
                requestString += "&media_type=" + typeFilter.type
            }

            val request = HttpRequest.get(URL(requestString))
            if (authorizationToken != null) {
                request.authorization("JWT " + authorizationToken)
            }
            request
        }
    }

    // Then we execute the request :)
    return createRequestTask.continueWith( { task ->
        val request = task.result
        var media: T?
        try {
            // A max-age of zero makes a cached copy be revalidated with the server instead of
            // served as is.
            request.connection.addRequestProperty("Cache-Control", "max-age=0")
            // In HttpRequest, ok() means code 200 only; any other code throws a plain Exception,
            // which is not caught here and so faults the returned task.
            if (request.ok()) {
                val headers = request.headers("Link")
                if (headers != null && headers.size > 0) {
                    val link = headers[0]
                    // Only the first Link header is read. substring(1, endIndex) strips the
                    // leading "<" and the trailing next relation, so "<u2>; rel=\"next\"" becomes
                    // "u2". Without a next relation the link becomes "", marking the last page.
                    val endIndex = link.indexOf(">; rel=\"next\"")
                    if (endIndex > -1) {
                        nextPage.link = link.substring(1, endIndex)
                    } else {
                        nextPage.link = ""
                    }
                } else {
                    nextPage.link = ""
                }

                val gson = Gson()
                media = gson.fromJson(request.body(), type)
            } else {
                throw Exception(request.message())
            }
        } catch (e: HttpRequest.HttpRequestException) {
            // Fall back to the cached response
            val cache = HttpResponseCache.getInstalled()
            // The cached Link header is parsed the same way as the live one, so paging works from
            // cached pages too.
            val response = cache.get(request.url().toURI(), "GET", null)
            val headers = response.headers["Link"]

            if (headers != null && headers.size > 0) {
                val link = headers[0]
                val endIndex = link.indexOf(">; rel=\"next\"")
                if (endIndex > -1) {
                    nextPage.link = link.substring(1, endIndex)
                } else {
                    nextPage.link = ""
                }
            } else {
                nextPage.link = ""
            }

            val gson = Gson()
            media = gson.fromJson(IOUtils.toString(response.body), type)
        }
        media
    }, Task.BACKGROUND_EXECUTOR)
}


/**
 * Fetches one media record at endpoint/uuid.json relative to the region base URL. onSuccess skips
 * this block and passes the fault on if the region lookup fails.
 */
fun BublCloudAPI.getCloudMedia(uuid: UUID, apiEndPoint: String, authorizationToken: String? = null): Task<BWS.CloudMedia> {
    return RegionManager.getBublCloudUrl(context).onSuccess({ task ->
        val urlSuffix = apiEndPoint + "/" + uuid.toString() + ".json"
        // Relative resolution replaces the base's last path segment unless the base ends in "/".
        // "h/api/" with "media/x.json" gives "h/api/media/x.json".
        val url = URL(task.result, urlSuffix)
        var media: BWS.CloudMedia?
        try {
            val request = HttpRequest.get(url)
            if (authorizationToken != null && request != null) {
                request.authorization("JWT " + authorizationToken)
            }
            if (request.ok()) {
                val gson = Gson()
                media = gson.fromJson(request.body(), BWS.CloudMedia::class.java)
            } else {
                throw Exception(request.message())
            }
        } catch (e: HttpRequest.HttpRequestException) {
            // Fall back to the cached response
            val cache = HttpResponseCache.getInstalled()
            val response = cache.get(url.toURI(), "GET", null)
            val gson = Gson()
            media = gson.fromJson(IOUtils.toString(response.body), BWS.CloudMedia::class.java)
        }
        media
    }, Task.BACKGROUND_EXECUTOR)
}
