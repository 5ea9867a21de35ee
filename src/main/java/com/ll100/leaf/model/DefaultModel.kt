/*
 * A concrete subclass of User that adds no members of its own.
 */
package com.ll100.leaf.model

class DefaultModel: User()
