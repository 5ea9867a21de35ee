// Stand-in for the app's backend (not served): the teacher's homework tab. The published list and its
// archiving, the publishing flow (teacherships, textbooks, unit modules, coursewares, batch publishing)
// and the student groups of a class. Responses are computed from the server state.
package leafserver

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A named group of students of one class, which a publish can target. */
class ClazzGroup(var id: Long = 0, var clazzId: Long = 0, var teacherId: Long = 0, var name: String = "",
                 var studentshipIds: MutableList<Long> = mutableListOf())

fun teacherHomeworkRoutes(r: Router, st: ServerState) {

    // ---- published list, archive ----

    /**
     * account.WorkathonStatsRow list of the caller's workathons, newest first: filter "unfinished" keeps
     * those with a homework some target student has not finished; before_row_id and limit page it.
     */
    r.get("/v3/teachers/workathon_infos") { c ->
        var rows = st.seed.workathons.filter { it.teacherId == c.user.id && it.archivedAt == null }
            .filter { w -> c.param("filter") != "unfinished" || w.homeworks.any { st.finishedCount(w, it) < st.targetIds(w).size } }
            .sortedWith(compareByDescending<Workathon> { parseTime(it.publishedAt) }.thenByDescending { it.id })
        c.param("before_row_id")?.let { before -> rows = rows.dropWhile { it.id.toString() != before }.drop(1) }
        jsonReply(toJson(rows.take(c.param("limit")?.toIntOrNull() ?: 10).map { w ->
            obj("row_id" to w.id.toString(), "workathon" to st.workathonJson(w), "homework_stats" to w.homeworks.map {
                obj("homework_id" to it.id, "finished_homework_papers_count" to st.finishedCount(w, it),
                    "checked_homework_papers_count" to st.papersOf(w, it).count { p -> st.checked(p) },
                    "confirmed_homework_papers_count" to st.papersOf(w, it).count { p -> p.confirmedAt != null })
            })
        }))
    }

    r.patch("/v2/teachers/{clazz}/workathons/{workathon}/archive") { c ->
        val w = st.seed.workathons.firstOrNull { it.id == c.pathId("workathon") && it.clazzId == c.pathId("clazz") && it.teacherId == c.user.id }
            ?: throw notFound()
        w.archivedAt = iso(st.now())
        jsonReply(st.workathonJson(w))
    }

    // ---- publishing ----

    r.get("/v3/teachers/my/teacherships") { c ->
        jsonReply(toJson(st.seed.teacherships.filter { it.teacherId == c.user.id }.map { st.teachershipJson(it) }))
    }

    /** The class's schoolbook of the teachership's subject. */
    r.get("/v3/teachers/teacherships/{teachership}/schoolbook") { c ->
        val t = st.seed.teacherships.firstOrNull { it.id == c.pathId("teachership") && it.teacherId == c.user.id } ?: throw notFound()
        val book = st.clazz(t.clazzId)!!.schoolbookIds.mapNotNull { id -> st.seed.schoolbooks.firstOrNull { it.id == id } }
            .firstOrNull { it.subjectId == t.subjectId } ?: throw notFound()
        jsonReply(st.schoolbookJson(book))
    }

    /** Schoolbooks of a subject, narrowed by grade_code and semester when given. */
    r.get("/v3/teachers/subjects/{subject}/schoolbooks") { c ->
        jsonReply(toJson(st.seed.schoolbooks.filter { it.subjectId == c.pathId("subject") }
            .filter { b -> c.param("grade_code").let { it == null || it == b.gradeCode } && c.param("semester").let { it == null || it == b.semester } }
            .map { st.schoolbookJson(it) }))
    }

    /** The schoolbook's units, each as a unit module (account.Series) holding that unit, tagged "unit-<id>" as its coursewares are. */
    r.get("/v3/teachers/schoolbooks/{schoolbook}/unit_modules") { c ->
        val book = st.seed.schoolbooks.firstOrNull { it.id == c.pathId("schoolbook") } ?: throw notFound()
        jsonReply(toJson(book.units.sortedBy { it.position }.map { u ->
            obj("id" to u.id, "name" to u.name, "unit_tag_list" to listOf("unit-${u.id}"),
                "units" to listOf(obj("id" to u.id, "name" to u.name, "tag_list" to listOf("unit-${u.id}"), "type" to "unit")))
        }))
    }

    /**
     * account.Textbook list. filter "school" gives the caller's school library (textbooks with a school_id),
     * otherwise the public ones; schoolbook_id, subject_id, lookup_by[], factions[] ("unit": arranged by
     * unit) and courseware[tag_list][] (a courseware with those tags) narrow it.
     */
    r.get("/v3/teachers/textbooks") { c ->
        val schoolIds = st.clazzIdsOf(c.user).mapNotNull { st.clazz(it)?.schoolId }
        val tags = c.params("courseware[tag_list][]")
        jsonReply(toJson(st.seed.textbooks.map { it.asJsonObject }.filter { t ->
            val school = t["school_id"]?.takeUnless { it.isJsonNull }?.asLong
            (if (c.param("filter") == "school") school in schoolIds else school == null) &&
                c.param("schoolbook_id").let { it == null || it == t["schoolbook_id"].asString } &&
                c.param("subject_id").let { it == null || it == t["subject_id"].asString } &&
                c.params("lookup_by[]").let { it.isEmpty() || t["lookup_by"].asString in it } &&
                ("unit" !in c.params("factions[]") || t["lookup_by"].asString.startsWith("unit")) &&
                (tags.isEmpty() || st.textbookCoursewares(t["id"].asLong).any { cw -> st.coursewareTags(cw).containsAll(tags) })
        }))
    }

    /** account.Courseware list of a textbook (textbook_id), narrowed by tag_list[]. */
    r.get("/v3/teachers/coursewares") { c ->
        val textbookId = c.param("textbook_id")?.toLongOrNull()
        val tags = c.params("tag_list[]")
        jsonReply(toJson(st.seed.coursewares.map { it.asJsonObject }
            .filter { textbookId == null || it["textbook_id"].asLong == textbookId }
            .filter { cw -> st.coursewareTags(cw).containsAll(tags) }
            .take(c.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
            .map { st.teacherCoursewareJson(it) }))
    }

    /** account.Courseware2 list: the homeworks the class (clazz_id) was given from a textbook (textbook_id). */
    r.get("/v3/teachers/homeworks") { c ->
        val clazzId = c.param("clazz_id")?.toLongOrNull()
        val textbookId = c.param("textbook_id")?.toLongOrNull()
        jsonReply(toJson(st.seed.workathons.filter { it.teacherId == c.user.id && it.archivedAt == null && (clazzId == null || it.clazzId == clazzId) }
            .flatMap { st.workathonJson(it).getAsJsonArray("homeworks").map { h -> h.asJsonObject } }
            .filter { h -> textbookId == null || st.courseware(h["courseware_id"].asLong)!!["textbook_id"].asLong == textbookId }))
    }

    /**
     * Publishes the homeworks (homeworks_attributes[i][courseware_id|partition_id]) to whole classes
     * (clazz_ids[]) and to picked students (studentship_ids[]): one workathon per class. Answers the
     * account.Workathon list.
     */
    r.post("/v3/teachers/batch_workathons") { c ->
        val teacherships = st.seed.teacherships.filter { it.teacherId == c.user.id }
        val homeworks = generateSequence(0) { it + 1 }.takeWhile { c.has("homeworks_attributes[$it][courseware_id]") }
            .map { i -> (st.courseware(c.param("homeworks_attributes[$i][courseware_id]")!!.toLong()) ?: throw notFound()) to
                c.param("homeworks_attributes[$i][partition_id]")?.toLongOrNull() }.toList()
        val picked = c.params("studentship_ids[]").map { id -> st.seed.studentships.firstOrNull { it.id.toString() == id } ?: throw notFound() }
        val targets = c.params("clazz_ids[]").map { it.toLong() to null } + picked.groupBy { it.clazzId }.map { (k, v) -> k to v.map { it.studentId } }
        val published = c.param("published_at")?.let { parseLocal(it) } ?: st.now()
        val deadline = c.param("deadline_at")?.let { parseLocal(it) }
        val v = Validation()
        v.check(homeworks.isNotEmpty(), "homeworks", "不能为空")
        v.check(targets.isNotEmpty(), "clazz_ids", "不能为空")
        v.check(deadline != null && deadline.isAfter(st.now()), "deadline_at", "必须晚于当前时间")
        v.raiseIfAny()
        val subjectId = st.seed.textbooks.map { it.asJsonObject }.first { it["id"].asLong == homeworks.first().first["textbook_id"].asLong }["subject_id"].asLong
        val created = targets.map { (clazzId, studentIds) ->
            if (teacherships.none { it.clazzId == clazzId }) throw notFound()
            var nextHomeworkId = st.nextId(st.seed.workathons.flatMap { w -> w.homeworks.map { it.id } })
            Workathon(st.nextId(st.seed.workathons.map { it.id }), clazzId, subjectId, c.user.id, c.param("stage") ?: "home",
                c.param("remark")?.takeIf { it.isNotEmpty() }, iso(published), iso(deadline!!),
                homeworks.map { (cw, partition) -> Homework(nextHomeworkId++, cw["id"].asLong, partition, c.param("allow_display_correct") == "true") }, studentIds)
                .also { st.seed.workathons.add(it) }
        }
        jsonReply(toJson(created.map { st.workathonJson(it) }))
    }

    // ---- student groups ----

    r.get("/v3/teachers/clazzes/{clazz}/studentships") { c ->
        val clazzId = st.taughtClazz(c)
        jsonReply(toJson(st.seed.studentships.filter { it.clazzId == clazzId }.map { st.studentRefJson(it) }))
    }

    r.get("/v3/teachers/clazzes/{clazz}/groups") { c ->
        val clazzId = st.taughtClazz(c)
        jsonReply(toJson(st.seed.groups.filter { it.clazzId == clazzId }.map { st.groupJson(it) }))
    }

    r.post("/v3/teachers/clazzes/{clazz}/groups") { c ->
        val clazzId = st.taughtClazz(c)
        val g = ClazzGroup(st.nextId(st.seed.groups.map { it.id }), clazzId, c.user.id)
        st.fillGroup(c, g)
        st.seed.groups.add(g)
        jsonReply(st.groupJson(g))
    }

    r.patch("/v3/teachers/clazzes/{clazz}/groups/{group}") { c ->
        val g = st.group(c)
        st.fillGroup(c, g)
        jsonReply(st.groupJson(g))
    }

    r.delete("/v3/teachers/clazzes/{clazz}/groups/{group}") { c ->
        val g = st.group(c)
        st.seed.groups.remove(g)
        jsonReply(st.groupJson(g))
    }
}

/** "yyyy-MM-dd HH:mm" as the app sends it, read in the server's zone (UTC+8). */
fun parseLocal(s: String) = LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atOffset(ZoneOffset.ofHours(8))

/** The users a workathon is for: its picked students, else every student of its class. */
fun ServerState.targetIds(w: Workathon): List<Long> = w.studentIds ?: seed.studentships.filter { it.clazzId == w.clazzId }.map { it.studentId }

fun ServerState.finishedCount(w: Workathon, h: Homework): Int = targetIds(w).count { homeworkPaper(h.id, it)?.finishedAt != null }

fun ServerState.textbookCoursewares(textbookId: Long): List<JsonObject> =
    seed.coursewares.map { it.asJsonObject }.filter { it["textbook_id"].asLong == textbookId }

/** A courseware's tags and that of its unit ("unit-<id>"). */
fun ServerState.coursewareTags(cw: JsonObject): List<String> =
    cw.getAsJsonArray("tag_list").map { it.asString } + listOfNotNull(cw["unit_id"]?.let { "unit-${it.asLong}" })

/** account.Courseware (tagged by "type"), with its textbook's name and, for a test paper, its partitions. */
fun ServerState.teacherCoursewareJson(cw: JsonObject): JsonObject = cw.deepCopy().apply {
    add("tag_list", toJson(coursewareTags(cw)))
    add("textbook_name", seed.textbooks.map { it.asJsonObject }.first { it["id"].asLong == cw["textbook_id"].asLong }["name"])
    seed.testPapers.map { it.asJsonObject }.firstOrNull { it["courseware_id"]?.asLong == cw["id"].asLong }?.let { paper ->
        add("total_score", paper["total_score"])
        add("partitions", toJson(paper.getAsJsonArray("partitions").map { p ->
            obj("id" to p.asJsonObject["id"], "name" to p.asJsonObject["name"], "total_score" to paper["total_score"], "estimate_time" to 0)
        }))
    }
}

/** The {clazz} of the call, which the caller must teach. */
fun ServerState.taughtClazz(c: Call): Long =
    c.pathId("clazz").takeIf { id -> seed.teacherships.any { it.teacherId == c.user.id && it.clazzId == id } } ?: throw notFound()

fun ServerState.group(c: Call): ClazzGroup {
    val clazzId = taughtClazz(c)
    return seed.groups.firstOrNull { it.id == c.pathId("group") && it.clazzId == clazzId } ?: throw notFound()
}

/** Sets name and studentship_ids[] (studentships of the group's class) from the call. */
fun ServerState.fillGroup(c: Call, g: ClazzGroup) {
    val name = c.param("name")?.trim()
    if (name.isNullOrEmpty()) invalid("name" to "不能为空")
    val ids = c.params("studentship_ids[]").map { id -> seed.studentships.firstOrNull { it.id.toString() == id && it.clazzId == g.clazzId }?.id ?: throw notFound() }
    g.name = name
    g.studentshipIds = ids.toMutableList()
}

/** account.StudentRef: the studentship with its student. */
fun ServerState.studentRefJson(s: Studentship) = obj("id" to s.id, "student" to obj("id" to s.studentId, "name" to userById(s.studentId)!!.name))

/** account.Classroom. */
fun ServerState.groupJson(g: ClazzGroup) = obj("id" to g.id, "name" to g.name, "teacher_id" to g.teacherId,
    "studentships" to g.studentshipIds.mapNotNull { id -> seed.studentships.firstOrNull { it.id == id } }.map { studentRefJson(it) })
