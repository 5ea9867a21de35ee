/*
 * Carries no data; posting it makes WorkathonListFragment reload its first page.
 */
package com.ll100.leaf.ui.teacher_homework

class WorkathonPublishedEvent {}
