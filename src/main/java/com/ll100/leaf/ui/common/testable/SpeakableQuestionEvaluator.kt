/*
 * Scores each recorded answer on a question page and turns the results into saved user inputs.
 * evaluateAnswers drives the flow: evaluateQuestions runs one recognizer or scorer per question in
 * page order, and convertAll then converts each recording to an .m4a file. It also builds a
 * UserInput per question and hands it to the presenter. recordFiles, keyed by question id, is read
 * at both stages. On success the controller clears its media and resets; on failure the panel
 * switches to a retry state.
 */
package com.ll100.leaf.ui.common.testable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.service.recognition.SpeechRecognizer
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.vendor.speech.NotEnoughDataException
import com.ll100.leaf.vendor.speech.RecordingSession
import com.ll100.leaf.vendor.speech.SentenceScore
import com.ll100.leaf.vendor.speech.SkEgnEngine
import com.ll100.leaf.vendor.speech.Utterance
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.util.LinkedList

/**
 * recordFiles maps a question id to its recording path; ageGroup is passed unchanged to every
 * SkEgnEngine evaluation.
 */
class SpeakableQuestionEvaluator(
  private val recordFiles: Map<Long, String>,
  private val page: QuestionPage,
  val presenter: QuestionPresenter,
  private val recordingDir: File,
  private val controller: ExamController,
  private val ageGroup: Int
) : SpeakablePresenter() {

  fun currentController(): ExamController = controller

  override fun applyTheme(controller: ExamController) {
    super.applyTheme(controller)

    // Only answer index 0, the first button "确定", passes the filter and discards the recordings.
    panel.bindClick(panel.evaluatorLeftButton) {
      controller.containerActivity.confirm("是否重做该大题？", " 放弃后将不保存", "确定", "取消")
        .map { it == 0 }
        .filter { it }
        .doOnNext(Consumer<Boolean> {
          controller.clearMediaFiles()
          controller.showCompletion()
        })
        .subscribe()
        .addTo(disposeBag)
    }

    // A retry tap reruns the whole evaluation, scoring every question again and not just the
    // failed one.
    panel.actionButtonTap(QuestionSpeakablePanel.ControlType.retry)
      .subscribe(Consumer { evaluateAnswers(controller) }, Consumer { })
      .addTo(disposeBag)

    // Evaluation starts as soon as the theme is applied, with no user action.
    evaluateAnswers(controller)
  }

  /**
   * The control button stays disabled until a failure re-enables it as a retry button; success
   * leaves the panel to resetToStart.
   */
  fun evaluateAnswers(controller: ExamController) {
    panel.showPrompt("正在处理请稍后")
    panel.evaluatorControlButton.isEnabled = false
    panel.hideLeftButton()

    // Scoring, conversion and presenter updates run off the main thread through subscribeOn(io),
    // while the result handlers run on the main thread.
    evaluateQuestions()
      .flatMap { convertAll(FFmpeg.getInstance(controller.containerActivity.applicationContext), it) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        controller.clearMediaFiles()
        controller.resetToStart()
      }, Consumer { e ->
        controller.containerActivity.showError(e)
        panel.buttonTag = QuestionSpeakablePanel.ControlType.retry
        panel.setPromptText("处理失败请重试")
        panel.evaluatorControlButton.isEnabled = true
        panel.showLeftButton("重新答题")
      })
      .addTo(disposeBag)
  }

  /**
   * Emits one list in page.questions order, because concat subscribes to each per-question source
   * only after the previous one completes.
   */
  fun evaluateQuestions(): Observable<List<SpeakableResult>> {
    return Observable.concat(page.questions.map { question ->
      val recordPath = recordFiles[question.id]
      // List.map is inline, so this return exits evaluateQuestions itself and fails the whole page
      // before any engine runs.
      if (FileUtils.getFileLength(recordPath) < 0) {
        return Observable.error(LeafException("未找到音频文件"))
      }

      if (question.type == QuestionType.speech) {
        if (question.subject.isChinese) {
          recognizeChinese(recordPath!!).map { SpeakableResult(question.id, null, it) }
        } else if (question.subject.isEnglish) {
          recognizeEnglish(recordPath!!).map { SpeakableResult(question.id, null, it) }
        } else {
          // Speech questions whose subject is neither Chinese nor English get an empty text
          // answer.
          Observable.create<String> { emitter ->
            emitter.onNext("")
            emitter.onComplete()
          }.map { SpeakableResult(question.id, null, it) }
        }

      } else if (question.type == QuestionType.dialog) {
        // Dialog questions score against the first input's correct answers and leave text null.
        scoreChoice(recordPath!!, question.inputs.first().correctAnswers)
        .map { SpeakableResult(question.id, score=it, text=null) }

      } else {
        scoreParagraph(recordPath!!, question.inputs.first().correctAnswers)
        .map { SpeakableResult(question.id, score=it, text=null) }
      }
    }).toList().toObservable()
  }

  /**
   * Tasks run one after another through concat, and the final list is mapped to Unit so callers
   * only see completion or error.
   */
  fun convertAll(ffmpeg: FFmpeg, speakableResults: List<SpeakableResult>): Observable<Any> {
    val tasks = LinkedList<Observable<UserInput>>()

    page.questions.forEach { question ->
      tasks.add(Observable.create { emitter ->
        convertInput(ffmpeg, question.inputs.first(), speakableResults).subscribe(
          Consumer { userInput ->
            presenter.putUserInput(userInput)
            // The input is stored on the presenter before it is emitted, so each stored input
            // precedes the next conversion.
            emitter.onNext(userInput)
            emitter.onComplete()
          },
          Consumer { emitter.onError(it) }
        )
      })
    }

    val observable: Observable<Any> = Observable.concat(tasks).toList()
      .toObservable()
      .map { }
    return observable
  }

  fun convertInput(ffmpeg: FFmpeg, input: QuestionBlank, speakableResults: List<SpeakableResult>): Observable<UserInput> {
    // Builds the UserInput by a JSON round trip, so only the two id fields come from the blank.
    val userInput = GsonUtils.fromJson<UserInput>(GsonUtils.toJson(mapOf(
      "question_id" to input.questionId,
      "question_input_id" to input.id
    )), UserInput::class.java)

    // Throws if no result has this question id; evaluateQuestions yields one result per page
    // question.
    val scoreResult = speakableResults.first { it.questionId == input.questionId }
    userInput.status = InputStatus.pending
    // A 0–100 score becomes a two-decimal rate, for example 86.5 gives 0.865, which rounds
    // half-even to 0.86. Text-only results have a null score and leave this null.
    userInput.answerMatchRate = scoreResult.score?.divide(BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)
    userInput.answerText = scoreResult.text
    val fileName = FileUtils.createTempFile(".m4a", recordingDir).absolutePath
    val recordPath = recordFiles[input.questionId]
      ?: return Observable.error(LeafException("音频文件缺失, 需要重新跟读. 请先检查录音权限是否开启, 或者磁盘空间是否已满."))
    // The converted file's path is set as the audio URL only after conversion succeeds.
    return RecordingSession.convert(ffmpeg, recordPath, fileName).map {
      userInput.answerAudioUrl = fileName
      userInput
    }
  }

  fun recognizeChinese(path: String): Observable<String> {
    return SpeechRecognizer(controller.currentAccount(), path).recognize()
  }

  fun recognizeEnglish(path: String): Observable<String> {
    // The engine call is subscribed on the main thread whatever scheduler the outer chain uses;
    // the recognized text is read from result.recognition.
    return SkEgnEngine(controller.containerActivity).evaluate("asr.rec", "", "", path, ageGroup)
      .subscribeOn(AndroidSchedulers.mainThread())
      .map {
        JSONObject(it).getJSONObject("result").getString("recognition")
      }
      // Too little recorded audio counts as an empty answer instead of an error
      .onErrorResumeNext(Function<Throwable, Observable<String>> {
        if (it is NotEnoughDataException)
          Observable.just("")
        else
          Observable.error(it)
      })
  }

  fun scoreChoice(path: String, refText: List<String>): Observable<BigDecimal> {
    // Every reference answer has [ANY] replaced, and the answers are joined with "|" into one
    // reference string.
    val score = SkEgnEngine(controller.containerActivity).evaluate("choice.rec", refText.map {it.replace("[ANY]", "anarchy")}.joinToString("|"), "", path, ageGroup)
      .subscribeOn(AndroidSchedulers.mainThread())
      .map {
        val jsonObject = JSONObject(it)
        val resultText = jsonObject.getString("result")
        val result = GsonUtils.fromJson<SentenceScore>(resultText, SentenceScore::class.java)
        // The staging preference and the fixed 0.94 value are passed straight to
        // SentenceScore.getOverall.
        val score = result.getOverall(controller.containerActivity.preferences.staging, BigDecimal(0.94))
        score
      }
      // Too little recorded audio scores zero instead of failing
      .onErrorResumeNext(Function<Throwable, Observable<BigDecimal>> {
        if (it is NotEnoughDataException)
          Observable.just(BigDecimal.ZERO)
        else
          Observable.error(it)
      })
    return score
  }

  fun scoreParagraph(path: String, refText: List<String>): Observable<BigDecimal> {
    val score = SkEgnEngine(controller.containerActivity).evaluate("para.eval", refText.map {it.replace("[ANY]", "anarchy")}.joinToString("|"), "", path, ageGroup)
      .subscribeOn(AndroidSchedulers.mainThread())
      .map {
        val jsonObject = JSONObject(it)
        val resultText = jsonObject.getString("result")
        val result = GsonUtils.fromJson<Utterance>(resultText, Utterance::class.java)
        // The recording is attached to the Utterance before generate so that generate can use it
        // in computing score.
        result.tmpPcmFile = File(path)
        result.generate(controller.containerActivity.preferences.staging, BigDecimal(0.94))
        BigDecimal(result.score)
      }
      // Too little recorded audio scores zero instead of failing
      .onErrorResumeNext(Function<Throwable, Observable<BigDecimal>> {
        if (it is NotEnoughDataException)
          Observable.just(BigDecimal.ZERO)
        else
          Observable.error(it)
      })
    return score
  }
}
