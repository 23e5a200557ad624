/*
 * One decoded message for display; channel is 0 for system messages.
 */
package de.pelvavan.midi;

public record MidiEvent(int port, String event, int channel, String data, byte[] rawMidi) {}
