package com.tm.l.b.probe;

/**
 * The command ServiceProbe runs to find out whether the radio interface layer (RIL) log can be
 * read: it prints the last line of the radio log buffer and exits, and prints nothing when that
 * buffer is not readable for the app.
 */
class RilLogTrace {

    static final String[] logCommand = {"logcat", "-b", "radio", "-d", "-t", "1"};
}
