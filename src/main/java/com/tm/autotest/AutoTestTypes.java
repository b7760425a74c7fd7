/*
 * Groups the enums for auto test status, run-condition results and task types. Each constant
 * carries a fixed int code.
 */
package com.tm.autotest;

public class AutoTestTypes
{
    public enum TaskStatus
    {
        INIT(0),
        SUCCESS(1),
        BLOCKED(2),
        EXTERNAL_TIMEOUT(3),
        RUN_CONDITION_FAILED(4),
        INNER_EXCEPTION(5),
        UNDEFINED(6);

        private final int code;

        TaskStatus(int code)
        {
            this.code = code;
        }

        /**
         * The explicit code stays the same if constants are reordered, unlike ordinal().
         */
        public int getCode()
        {
            return code;
        }

    }

    public enum ConditionResult
    {
        PASSED(0),
        FAILED_REASON_BATTERY_LEVEL(1),
        FAILED_REASON_PLUGGED_STATE(2),
        FAILED_REASON_RADIO_OFF(3),
        FAILED_PERMISSION_REQUIRED(4),
        FAILED_DATA_TRANS_NETWORK_TYPE(5),
        FAILED_DATA_TRANS_DELAY(6),
        UNDEFINED(7);

        private final int code;

        ConditionResult(int code)
        {
            this.code = code;
        }

    }

    public enum TaskType
    {
        UNDEFINED(0),
        AUTOSPEEDTEST(1),
        CALLEVENT(2),
        DATA_TRANSMISSION_TASK(3);

        private final int code;

        TaskType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        /**
         * Maps a stored code back to a TaskType. Any code outside 0 to 3, such as 9 or -1, yields
         * UNDEFINED instead of throwing.
         */
        public static TaskType fromCode(int code)
        {
            switch (code)
            {
                case (0):
                    return UNDEFINED;
                case (1):
                    return AUTOSPEEDTEST;
                case (2):
                    return CALLEVENT;
                case (3):
                    return DATA_TRANSMISSION_TASK;
                default:
                    return UNDEFINED;
            }
        }

    }

}
