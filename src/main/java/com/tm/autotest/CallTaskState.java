/*
 * Extends the network snapshot with call details: the numbers involved, the SIM call state at
 * start and end, and the start and end times, each -1 until recorded. Both string forms append
 * these after the base fields, one entry per number, e.g. numbers {"111"} yields |111|<start
 * state>|<end state>|<start>|<end>.
 */
package com.tm.autotest;

import com.tm.common.DateUtil;

class CallTaskState extends NetworkSnapshot {
    int callStateStart = -1;
    int callStateEnd = -1;


    String[] numbers = new String[]{""};
    long startTimestamp = -1;
    long endTimestamp = -1;

    CallTaskState(AutoTask task) {
        super(task);
    }

    @Override
    void captureFrom(AutoTask task) {
        // Adds nothing to the base capture; CallGenerator sets the call fields.
        super.captureFrom(task);
    }

    @Override
    String toPipeString() {
        StringBuilder sb = toPipeBuilder();

        for (String number : numbers) {
            sb.append("|");
            sb.append(number);
        }

        sb.append("|");
        sb.append(callStateStart);

        sb.append("|");
        sb.append(callStateEnd);

        sb.append("|");
        sb.append(DateUtil.formatTimestamp(startTimestamp));

        sb.append("|");
        sb.append(DateUtil.formatTimestamp(endTimestamp));

        return sb.toString();
    }

    @Override
    String toSemicolonString() {
        StringBuilder sb = toSemicolonBuilder();

        // This form writes the timestamps raw rather than formatted.
        for (String number : numbers) {
            sb.append(";");
            sb.append(number);
        }

        sb.append(";");
        sb.append(callStateStart);

        sb.append(";");
        sb.append(callStateEnd);

        sb.append(";");
        sb.append(startTimestamp);

        sb.append(";");
        sb.append(endTimestamp);

        return sb.toString();
    }
}
