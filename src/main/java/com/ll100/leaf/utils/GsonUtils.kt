/*
 * Holds the app's Gson configuration and read and write helpers over it. gson() combines
 * snake_case field naming, custom adapters for dates, decimals, fractions and enums, and five
 * polymorphic factories that choose a subclass from a discriminator field. The factories are built
 * once when the object loads and are reused by every instance gson() returns. fromJson and both
 * toJson forms go through gson(), so they all follow the same rules.
 */
package com.ll100.leaf.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ll100.leaf.account.Attachment
import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.ContentType
import com.ll100.leaf.account.MediaContent
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.model.BaseEntity
import com.ll100.leaf.model.CodeNode
import com.ll100.leaf.model.CompositeNode
import com.ll100.leaf.model.ContentBlock
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.DefaultModel
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.EasyLevel
import com.ll100.leaf.model.ExamKind
import com.ll100.leaf.model.ExpertLevel
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.HardLevel
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.MemberStatus
import com.ll100.leaf.model.ModelStub
import com.ll100.leaf.model.NormalLevel
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.ProcessState
import com.ll100.leaf.model.QuestionKind
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.QuoteNode
import com.ll100.leaf.model.ReferenceText
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.TextBlock
import com.ll100.leaf.model.User

import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

import org.apache.commons.math3.fraction.BigFraction

object GsonUtils {
  /**
   * Reads the "type" field to choose the User subclass and writes that label back when
   * serializing; a label not registered here makes deserialization throw JsonParseException.
   */
  private val userTypeFactory: RuntimeTypeAdapterFactory<User> = RuntimeTypeAdapterFactory.of(User::class.java, "type").apply {
    registerSubtype(MemberStatus::class.java, "Student")
    registerSubtype(DefaultModel::class.java, "Teacher")
  }

  /**
   * Nodes are discriminated by "node"; "p" maps to TextBlock here but to ModelStub in the
   * element factory, which is valid because each factory serves a different base type.
   */
  private val nodeTypeFactory: RuntimeTypeAdapterFactory<ContentElement> = RuntimeTypeAdapterFactory.of(ContentElement::class.java, "node").apply {
    registerSubtype(StyledText::class.java, "span")
    registerSubtype(ImageElement::class.java, "image")
    registerSubtype(CodeNode::class.java, "input")
    registerSubtype(QuoteNode::class.java, "input-group")
    registerSubtype(TextBlock::class.java, "p")
  }

  /**
   * Labels must be unique within one factory, since registerSubtype throws
   * IllegalArgumentException on a repeated label or class.
   */
  private val elementTypeFactory: RuntimeTypeAdapterFactory<FormattedPart> = RuntimeTypeAdapterFactory.of(FormattedPart::class.java, "node").apply {
    registerSubtype(BaseEntity::class.java, "div")
    registerSubtype(ModelStub::class.java, "p")
    registerSubtype(EasyLevel::class.java, "h1")
    registerSubtype(NormalLevel::class.java, "h2")
    registerSubtype(HardLevel::class.java, "h3")
    registerSubtype(ExpertLevel::class.java, "h4")
    registerSubtype(CompositeNode::class.java, "details")
    registerSubtype(LeafNode::class.java, "hr")
  }

  /**
   * Lower snake_case labels such as "test_paper" select Courseware2 subclasses, while the next
   * factory reads CamelCase labels such as "TestPaper" for Courseware; the two label sets are not
   * interchangeable.
   */
  private val questionTypeFactory: RuntimeTypeAdapterFactory<Courseware2> = RuntimeTypeAdapterFactory.of(Courseware2::class.java, "type").apply {
    registerSubtype(Paper::class.java, "test_paper")
    registerSubtype(ContentBlock::class.java, "listen_text")
    registerSubtype(ReferenceText::class.java, "reference")
    registerSubtype(MediaBlock::class.java, "repeat_text")
    registerSubtype(MediaCourseware::class.java, "speech_text")
  }

