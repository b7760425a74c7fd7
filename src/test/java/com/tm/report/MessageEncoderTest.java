package com.tm.report;

import com.tm.common.DataCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageEncoderTest {

    @Test
    public void decodeUndoesTheWireFormatAndPassesPlainReplies() {
        String text = "OptInOut{1|x|y}push{msg{äöü #$b1$#}}";
        assertEquals(text, DataCodec.decode(MessageEncoder.encodeForStorage(text)));
        assertEquals("{\"status\":100,\"length\":2048}", DataCodec.decode("{\"status\":100,\"length\":2048}"));
    }
}
