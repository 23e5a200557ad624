// Stand-in for the Unitor8 MkII behind the usb4java API, for runs and tests without the interface.
package org.usb4java;

public final class Device {
}
