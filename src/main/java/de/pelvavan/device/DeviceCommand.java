/*
 * Names a switchable command with its raw on and off messages.
 */
package de.pelvavan.device;

public record DeviceCommand(String id, String label, byte[] onMessage, byte[] offMessage) {}
