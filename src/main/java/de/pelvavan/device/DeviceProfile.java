/*
 * Describes a device: id, display name, port and available commands.
 */
package de.pelvavan.device;

import java.util.List;

public interface DeviceProfile {
    String id();
    String name();
    int port();
    List<DeviceCommand> commands();
}
