package com.braneto.android.bublcloud

/**
 * Where the next page of a paged list is read from: the absolute URL of the last response's
 * `Link: <url>; rel="next"` header. Null before the first page, "" when there is no next page.
 */
class ExperiencePage {
    var link: String? = null
}
