/*
 * Marker type with no members.
 */
package com.ll100.leaf.ui.common.testable

interface Testable
