package com.tm.calllog;

/**
 * The call type written as CT: the kind of call in the low bits (1 with a pre-call phase, 2
 * without) plus single flag bits, such as bit 10 for a call without an in-call phase.
 */
class CtFlags {

    /**
     * Low bits for the kind of call (1 or 2); getValue ORs it with the flag bits, so flag bits
     * must stay above it.
     */
    private int callFlag;
    private int flags;

    /** Replaces the kind of call. */
    void setCallFlag(int callFlag) {
        this.callFlag = callFlag;
    }

    /** Sets bit number bit; bits once set stay set. */
    void setFlag(int bit) {
        // Java masks the shift to 5 bits, so bit must be 0 to 31. For example, setFlag(10) with
        // kind 2 gives 1024 | 2 = 1026.
        flags |= 1 << bit;
    }

    int getValue() {
        return flags | callFlag;
    }
}
