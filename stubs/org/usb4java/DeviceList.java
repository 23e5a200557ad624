// Stand-in for the Unitor8 MkII behind the usb4java API, for runs and tests without the interface.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
    final List<Device> devices = new ArrayList<>();

    @Override
    public Iterator<Device> iterator() { return devices.iterator(); }
}
