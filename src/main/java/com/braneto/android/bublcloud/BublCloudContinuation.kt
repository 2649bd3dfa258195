/*
 * Paging state: the next page to fetch, plus type and status filters.
 */
package com.braneto.android.bublcloud

class BublCloudContinuation(public var nextPage: ExperiencePage, public var typeFilter : MediaType =MediaType.ALL,public var statusFilter :  Status = Status.ALL )
