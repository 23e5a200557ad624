// Stand-in for the Unitor8 MkII behind the usb4java API, for runs and tests without the interface.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class BufferUtils {
    private BufferUtils() {
    }

    public static ByteBuffer allocateByteBuffer(int size) { return ByteBuffer.allocateDirect(size); }

    public static IntBuffer allocateIntBuffer() { return IntBuffer.allocate(1); }
}
