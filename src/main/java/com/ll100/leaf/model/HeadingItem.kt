/*
 * Serializable, Mappable contract giving an optional id, a title and a heading-type string;
 * QuestionCategory and Unit2 implement it.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface HeadingItem : Serializable, Mappable {
  val id: Long?
  val title: String
  fun headingType(): String
}
