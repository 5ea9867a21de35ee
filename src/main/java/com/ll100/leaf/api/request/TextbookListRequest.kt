/*
 * Gets the list of Textbook from the teachers' API through a GET built only from query parameters.
 * The list setters repeat a key ending in [] once per element, the two filter setters put public
 * or school under filter, and setPath must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TextbookListRequest : ListResultRequest<Textbook>(), RequestTarget {

    fun setSchoolbookId(schoolbookId: Long) {
        addQueryParam("schoolbook_id", schoolbookId)
    }

    fun setFactions(factions: List<String>) {
        // An empty list adds no factions[] parameter at all.
        for (faction in factions) {
            addQueryParam("factions[]", faction)
        }
    }

    fun setSubjectId(subjectId: Long) {
        addQueryParam("subject_id", subjectId)
    }

    fun setLookupBy(lookupByList: List<String>) {
        for (lookupBy in lookupByList) {
            addQueryParam("lookup_by[]", lookupBy)
        }
    }

    fun setPublicFilter() {
        addQueryParam("filter", "public")
    }

    fun setSchoolFilter() {
        addQueryParam("filter", "school")
    }

    fun setCoursewareTags(unit: Unit2?) {
        // A null unit adds nothing; otherwise each tag becomes one courseware[tag_list][] entry,
        // so a unit with three tags adds three parameters.
        unit?.let {
            for (tag in it.tagList) {
                addQueryParam("courseware[tag_list][]", tag)
            }
        }
    }

    fun setPath() {
        setEndpoint("/v3/teachers/textbooks")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
