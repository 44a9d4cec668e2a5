package com.norvirix.yiyudevice.data

// t is the sample time; a, b and c are the three current readings
data class CurrentSample(
    val t: Long,
    val a: Double,
    val b: Double,
    val c: Double
)
