package com.ll100.leaf.ui.teacher_cart

/**
 * Posted on EventBus after a test paper is composed from the cart; carries no fields.
 */
class TestPaperCreatedEvent
