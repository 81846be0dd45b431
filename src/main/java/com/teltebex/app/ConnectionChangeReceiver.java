/*
 * Responds to a broadcast by checking for a network. When one is present, it runs doWork on an
 * AsyncTask background thread and posts a notification on the main thread if that work reports a
 * change. doWork reads the stored user and its saved hits through DatabaseHandler, and fetches
 * user data from WebServiceCvetko when the stored id is -1. It then sends each saved hit to the
 * service with stemplajPotrditev. Responses update the stored Ponudnik and Kartica records. The
 * context field is set in onReceive and must be set before isOnline, doWork or createNotification
 * run.
 */
package com.teltebex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    int NOTIFICATION_SERVICE;
    public Context context;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Kept in a field because the background work and the notification use it after onReceive
        // returns.
        this.context = context;
        if(isOnline())
        {
            Log.d("ConnectionChangeReceiver", "Online, working.");
            AsyncTask task = new AsyncTask()
            {
                // Written in doInBackground and read in onPostExecute; if doWork throws, it stays
                // false and no notification is shown.
                boolean notification = false;

                @Override
                protected Object doInBackground(Object[] params)
                {
                    try
                    {
                        notification = doWork();
                    }

                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object result)
                {
                    if(notification)
                        createNotification();
                }
            };

            task.execute();


        }

    }

    private boolean doWork()
    {
        boolean notification = false;
        DatabaseHandler dh = new DatabaseHandler(context);
        Uporabnik uporabnik = dh.getUporabnik();
        // Hits are read using the stored id before any user lookup below, so they stay keyed by
        // that id, which may be -1.
        ArrayList<Object[]> hiti = dh.getAllHits((int)uporabnik.getId());

        WebServiceCvetko ws = new WebServiceCvetko(context);

        // With a stored email and password the user is fetched by login, with an email and an
        // empty password by the FB lookup, and otherwise by phone id.
        if(uporabnik.getId() == -1)
        {
            if(uporabnik.getEmail().length() > 0 && uporabnik.getGeslo().length() > 0)
                uporabnik = ws.getUserDataByLogin(uporabnik.getEmail(), uporabnik.getGeslo());
            else if(uporabnik.getEmail().length() > 0 && uporabnik.getGeslo().length() < 1)
                uporabnik = ws.getUserDataByFB(uporabnik.getEmail());
            else
                uporabnik = ws.getUserDataByPhoneId(uporabnik.getId_telefon());

            if(uporabnik == null)
            {
                dh.close();
                return false;
            }

            // Local data is cleared and replaced by the fetched user and its Ponudnik list.
            dh.removeAll();
            dh.adduporabnik(uporabnik);

            if(uporabnik.getPonudniki() != null)
            {

                for(int i =0; i<uporabnik.getPonudniki().size(); i++)
                {
                    dh.addPonudnik(uporabnik.getPonudniki().get(i));
                }
            }

        }

        // A null list ends the work with no notification; an empty list runs the loop zero times
        // and also returns false.
        if(hiti == null)
        {
            dh.close();
            return false;
        }


        for(Object[] hit : hiti)
        {
            // Hit fields by index: 0 is the key used for removal, 1 and 2 are sent to the service,
            // and 4 is the buyer id.
            String idkupec = (String) hit[4];

            // Hits saved without a known user id get the current user's id
            if(idkupec.contains("-1"))
                idkupec = String.valueOf((int) uporabnik.getId());

            // A non-null result carries a card id at index 1, its new balance at index 2 and an
            // optional Ponudnik at index 3.
            Object[] result = ws.stemplajPotrditev((String) hit[1], idkupec, (String) hit[2]);

            if (result != null)
            {

                // Provider data, when returned, is updated together with its cards, or stored
                // when it is not held yet, before the single card's balance is set.
                if (result[3] != null)
                {
                    // An update count of 0 is taken to mean no stored row exists yet, so the
                    // Ponudnik is inserted instead.
                    if (dh.updatePonudnik((Ponudnik) result[3]) == 0)
                        dh.addPonudnik((Ponudnik) result[3]);

                    for (Kartica k : ((Ponudnik) result[3]).getKartice())
                        dh.updateKartica(k);

                }

                Kartica k = dh.getKartica((Integer) result[1]);
                k.setStanje((Integer) result[2]);

                dh.updateKartica(k);

                notification = true;
            }

            // Removal does not depend on the result. When the error code is "0", "3" or "1", the
            // hit is deleted. With any other code it stays stored and is sent again on a later
            // broadcast.
            if(ws.error.code == "0" || ws.error.code == "3"||ws.error.code == "1")
                dh.removeHit((String) hit[0]);

        }

        dh.close();

        return notification;
    }

    /**
     * Posts with id 0, so each new notification replaces the previous one. The empty Intent gives
     * the tap no target, and auto-cancel clears the notification once it is tapped.
     */
    public void createNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notif = new Notification(
                R.drawable.hit_small,
                "Loyal HIT",
                System.currentTimeMillis()
        );

        notif.flags |= Notification.FLAG_AUTO_CANCEL;


        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                0
        );

        notif.setLatestEventInfo(
                context,
                "Loyal HIT",
                "Vaši HIT-i so bili posodobljeni!",
                contentIntent);

        nm.notify(0
                , notif
        );
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
