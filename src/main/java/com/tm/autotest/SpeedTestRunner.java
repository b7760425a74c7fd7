/*
 * Subclass of NetworkSnapshot that only passes its AutoTask to the superclass constructor.
 */
package com.tm.autotest;

class SpeedTestRunner extends NetworkSnapshot
{

    SpeedTestRunner(AutoTask task)
    {
        super(task);
    }

}
