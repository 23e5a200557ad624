/*
 * Receives each complete channel message's bytes with its source port.
 */
package de.pelvavan.midi;

@FunctionalInterface public interface RawMidiSink { void onChannelMessage(int port, byte[] message); }
