// Stand-in for the app's backend (not served): the records of seed.json, read with Gson in snake_case.
// Every class has defaults for all fields so Gson builds it through the no-arg constructor.
package leafserver

import com.google.gson.JsonArray

class Seed(
    var clients: List<ApiClientCredentials> = listOf(),
    var users: MutableList<User> = mutableListOf(),
    var schools: List<School> = listOf(),
    var clazzes: List<Clazz> = listOf(),
    var teacherships: MutableList<Teachership> = mutableListOf(),
    var studentships: MutableList<Studentship> = mutableListOf(),
    var grades: List<Grade> = listOf(),
    var subjects: List<Subject> = listOf(),
    var editions: List<Edition> = listOf(),
    var provinces: List<Province> = listOf(),
    var schoolbooks: List<Schoolbook> = listOf(),
    // Served by later endpoints; kept as raw JSON until then.
    var textbooks: JsonArray = JsonArray(),
    var coursewares: JsonArray = JsonArray(),
    var questionCategories: JsonArray = JsonArray(),
    var testPapers: JsonArray = JsonArray(),
    var unitTexts: JsonArray = JsonArray(), // StudyRoutes.kt
    var pages: List<Page> = listOf(),
    var notices: MutableList<Notice> = mutableListOf(),
    var wechatAuthentications: List<WechatAuthentication> = listOf(),
    var subscriptions: MutableList<Subscription> = mutableListOf(),
    var releases: MutableList<Release> = mutableListOf(),
    var workathons: MutableList<Workathon> = mutableListOf(),
    var homeworkPapers: MutableList<HomeworkPaper> = mutableListOf(),
    var spreads: JsonArray = JsonArray(), // TeacherStudyRoutes.kt
    var memberOrders: List<MemberOrder> = listOf(),
    var groups: MutableList<ClazzGroup> = mutableListOf(),
    var referenceRecords: MutableList<ReferenceRecord> = mutableListOf(),
    var listenTextRecords: MutableList<ListenTextRecord> = mutableListOf(),
    var errorbagRecords: MutableList<ErrorbagRecord> = mutableListOf(),
    var speakableRecords: MutableList<SpeakableRecord> = mutableListOf(),
    var knowledges: List<Knowledge> = listOf(),
    var questionBoxes: List<QuestionBox> = listOf(),
    var answerSheets: List<SeedAnswerSheet> = listOf(), // Papers.kt
)

class ApiClientCredentials(var id: String = "", var secret: String = "")

class User(
    var id: Long = 0,
    var type: String = "Student", // "Student" or "Teacher", the tag the app's Gson uses for User
    var username: String = "",
    var password: String = "",
    var name: String = "",
    var nameOrder: String = "",
    var nickname: String? = null,
    var usercode: String = "",
    var gender: String = "male",
    var birthday: String? = null,
    var phone: String? = null,
    var authcode: String? = null,
    var avatarUrl: String? = null,
    var requireUpgrade: Boolean = false, // new sessions must pass an SMS check first
    var primaryCityId: Long? = null,
    var primaryGradeCode: String? = null,
    var channels: List<String> = listOf(),
    var point: Int = 0,
    var lastPasswordChangedAt: String? = null,
) {
    val isTeacher get() = type == "Teacher"
}

class School(var id: Long = 0, var name: String = "", var authcode: String = "", var region: List<String> = listOf(), var allowPersonalPurchase: Boolean = false)

class Clazz(var id: Long = 0, var schoolId: Long = 0, var fullname: String = "", var gradeCode: String = "", var editionIds: List<Long> = listOf(), var schoolbookIds: List<Long> = listOf())

class Teachership(var id: Long = 0, var teacherId: Long = 0, var clazzId: Long = 0, var subjectId: Long = 0)

class Studentship(var id: Long = 0, var studentId: Long = 0, var clazzId: Long = 0, var joinedAt: String = "2019-09-01T08:00:00+08:00")

class Grade(var id: Long = 0, var code: String = "", var name: String = "", var number: Int = 0)

class Subject(var id: Long = 0, var name: String = "", var code: String = "", var ticketCode: String = "")

class Edition(var id: Long = 0, var name: String = "", var subjectId: Long = 0)

class Province(var id: Long = 0, var code: String = "", var name: String = "", var cities: List<City> = listOf())

class City(var id: Long = 0, var code: String = "", var name: String = "")

class Schoolbook(
    var id: Long = 0,
    var subjectId: Long = 0,
    var editionId: Long = 0,
    var gradeCode: String = "",
    var semester: String = "",
    var semesterName: String = "",
    var volumeName: String = "",
    var coverUrl: String = "",
    var units: List<SchoolbookUnit> = listOf(),
)

class SchoolbookUnit(var id: Long = 0, var name: String = "", var position: Int = 0, var tagList: List<String> = listOf())

class Page(var id: Long = 0, var slug: String = "", var title: String = "", var contentHtml: String = "", var summary: String? = null, var revision: Int = 0)

class Notice(
    var id: Long = 0,
    var title: String = "",
    var content: String = "",
    var category: String = "system",
    var categoryText: String = "",
    var publishedAt: String = "",
    var expiredAt: String = "",
    var publisherName: String = "",
    var modal: Boolean = false,
    var url: String? = null,
    var channels: List<String> = listOf(), // empty: every channel
    var audience: String = "all", // "all", "students" or "teachers"; ignored for class notices
    var clazzId: Long? = null, // a class notice reaches that class's students and teachers
)

class WechatAuthentication(var id: Long = 0, var userId: Long = 0, var name: String = "", var createdAt: String = "")

class Subscription(var id: Long = 0, var userId: Long = 0, var ticketCode: String = "", var expiredOn: String = "")

/** Homework a teacher assigned to a class at once: one entry per courseware in [homeworks]. */
class Workathon(
    var id: Long = 0,
    var clazzId: Long = 0,
    var subjectId: Long = 0,
    var teacherId: Long = 0,
    var stage: String = "home", // prepare, classroom, home or exam
    var remark: String? = null,
    var publishedAt: String = "",
    var deadlineAt: String = "",
    var homeworks: List<Homework> = listOf(),
    var studentIds: List<Long>? = null, // the picked students (users); null: the whole class
    var archivedAt: String? = null, // archived (the teacher deleted it): gone from the lists
)

class Homework(var id: Long = 0, var coursewareId: Long = 0, var testPaperPartitionId: Long? = null, var allowDisplayCorrect: Boolean = false)

/** A student's work on one homework; finished when [finishedAt] is set. */
class HomeworkPaper(
    var id: Long = 0,
    var homeworkId: Long = 0,
    var studentId: Long = 0,
    var finishedAt: String? = null,
    var submissionCount: Int = 0,
    var accuracy: String = "0",
    var score: String? = null,
    var spentTime: Long = 0,
    var revised: Boolean = false,
    var confirmedAt: String? = null, // the teacher confirmed it reviewed (批阅)
)
