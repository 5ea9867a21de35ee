/*
 * Declares an empty marker interface with no members to implement.
 */
package com.ll100.leaf.ui.common.testable

interface TestableMarker
