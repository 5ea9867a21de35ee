/*
 * Holds a user's counts of unread notices and unfinished homeworks, an optional primary school and
 * class, and replaceable event properties.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel
import java.util.HashMap

class UserProfile2 : BaseModel(), HasEventProps {

  var unreadedNoticesCount = 0
  var unfinishedHomeworksCount = 0

  var primarySchool: SubjectInfo? = null
  var primaryClazz: Clazz? = null

  override var eventProps: Map<String, Any> = HashMap()
}
