package com.solvodex

/** A key pressed or released on the keyboard; timestamp is in milliseconds of System.nanoTime. */
class PianoMidiMessage(
  val type: String,
  val note: Int,
  val velocity: Int,
  val channel: Int,
  val timestamp: Double
)
