package com.ll100.leaf.model

/**
 * Marker interface; it declares no members.
 */
interface Mappable
