/*
 * Carries no data; posted on EventBus after a cart question is removed.
 */
package com.ll100.leaf.ui.teacher_cart

class QuestionBoxRemovedEvent {

}
