/*
 * Stores one ticket (type, task id and task init) in app preferences and reads it back. Passing
 * null to save removes all three keys. load returns null unless all three keys hold a value other
 * than -1.
 */
package com.tm.autotest;

import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

public class CallTicket {

	public static enum TicketType {
		MANUAL,
		AUTOMATIC;
	}

	public TicketType type = TicketType.MANUAL;
	public long taskId = 0;
	public long taskInit = 0;

	public static void save(CallTicket ticket) {
		PrefsEditor editor = new PrefsEditor();
		if (ticket != null) {
			// The enum is stored by ordinal, so reordering the TicketType constants changes what
			// previously saved values load as.
			editor.put("CALL_TICKET_TYPE", ticket.type.ordinal());
			editor.put("CALL_TICKET_TASK_ID", ticket.taskId);
			editor.put("CALL_TICKET_TASK_INIT", ticket.taskInit);
		} else {
			editor.remove("CALL_TICKET_TASK_ID");
			editor.remove("CALL_TICKET_TYPE");
			editor.remove("CALL_TICKET_TASK_INIT");
		}
		editor.apply();
	}

	public static CallTicket load() {
		int type = AppPrefs.getInt("CALL_TICKET_TYPE", -1);
		long taskId = AppPrefs.getLong("CALL_TICKET_TASK_ID", -1L);
		long taskInit = AppPrefs.getLong("CALL_TICKET_TASK_INIT", -1L);
		// A field saved as -1 cannot be told apart from a missing key, so such a ticket loads as
		// null.
		if (type != -1 && taskId != -1 && taskInit != -1) {
			CallTicket ticket = new CallTicket();
			ticket.type = TicketType.values()[type];
			ticket.taskId = taskId;
			ticket.taskInit = taskInit;
			return ticket;
		}
		return null;
	}
}
