package com.ll100.leaf.ui.student_homework

/**
 * EventBus signal posted when a test-paper homework screen closes after its result was shown;
 * it carries no data.
 */
class QuestionPage
