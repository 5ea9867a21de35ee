/*
 * Collects validation errors both per field and as a flat list of full messages. names supplies
 * the display prefixes used by fullMessage.
 */
package com.ll100.leaf.model

class ValidationErrors : BaseModel() {
    var errors: HashMap<String, ArrayList<String>> = hashMapOf()
    var errorMessages: MutableList<String> = mutableListOf()
    var names: HashMap<String, String> = hashMapOf()

    public fun add(name: String, message: String, fullMessage: String) {
        // Creates the field's list on first use, so add("email", "is blank", ...) yields
        // errors[email] = [is blank].
        this.errors.put(name, this.errors.get(name) ?: arrayListOf<String>())
        this.errors.get(name)?.add(message)
        this.errorMessages.add(fullMessage)
    }

    public fun clear() {
        // names is left untouched by clearing.
        errors.clear()
        errorMessages.clear()
    }

    public fun firstErrorMessage(): String {
        // Throws NoSuchElementException when no error has been added.
        return errorMessages.first()
    }

    public fun fullMessage(excludes: List<String>): List<String> {
        return errors.flatMap {
            // An excluded field contributes no messages
            if (excludes.contains(it.key)) {
                return@flatMap listOf<String>()
            }
            it.value.map { message ->
                "${names.get(it.key) ?: ""}${message}"
            }
        }
    }

    public fun hasError(name: String): Boolean {
        return !errors.get(name).isNullOrEmpty()
    }

    public fun isNotEmpty(): Boolean {
        // Checks only the full-message list, not errors.
        return !errorMessages.isEmpty()
    }
}
