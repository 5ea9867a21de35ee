package com.ll100.leaf.ui.teacher_cart

/**
 * Posted on EventBus when the questions in the cart change; carries no fields.
 */
class AmountChangeEvent
