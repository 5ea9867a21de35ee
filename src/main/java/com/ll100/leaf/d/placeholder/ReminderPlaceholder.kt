/*
 * Declares ReminderPlaceholder, an empty class with no members or behavior.
 */
package com.ll100.leaf.d.placeholder

class ReminderPlaceholder
