package com.solvodex

/**
 * Turns the bytes that a MidiReceiver gets into note-on and note-off messages. Running status,
 * messages split across calls and real-time bytes between a message's bytes are handled; every
 * other message is consumed with its data bytes and gives nothing.
 */
class PianoMidiParser(private val onMessage: (PianoMidiMessage) -> Unit) {
  private var status = 0
  private val data = IntArray(2)
  private var received = 0
  // Data bytes that the current status takes; -1 while data bytes are skipped (SysEx, no status).
  private var needed = -1

  fun parse(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
    for (index in offset until offset + count) {
      val byte = msg[index].toInt() and 0xFF
      when {
        // Real-time bytes (0xF8 to 0xFF) may sit inside another message; they change neither the
        // status nor the count of data bytes.
        byte >= 0xF8 -> Unit
        byte >= 0x80 -> {
          status = byte
          received = 0
          needed = dataLength(byte)
        }
        // Data bytes with no status, or inside SysEx, land here and are dropped.
        needed > 0 -> {
          data[received++] = byte
          if (received == needed) {
            received = 0
            // System common messages leave no running status behind.
            if (status >= 0xF0) needed = -1
            // Only 0x80 to 0x9F, note-off and note-on on any channel; status stays set for running
            // status.
            if (status and 0xE0 == 0x80) emit(timestamp)
          }
        }
      }
    }
  }

  fun reset() {
    status = 0
    received = 0
    needed = -1
  }

  private fun emit(timestamp: Long) {
    // A note-on with velocity 0 is reported as noteOff.
    val noteOn = status and 0xF0 == 0x90 && data[1] > 0
    // The timestamp goes from nanoseconds to milliseconds: 2_500_000 gives 2.5.
    onMessage(
      PianoMidiMessage(
        if (noteOn) "noteOn" else "noteOff",
        data[0],
        data[1],
        status and 0x0F,
        timestamp / 1_000_000.0
      )
    )
  }

  private fun dataLength(status: Int) = when (status and 0xF0) {
    0xC0, 0xD0 -> 1
    0xF0 -> when (status) {
      0xF1, 0xF3 -> 1
      0xF2 -> 2
      else -> -1
    }
    else -> 2
  }
}
