/*
 * Declares an entity type that adds no members to BaseEntity.
 */
package com.ll100.leaf.model

class ModelStub : BaseEntity()
