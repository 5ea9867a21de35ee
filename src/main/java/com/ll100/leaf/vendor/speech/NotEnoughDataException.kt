package com.ll100.leaf.vendor.speech

/**
 * The engine heard too little audio to score (error code 53001).
 */
class NotEnoughDataException : Exception("录音数据不足")
