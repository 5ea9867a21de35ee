package com.ll100.leaf.client

/**
 * Creates a redo exam of the error-bag questions chosen by ErrorbagExamRequest's filters.
 */
class CreateRedoExamRequest : ErrorbagExamRequest("/v2/errorbag/{schoolbook}/redo_exams")
