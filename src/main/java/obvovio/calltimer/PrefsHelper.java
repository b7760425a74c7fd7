/*
 * Reads the boolean sp_tl_cl_id_act from the same preferences file as NumberingFactory, returning
 * false when it is absent.
 */
package obvovio.calltimer;

import android.content.Context;

public class PrefsHelper {

    public static boolean isActivated(Context context) {
        return context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getBoolean("sp_tl_cl_id_act", false);

    }
}
