/*
 * Lists the partitions of one test paper by its numeric id. With no method set on the builder,
 * OkHttp sends the request as a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaperPartition
import okhttp3.Request

class TestPaperPartitions: ListResultRequest<TestPaperPartition>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }

    fun setTestPaperId(test_paper_id: Long): TestPaperPartitions {
      interpolations["test_paper"] = test_paper_id
      return this
    }


    fun initEndpoint(): TestPaperPartitions {
      setEndpoint("/v2/test_papers/{test_paper}/partitions")
      return this
    }

}
