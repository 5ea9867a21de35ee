package app.annotation

object VersionResolver {

    // Walks up the class hierarchy until a class carrying the annotation is found.
    fun findVersion(klass: Class<*>): Int? {
        // Stops at the nearest tagged class, so a subclass tag overrides its parent's; returns
        // null once the superclass chain ends.
        return if (klass.isAnnotationPresent(VersionTag::class.java)) {
            klass.getAnnotation(VersionTag::class.java).value
        } else {
            klass.superclass?.let(::findVersion)
        }
    }

    fun versionOf(instance: Any): Int? = findVersion(instance.javaClass)
}
