package com.ll100.leaf.client

/**
 * Creates a strengthen exam of questions like the error-bag ones chosen by ErrorbagExamRequest's
 * filters.
 */
class CreateStrengthenExamRequest : ErrorbagExamRequest("/v2/errorbag/{schoolbook}/strengthen_exams")
