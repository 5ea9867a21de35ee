package com.ll100.leaf.ui.teacher_homework

/**
 * Marker event with no fields, posted when a published workathon changes; subscribed lists reload
 * from the first page.
 */
class WorkathonUpdatedEvent {}
