/*
 * Handles push messages handed over by a wakeful broadcast receiver and turns data messages into
 * notifications. A shared puzzle opens PuzzleActivity on that puzzle, and a solved puzzle opens
 * the dashboard. The wake lock is released after every intent, whatever its type.
 */
package eu.lanvadex.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.lanvadex.app.DashboardActivity;
import eu.lanvadex.app.LanvaDexUtils;
import eu.lanvadex.app.PuzzleActivity;
import eu.lanvadex.app.R;
import eu.lanvadex.app.config.LanvaDexSettings;

public class GcmIntentService extends IntentService {

	private static String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Send errors, deletion notices and empty bundles fall through without posting a
		// notification.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			Log.i(TAG, "Received: " + extras.toString());
			showNotification(extras);
		}

		// Runs on every path so the wake lock taken by the receiver is released; skipping it would
		// keep the device awake.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void showNotification(Bundle extras) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder;
		// Messages with no notif_type, or with a type other than share or solved, post nothing.
		if (extras.containsKey("notif_type")) {
			if (extras.getString("notif_type").equals("share")) {
				String puzzle_hash_id = extras.getString("puzzle_hash_id");
				// The id comes from the puzzle hash, so a later notice about the same puzzle
				// replaces the earlier one.
				int notification_id = puzzle_hash_id.hashCode();
				// The puzzle is identified by a URI, set as the intent's data, that is built from
				// the server address and the hash.
				Uri puzzleUri = Uri.parse(LanvaDexSettings.getInstance(this).getServer() + "/p/" + puzzle_hash_id);
				Log.v(TAG, "Starting PuzzleActivity with uri " + puzzleUri);
				Intent intent = new Intent(this, PuzzleActivity.class);
				intent.putExtra("puzzleSolved", false);
				intent.putExtra(LanvaDexUtils.EXTRA_PUSH_NOTIFICATION_ID, notification_id);
				intent.putExtra("puzzleStatusMessage", getString(R.string.puzzle_status_you_opened));
				// NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses a
				// PuzzleActivity already on top instead of stacking another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(puzzleUri);

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				// Auto-cancel removes the notification once it is tapped.
				mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.lanvadex_icon).setAutoCancel(true).setTicker(extras.getString("puzzle_created_by") + " has sent you a puzzle!")
						.setContentTitle("You have a new puzzle!").setContentText(extras.getString("puzzle_created_by") + " has sent you a puzzle!");
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(notification_id, mBuilder.build());

			} else if (extras.getString("notif_type").equals("solved")) {

				String puzzle_hash_id = extras.getString("puzzle_hash_id");
				int notification_id = puzzle_hash_id.hashCode();

				Intent intent = new Intent(this, DashboardActivity.class);
				// CLEAR_TOP brings an existing dashboard forward and closes the activities above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
				mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.lanvadex_icon).setAutoCancel(true).setTicker(extras.getString("puzzle_solver") + " has solved your puzzle!")
						.setContentTitle("Your puzzle has been solved!").setContentText(extras.getString("puzzle_solver") + " has solved your puzzle!");
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(notification_id, mBuilder.build());
			}
		}
	}
}
