/*
 * Holds success and error counts plus per-item validation results from a batch.
 */
package com.ll100.leaf.model

class BatchResult: BaseModel() {
    var successCount = 0
    var errorsCount = 0
    var result: MutableList<ValidationResult> = arrayListOf()
}
