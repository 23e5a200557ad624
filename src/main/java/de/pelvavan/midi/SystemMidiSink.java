/*
 * Receives complete SysEx and system common messages with their port.
 */
package de.pelvavan.midi;

@FunctionalInterface
public interface SystemMidiSink {
    void onSystemMessage(int port, byte[] message);
}
