/*
 * Payload of a message, able to write itself into a buffer and report its byte size.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

abstract class MpixdData {

    abstract public void toByteBuffer(ByteBuffer bb);

    abstract public int size();

}
