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
        // Non-ASCII letters and nested braces must survive both round trips.
        String text = "OptInOut{1|x|y}push{msg{äöü #$b1$#}}";
        // With these flags the decoded text starts with a header: the id in lower-case hex without
        // its leading zero, and the message type as t{4}.
        assertEquals("tx{c{7012c01}t{4}}" + text, DataCodec.decode(MessageEncoder.encode(text, true, true, false, null,
                0x07012C01, ReportConfig.MessageType.HEART_BEAT_ON)));
        // With all flags off, no header comes before the text.
        assertEquals(text, DataCodec.decode(MessageEncoder.encode(text, false, false, false, null, 0, null)));
        assertEquals(text, MessageEncoder.decodeFromStorage(MessageEncoder.encodeForStorage(text)));
        // a plain reply whose letters and digits alone would pass for Base64
        assertEquals("{\"status\":100,\"length\":2048}", DataCodec.decode("{\"status\":100,\"length\":2048}"));
    }
}
