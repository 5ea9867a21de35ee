package com.ll100.leaf

import com.ll100.leaf.model.BaseModel

/**
 * Represents the key to retrieve a specific unit in a specific unit-module in a specific schoolbook.
 */
class UnitKey(val schoolbookId: Long, val unitModuleId: Long, val unitId: Long) : BaseModel()
