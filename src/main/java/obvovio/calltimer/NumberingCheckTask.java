/*
 * Runs the numbering check as an AsyncTask. A non-cancelable dialog appears on the UI thread, the
 * rule lookup and data import run in the background, and the result dismisses the dialog and
 * reaches the listener. finishCheck relies on the dialog set in onPreExecute.
 */
package obvovio.calltimer;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.calltimer.full.R;

import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.Numbering.NumberingListener;

public class NumberingCheckTask extends AsyncTask<Void, Integer, Boolean> {

    protected Context context;
    private AlertDialog progressDialog;
    private NumberingListener listener;

    public NumberingCheckTask(Context context, NumberingListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_create_pnn, null);

        // Non-cancelable dialog shown while the numbering data is prepared
        progressDialog = new AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkNumbering(params);
    }

    @Override
    protected void onPostExecute(Boolean supported) {
        finishCheck(supported);
    }

    protected Boolean checkNumbering(Void... params) {
        NumberingFactory.NumberingRule rule = NumberingFactory.getRule(context);
        // The && short-circuit means importData runs only for supported countries.
        if (rule.isSupported() && rule.importData()) {
            return true;
        }
        return false;
    }

    protected void finishCheck(Boolean supported) {
        super.onPostExecute(supported);

        progressDialog.dismiss();

        // The listener receives false both for unsupported countries and for failed imports.
        listener.onChanged(supported);
    }
}
