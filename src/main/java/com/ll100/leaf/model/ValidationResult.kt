/*
 * Holds a status code, the checked user input and error messages grouped by key.
 */
package com.ll100.leaf.model

class ValidationResult: BaseModel() {
    var status = 0
    var data: UserInput? = null
    var errors: HashMap<String, MutableList<String>>? = null
}
