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
import com.ll100.leaf.account.model.MediaContent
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
import com.ll100.leaf.model.EventTracked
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
import com.ll100.leaf.model.QuestionPage
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.QuoteNode
import com.ll100.leaf.model.ReferenceText
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.ScoreMode
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.model.User

import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

import org.apache.commons.math3.fraction.BigFraction

object GsonUtils {
  /**
   * Polymorphic factory: the "type" field picks the User subclass, e.g. "Student" maps to
   * MemberStatus.
   */
  private val userTypeFactory: l.a_2<User> = l.a_2.b(User::class.java, "type").apply {
    a(MemberStatus::class.java, "Student")
    a(DefaultModel::class.java, "Teacher")
  }

  /**
   * Nodes are discriminated by "node"; "p" maps to EventTracked here but to ModelStub in the
   * element factory, which is valid because each factory serves a different base type.
   */
  private val nodeTypeFactory: l.a_2<ContentElement> = l.a_2.b(ContentElement::class.java, "node").apply {
    a(StyledText::class.java, "span")
    a(ImageElement::class.java, "image")
    a(CodeNode::class.java, "input")
    a(QuoteNode::class.java, "input-group")
    a(EventTracked::class.java, "p")
  }

  private val elementTypeFactory: l.a_2<FormattedPart> = l.a_2.b(FormattedPart::class.java, "node").apply {
    a(BaseEntity::class.java, "div")
    a(ModelStub::class.java, "p")
    a(EasyLevel::class.java, "h1")
    a(NormalLevel::class.java, "h2")
    a(HardLevel::class.java, "h3")
    a(ExpertLevel::class.java, "h4")
    a(CompositeNode::class.java, "details")
    a(LeafNode::class.java, "hr")
  }

  /**
   * These snake_case "type" tags name the same kinds as the CamelCase tags in the next factory,
   * but they select Courseware2 subclasses rather than Courseware ones.
   */
  private val questionTypeFactory: l.a_2<Courseware2> = l.a_2.b(Courseware2::class.java, "type").apply {
    a(Paper::class.java, "test_paper")
    a(ContentBlock::class.java, "listen_text")
    a(ReferenceText::class.java, "reference")
    a(MediaBlock::class.java, "repeat_text")
    a(MediaCourseware::class.java, "speech_text")
  }

  private val questionBlockTypeFactory: l.a_2<Courseware> = l.a_2.b(Courseware::class.java, "type").apply {
    a(TestPaper::class.java, "TestPaper")
    a(MediaContent::class.java, "ListenText")
    a(Attachment::class.java, "Reference")
    a(AttachmentRecord::class.java, "RepeatText")
    a(CoursewareMedia::class.java, "SpeechText")
  }

  /**
   * Parses with the fully configured Gson from gson(); a JSON syntax error propagates to the
   * caller.
   */
  fun <T> fromJson(json: String, type: Type): T {
    return gson().fromJson(json, type)
  }

  /**
   * Passing the type explicitly keeps generic parameters that toJson(src) loses to erasure.
   */
  fun<T> toJson(src: T, type: Type): String {
    return gson().toJson(src, type)
  }

  fun <T>toJson(src: T): String {
    return gson().toJson(src)
  }

  // A new instance is built on every call
  fun gson(): Gson {
    // Fields map to snake_case, e.g. createdAt becomes created_at, and the output is
    // pretty-printed, so it spans several lines.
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
      .registerTypeAdapter(QuestionPage::class.java, EnumTypeAdapter<QuestionPage>())
      .registerTypeAdapterFactory(userTypeFactory)
      .registerTypeAdapterFactory(nodeTypeFactory)
      .registerTypeAdapterFactory(elementTypeFactory)
      .registerTypeAdapterFactory(questionTypeFactory)
      .registerTypeAdapterFactory(questionBlockTypeFactory)
      .setPrettyPrinting()
      .create()
  }
}
