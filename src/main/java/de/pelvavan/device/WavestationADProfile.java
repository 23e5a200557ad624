/*
 * Supplies a fixed device profile bound to port 26 with two switchable commands. Each command
 * carries a pair of SysEx messages, one to send for on and one for off. The command list is built
 * once per instance and returned as is.
 */
package de.pelvavan.device;

import java.util.List;

public final class WavestationADProfile implements DeviceProfile {
    public static final int PORT = 26;
    /**
     * List.of makes the list unmodifiable, so callers cannot alter the commands.
     */
    private final List<DeviceCommand> commands = List.of(
            new DeviceCommand("pc_send", "Program Change Send",
                    b(0xF0,0x42,0x30,0x28,0x41,0x0D,0,0x31,0,0xF7),
                    b(0xF0,0x42,0x30,0x28,0x41,0x0D,0,0x30,0,0xF7)),
            new DeviceCommand("cc_send", "Controllers CC Send",
                    b(0xF0,0x42,0x30,0x28,0x41,0x10,0,0x31,0,0xF7),
                    b(0xF0,0x42,0x30,0x28,0x41,0x10,0,0x30,0,0xF7)));
    /**
     * Narrows each int to a byte; values above 0x7F such as 0xF0 keep their bit pattern but become
     * negative Java bytes.
     */
    private static byte[] b(int...v) { byte[] o=new byte[v.length]; for(int i=0;i<v.length;i++) o[i]=(byte)v[i]; return o; }
    @Override public String id() { return "korg-wavestation-ad"; }
    @Override public String name() { return "Korg Wavestation A/D"; }
    @Override public int port() { return PORT; }
    @Override public List<DeviceCommand> commands() { return commands; }
}
