/*
 * Registers for pushes in two steps: registerInBackground asks GCM for a registration id off the
 * main thread, then sendRegistrationIdToServer posts it along with a per-installation UUID. All
 * state lives in the private "gcm" preferences: the UUID, written the first time it is needed, and
 * the registration id, written only after the server accepts it.
 */
package eu.lanvadex.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.lanvadex.app.dao.PuzzlexServiceFactory;

import java.io.IOException;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers the device for push notifications: with GCM, then with the puzzle server
 * (/gcm/add_device). The registration id is stored once the server has it.
 */
public class GcmUtils {
    private static final String TAG = "GcmUtils";
    private static final String PREFS_NAME = "gcm";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_UUID = "uuid";
    /**
     * The GCM sender that the server sends pushes as.
     */
    private static final String SENDER_ID = "lanvadex";

    /**
     * Logs the status code and returns false when Play services can't be used; the activity serves
     * only as a context here.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services unavailable: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Returns "" when the device has no stored registration id.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground.
                    return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed: " + e.getMessage());
                    // Null tells onPostExecute to skip the server step, so nothing is stored and a
                    // later call can try again.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regid) {
                // Runs on the main thread once registration has finished.
                if (regid != null)
                    sendRegistrationIdToServer(context, regid);
            }
        }.execute();
    }

    private static void sendRegistrationIdToServer(final Context context, final String regid) {
        PuzzlexServiceFactory.createService(context).addGCMDevicetoServer(getDeviceUuid(context), regid, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.i(TAG, "Device registered, registration id " + regid);
                // Stored only when the server succeeds; after a failure the stored id stays as it
                // was.
                getPreferences(context).edit().putString(PROPERTY_REG_ID, regid).apply();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "Couldn't send the registration id: " + retrofitError.getMessage());
            }
        });
    }

    /**
     * A random id made once for this installation.
     */
    private static String getDeviceUuid(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The UUID is created on first use and reused after that, so every registration from this
        // installation is sent with the same device id.
        String uuid = prefs.getString(PROPERTY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value for the next read.
            prefs.edit().putString(PROPERTY_UUID, uuid).apply();
        }
        return uuid;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
