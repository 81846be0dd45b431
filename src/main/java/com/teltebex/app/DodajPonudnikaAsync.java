package com.teltebex.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;

/**
 * Asynctask namenjen dodajanju ponudnika v webservisu
 */
public class DodajPonudnikaAsync extends AsyncTask<Void, Void, Void> {
    // klicani objekti
    WebServiceCvetko ws;
    DatabaseHandler dh;
    Context context;
    Handler mHandler;
    NoTextProgressDialog progressdialog;
    Ponudnik ponudnik;
    CheckBox chkbx;

    public DodajPonudnikaAsync(Context c, Ponudnik ponudnik, Handler h) {
        this.context = c;
        this.ponudnik = ponudnik;
        // The database handler is opened here so that onPostExecute can store the result on the
        // main thread.
        dh = new DatabaseHandler(context);
        mHandler = h;
    }

    @Override
    public void onPreExecute() {
        // progress dialog
        progressdialog = NoTextProgressDialog.show(context, "", context.getString(R.string.obdelujem), true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ws = new WebServiceCvetko(context);
        // The network call runs off the main thread. A null result means the call failed, and the
        // provider passed in is overwritten by it.
        ponudnik = ws.addProdajalecKupcu(Globals.uporabnik, ponudnik);
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        Message m = new Message();
        m.arg1 = 0;
        if (ponudnik != null) {
            // what is 1 on success and 0 on failure. arg1 is always 0. The message is sent before
            // the provider is stored locally.
            m.what = 1;
            mHandler.sendMessage(m);

            // dodaj ponudnika v bazo
            dh.addPonudnik(ponudnik);
            Globals.uporabnik.addPonudnik(ponudnik);
        } else {
            m.what = 0;
            mHandler.sendMessage(m);
            // The error shown is the one recorded by this same WebServiceCvetko instance during
            // doInBackground.
            ws.error.show(context);
        }
        // close dh
        dh.close();
        // zapri dialog
        progressdialog.dismiss();
    }
}
