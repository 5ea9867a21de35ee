/*
 * Marks a class or file with an integer version that can be read by reflection at runtime.
 */
package app.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class VersionTag(val value: Int)
