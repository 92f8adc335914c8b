// Stand-in for the gateway's body buffer: wraps a Netty ByteBuf, with the members the policies call.
package io.gravitee.gateway.api.buffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * This stub is a final class over one Netty buffer, whereas the gateway's Buffer is an interface
 * whose static factories delegate to a buffer factory.
 */
public final class Buffer {

    private final ByteBuf nativeBuffer;

    private Buffer(ByteBuf nativeBuffer) {
        this.nativeBuffer = nativeBuffer;
    }

    public static Buffer buffer() {
        return new Buffer(Unpooled.buffer());
    }

    public static Buffer buffer(String content) {
        return buffer(content.getBytes(StandardCharsets.UTF_8));
    }

    public static Buffer buffer(byte[] content) {
        return new Buffer(Unpooled.wrappedBuffer(content));
    }

    public Buffer appendBuffer(Buffer other) {
        nativeBuffer.writeBytes(other.nativeBuffer.duplicate());
        return this;
    }

    public ByteBuf getNativeBuffer() {
        return nativeBuffer;
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[nativeBuffer.readableBytes()];
        nativeBuffer.getBytes(nativeBuffer.readerIndex(), bytes);
        return bytes;
    }

    public int length() {
        return nativeBuffer.readableBytes();
    }

    @Override
    public String toString() {
        return toString(StandardCharsets.UTF_8);
    }

    public String toString(Charset charset) {
        return nativeBuffer.toString(charset);
    }
}
