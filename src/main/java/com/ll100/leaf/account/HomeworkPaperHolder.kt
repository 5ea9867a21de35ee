/*
 * Wraps a nullable HomeworkPaper so that an absent paper can still be passed around as a model.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class HomeworkPaperHolder(var homeworkPaper: HomeworkPaper?) : BaseModel()
