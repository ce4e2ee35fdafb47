/*
 * Feeds byte sequences to PianoMidiParser and turns each message into one string of type, note,
 * velocity, channel and timestamp in milliseconds, so whole sequences can be compared at once.
 */
package com.solvodex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;

public class PianoMidiParserTest {
  private final List<String> notes = new ArrayList<>();
  private final PianoMidiParser parser = new PianoMidiParser(message -> {
    notes.add(message.getType() + " " + message.getNote() + " " + message.getVelocity() + " ch"
        + message.getChannel() + " @" + message.getTimestamp());
    return Unit.INSTANCE;
  });

  private void parse(long timestamp, int... bytes) {
    // The bytes sit at index 1 with a spare zero on each side, so offset and count must select
    // exactly them.
    byte[] message = new byte[bytes.length + 2];
    for (int i = 0; i < bytes.length; i++) message[i + 1] = (byte) bytes[i];
    parser.parse(message, 1, bytes.length, timestamp);
  }

  @Test
  public void runningStatusAndVelocityZeroGiveEveryNote() {
    // 0x93 sets channel 3; 64 90 and 60 0 reuse it by running status, velocity 0 reads as noteOff,
    // and 0x80 gives channel 0; 2,500,000 ns is 2.5 ms.
    parse(2_500_000, 0x93, 60, 100, 64, 90, 60, 0, 0x80, 64, 40);

    assertEquals(List.of("noteOn 60 100 ch3 @2.5", "noteOn 64 90 ch3 @2.5",
        "noteOff 60 0 ch3 @2.5", "noteOff 64 40 ch0 @2.5"), notes);
  }

  @Test
  public void splitMessageIsJoinedAndResetDropsPartialAndRunningStatus() {
    parse(1_000_000, 0x90, 60);
    parse(2_000_000, 100);
    assertEquals(List.of("noteOn 60 100 ch0 @2.0"), notes);

    parse(3_000_000, 0x90, 62);
    parser.reset();
    // After reset, 64 and 100 have no status and are dropped until 0x91 starts a new note.
    parse(4_000_000, 64, 100, 0x91, 65, 100);
    assertEquals(List.of("noteOn 60 100 ch0 @2.0", "noteOn 65 100 ch1 @4.0"), notes);
  }

  @Test
  public void realTimeBytesAreSkippedAndOtherMessagesGiveNothing() {
    // 0xF8 and 0xFE inside the note are skipped; SysEx bytes up to 0xF7 and the data of 0xF2, 0xF1
    // and 0xF3 are consumed, and 0xF3 leaves no running status, so 61 and 62 are dropped.
    parse(0, 0x90, 0xF8, 60, 0xFE, 100,
        0xB0, 64, 127, 0xC0, 5, 0xE0, 0, 64, 0xD0, 30, 0xA0, 60, 20,
        0xF0, 0x43, 60, 100, 0xF7, 0xF2, 60, 100, 0xF1, 60, 0xF3, 60, 61, 62, 0x90, 62, 0, 0xFF);

    assertEquals(List.of("noteOn 60 100 ch0 @0.0", "noteOff 62 0 ch0 @0.0"), notes);
  }
}