  private val questionBlockTypeFactory: RuntimeTypeAdapterFactory<Courseware> = RuntimeTypeAdapterFactory.of(Courseware::class.java, "type").apply {
    registerSubtype(TestPaper::class.java, "TestPaper")
    registerSubtype(MediaContent::class.java, "ListenText")
    registerSubtype(Attachment::class.java, "Reference")
    registerSubtype(AttachmentRecord::class.java, "RepeatText")
    registerSubtype(CoursewareMedia::class.java, "SpeechText")
  }

  /**
   * T is taken on trust from the caller: Gson builds whatever type is passed, and a mismatch with
   * T surfaces only where the result is used.
   */
  fun <T> fromJson(json: String, type: Type): T {
    return gson().fromJson(json, type)
  }

  /**
   * Passing the declared type lets Gson pick the adapter or factory for a base type such as
   * ContentElement; the one-argument form uses the value's runtime class instead.
   */
  fun<T> toJson(src: T, type: Type): String {
    return gson().toJson(src, type)
  }

  fun <T>toJson(src: T): String {
    return gson().toJson(src)
  }

  // A new instance is built on every call
  fun gson(): Gson {
    // Every instance maps Kotlin field names to snake_case keys, so a field scoreMode reads and
    // writes "score_mode". It also pretty-prints, so toJson output, including what GsonConverter
    // stores, is indented over several lines. For each EnumTypeAdapter, the first argument is the
    // fallback tried when no map entry matches, and the second maps wire strings to constants
    // ahead of it, so "text" reads as QuestionType.textarea. Adapters given neither leave
    // unmatched strings to a plain Gson enum read.
    return GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .registerTypeAdapter(Date::class.java, DateTypeAdapter())
      .registerTypeAdapter(BigDecimal::class.java, BigDecimalAdapter())
      .registerTypeAdapter(BigFraction::class.java, BigFractionAdapter())
      .registerTypeAdapter(ScoreMode::class.java, EnumTypeAdapter<ScoreMode>(ScoreMode.score))
      .registerTypeAdapter(QuestionType::class.java, EnumTypeAdapter<QuestionType>(null, hashMapOf("text" to QuestionType.textarea)))
      .registerTypeAdapter(InputStatus::class.java, EnumTypeAdapter<InputStatus>(InputStatus.processed))
      .registerTypeAdapter(ExamKind::class.java, EnumTypeAdapter<ExamKind>())
      .registerTypeAdapter(ElementType2::class.java, EnumTypeAdapter<ElementType2>(null, hashMapOf("content" to ElementType2.suite)))
      .registerTypeAdapter(ContentType::class.java, EnumTypeAdapter<ContentType>(null, hashMapOf("content" to ContentType.suite)))
      .registerTypeAdapter(ScoreDisplayType::class.java, EnumTypeAdapter<ScoreDisplayType>(ScoreDisplayType.percent))
      .registerTypeAdapter(CoursewareStandard::class.java, EnumTypeAdapter<CoursewareStandard>(CoursewareStandard.percent))
      .registerTypeAdapter(ProcessState::class.java, EnumTypeAdapter<ProcessState>())
      .registerTypeAdapter(QuestionKind::class.java, EnumTypeAdapter<QuestionKind>(QuestionKind.normal))
      .registerTypeAdapter(MediaType2::class.java, EnumTypeAdapter<MediaType2>())
      .registerTypeAdapter(RevisionState::class.java, EnumTypeAdapter<RevisionState>())
      .registerTypeAdapterFactory(userTypeFactory)
      .registerTypeAdapterFactory(nodeTypeFactory)
      .registerTypeAdapterFactory(elementTypeFactory)
      .registerTypeAdapterFactory(questionTypeFactory)
      .registerTypeAdapterFactory(questionBlockTypeFactory)
      .setPrettyPrinting()
      .create()
  }
}
