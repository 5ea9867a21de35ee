package com.ll100.leaf.model

/**
 * Reading courseware ("reference"); isReference tests for this type.
 */
class ReferenceText : Courseware2()
