/*
 * Static helpers for the app: tiling rectangles for puzzle pieces, starting its screens with the
 * right extras, camera capture into an external cache file, turning server time stamps and status
 * letters into text and icons, hashing to hex, and buffering Retrofit response bodies. Navigation
 * helpers start activities with the request codes and extra keys declared at the top, so callers
 * read results and extras back through these same constants. startMainActivity keeps its activity
 * in a shared static field until the asynchronous feed request answers. getDate keeps lazily built
 * formatters in static fields that are reused across calls.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import eu.lanvadex.app.DashboardPuzzleStatusListFragment.DashboardPuzzleItem;
import eu.lanvadex.app.config.LanvaDexSettings;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.dao.UserPuzzlesFeed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class LanvaDexUtils
{

    /**
     * Intent extra key read by the dashboard; it holds true when the dashboard should start
     * hidden, the inverse of the visibility computed in startMainActivity.
     */
    public static final String EXTRA_START_BUT_HIDE_DASHBOARD_ACTIVITY = "hideDashboard";

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which launched
     * screen returned.
     */
    public static final int ACTION_TAKE_PHOTO = 1;
    public static final int ACTION_SAVE_PHOTO = 2;
    public static final int ACTION_SHARE_PUZZLE = 3;
    public static final int ACTION_SUCCESS = 4;
    public static final String EXTRA_NB_FRIENDS = "nbFriends";
    public static final String EXTRA_PUZZLE_ID = "puzzleURL";
    public static final String EXTRA_PUZZLE_SOLVED = "puzzleSolved";
    public static final String EXTRA_PUSH_NOTIFICATION_ID = "PushNotificationId";
    public static final String EXTRA_PUZZLE_STATUS_MESSAGE = "puzzleStatusMessage";
    public static final String EXTRA_NEED_TO_SHARE = "needToShare";

    public static final String DEFAULT_AVATAR_URL = "https://avatars.example/assets/images/default-avatar.png";

    private static final String TAG = "GcmUtils";

    /**
     * Set by startMainActivity and read by its callback when the feed request finishes; a later
     * call overwrites it before an earlier callback runs.
     */
    public static Activity s_fromActivity = null;


    /**
     * Scales the source uniformly to fit inside the max box, using the side that hits its limit
     * first; e.g. 400x200 into 100x100 gives aspect 2 > 1, scale 0.25, result 100x50 at the
     * origin.
     */
    public static Rect getResizedRect(int srcWidth, int srcHeight, int maxWidth, int maxHeight)
    {
        float srcAspect = (float)srcWidth / (float)srcHeight;
        float maxSizeAspect = (float)maxWidth / (float)maxHeight;
        float scale;
        if (srcAspect > maxSizeAspect) {
            scale = (float)maxWidth / (float)srcWidth;
        } else {
            scale = (float)maxHeight / (float)srcHeight;
        }
        // Truncating casts can make a side one pixel short of the limit.
        int width = (int)(srcWidth * scale);
        int height = (int)(srcHeight * scale);
        return new Rect(0,0,width,height);
    }

    /**
     * Returns cell idx of a countH by countV grid, numbered row by row; e.g. width 100, height 90,
     * 3x2 grid, idx 4 gives column 1, row 1, so Rect(33, 45, 66, 90).
     */
    public static Rect getSubRect(int width, int height, int countH, int countV, int idx) {
        float pieceW = (float)width / countH;
        float pieceH = (float)height / countV;
        int pieceX = idx % countH;
        int pieceY = idx / countH;
        // Edges are computed from float multiples rather than by adding a rounded width, so
        // adjacent cells share edges with no gaps and the last cell reaches the full width.
        return new Rect( (int)(pieceX*pieceW), (int)(pieceY*pieceH), (int)((pieceX+1)*pieceW), (int)((pieceY+1)*pieceH));
    }

    /**
     * Builds every grid cell in the same row-major order as getSubRect and shifts each by the
     * source's top-left corner so the cells lie inside src.
     */
    public static List<Rect> getSubRects(Rect src, int countH, int countV) {
        List<Rect> ret = new ArrayList<Rect>(countH*countV);
        for (int i=0; i < countH*countV; i++) {
            Rect r = getSubRect(src.width(), src.height(), countH, countV, i);
            r.offset(src.left, src.top);
            ret.add(r);
        }
        return ret;
    }

    /**
     * Starts the dashboard only after the user's puzzle feed answers, deciding from it whether the
     * dashboard is shown or kept hidden; the calling activity is finished once the dashboard
     * starts.
     */
    public static void startMainActivity(Activity fromActivity)
    {
        Log.v(TAG, "startMainActivity()");
        s_fromActivity = fromActivity;

        PuzzlexService mPuzzleService = PuzzlexServiceFactory.createService(fromActivity);

        mPuzzleService.getUsersPuzzles(new Callback<UserPuzzlesFeed>() {
            @Override
            public void success(UserPuzzlesFeed userPuzzlesFeed, Response response) {
                // The dashboard stays visible when there is no feed or the user has neither
                // created nor received puzzles; with any puzzle it starts hidden.
                boolean visible = userPuzzlesFeed==null || (userPuzzlesFeed.created.size()==0 && userPuzzlesFeed.received.size()==0);
                startDashboardActivity(s_fromActivity, visible);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed request falls back to a visible dashboard.
                startDashboardActivity(s_fromActivity, true);
            }
        });
    }

    private static void startDashboardActivity(Activity fromActivity, boolean visible) {
        Intent intent = new Intent(fromActivity, DashboardActivity.class);
        intent.putExtra(EXTRA_START_BUT_HIDE_DASHBOARD_ACTIVITY, !visible);
        fromActivity.startActivity(intent);
        // Finishing the caller removes it from the back stack, so Back from the dashboard does not
        // return to it.
        fromActivity.finish();
    }

    /**
     * Opens a dashboard item at the server's /p/ path; the share flag is set when the CREATED bit
     * is present and the solved flag when the SOLVED bit is present, and the status text comes
     * from getStatusFromState.
     */
    public static void showPuzzle(Context context, DashboardPuzzleStatusListFragment.DashboardPuzzleItem puzzleItem) {
        Uri puzzleUri = Uri.parse(LanvaDexSettings.getInstance(context).getServer()+"/p/" + puzzleItem.url);

        Log.v(TAG, "Starting PuzzleActivity with uri " + puzzleUri);
        Intent intent = new Intent(context, PuzzleActivity.class);
        intent.setData(puzzleUri);
        intent.putExtra(EXTRA_NEED_TO_SHARE, (puzzleItem.statusState & DashboardPuzzleItem.STATUS_CREATED)!=0);
        intent.putExtra(EXTRA_PUZZLE_SOLVED, (puzzleItem.statusState & DashboardPuzzleItem.STATUS_SOLVED)!=0);

        String statusMessage = LanvaDexUtils.getStatusFromState(puzzleItem.statusState);
        intent.putExtra(EXTRA_PUZZLE_STATUS_MESSAGE, statusMessage);
        context.startActivity(intent);
    }

    /**
     * Opens a puzzle by id only, without solved flag or status message extras.
     */
    public static void showPuzzle(Context context, String puzzleId, boolean needToShare) {
        Uri puzzleUri = Uri.parse(LanvaDexSettings.getInstance(context).getServer()+"/p/"+puzzleId);

        Log.v(TAG, "Starting PuzzleActivity with uri " + puzzleUri);
        Intent intent = new Intent(context, PuzzleActivity.class);
        intent.setData(puzzleUri);
        intent.putExtra(EXTRA_NEED_TO_SHARE, needToShare);
        context.startActivity(intent);
    }

    public static void showPuzzle(Context context, String puzzleId) {
        showPuzzle(context, puzzleId, false);
    }

    public static void sharePuzzleUrl(Activity activity, String url) {
        sharePuzzleUrl(activity, url, null);
    }

    /**
     * Sends the URL as plain text through any app that handles ACTION_SEND; recipients are added
     * only when mails is not null.
     */
    public static void sharePuzzleUrl(Activity activity, String url, String[] mails) {
        Log.v(TAG, "sharePuzzleUrl(): create send intent...");
        Intent shareUrlIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareUrlIntent.setType("text/plain");
        shareUrlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Solve a puzzle!");
        shareUrlIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        if (mails != null) {
            shareUrlIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mails);
        }

        Log.v(TAG, "sharePuzzleUrl(): set to share...");

        // The caller's result is set to OK before the share app starts, so it holds even if that
        // activity finishes while sharing.
        activity.setResult(Activity.RESULT_OK);
        activity.startActivityForResult(shareUrlIntent, ACTION_SHARE_PUZZLE);
        Log.v(TAG, "sharePuzzleUrl(): DONE");
    }


    /**
     * Starts the success screen with the solved extra set to false and no friend count.
     */
    public static void showSuccessScreen(Context from) {
        Intent intent = new Intent(from, SuccessActivity.class);
        intent.putExtra(EXTRA_PUZZLE_SOLVED, false);
        from.startActivity(intent);
    }

    /**
     * A friend count of -1 means unknown, so the extra is left out and the success screen sees no
     * value for it.
     */
    public static void showSuccessScreen(Activity from, int nbFriends) {
        Intent intent = new Intent(from, SuccessActivity.class);
        if(nbFriends != -1)
        {
            intent.putExtra(EXTRA_NB_FRIENDS, nbFriends);
        }

        from.startActivityForResult(intent, ACTION_SUCCESS);
    }

    /**
     * CLEAR_TOP closes activities above an existing dashboard; NEW_TASK lets a non-activity
     * context start it.
     */
    public static void showDashboardAndClearStack(final Context context)
    {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the capture intent was launched; false follows either a missing
     * camera app, after a toast, or a missing cache folder.
     */
    public static boolean takePictureWithCamera(Activity activity) {
        Log.v(TAG, "createPuzzleFromPhoto()");
        boolean started = false;
        String action = MediaStore.ACTION_IMAGE_CAPTURE;
        if (!isIntentAvailable(activity, action)) {
            Log.w(TAG, "No camera app available");
            Toast.makeText(activity, R.string.no_camera_available, Toast.LENGTH_SHORT).show();
        } else {
            Uri destUri = getTemporaryPhotoUri(activity);
            Log.v(TAG, "Dest uri: " + destUri);
            if (destUri != null) {
                Intent takePictureIntent = new Intent(action);
                // The camera app writes the full image to the fixed photo file instead of
                // returning a thumbnail, and the result arrives with request code
                // ACTION_SAVE_PHOTO.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);

                activity.startActivityForResult(takePictureIntent, LanvaDexUtils.ACTION_SAVE_PHOTO);
                started = true;
            }
        }
        return started;
    }

    public static void showShareScreen(Activity activity, String puzzleId) {

        Intent shareIntent = new Intent(activity, ShareActivity.class);

        shareIntent.putExtra(EXTRA_PUZZLE_ID, puzzleId);

        activity.startActivity(shareIntent);
    }


    /**
     * Returns null when external storage is unavailable, or when the folder is missing and cannot
     * be created, so callers must handle null.
     */
    public static File getCacheDir(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null)
            return null;
        File cacheDir = new File(externalCacheDir.getAbsolutePath(), "Puzzlex");
        Log.v(TAG, "Cache dir is " + cacheDir);
        // A folder that already exists is accepted without trying mkdirs; otherwise the user is
        // told by a toast before null is returned.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e(TAG, "Couldn't create cache folder: " + cacheDir);
            Toast.makeText(context, "Couldn't create cache folder", Toast.LENGTH_SHORT).show();
            cacheDir = null;
        }
        return cacheDir;
    }

    /**
     * Always points at the same photo.jpg in the cache folder, so each capture replaces the
     * previous one; null when the folder is unavailable.
     */
    static Uri getTemporaryPhotoUri(Context context) {
        File cacheDir = getCacheDir(context);
        if (cacheDir == null)
            return null;
        File destFile = new File(cacheDir, "photo.jpg");
        return Uri.fromFile(destFile);
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
     * startActivity with an implicit intent needs.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Server time stamps with and without milliseconds; the quoted T and Z are literals, and
     * getDate picks the pattern by string length.
     */
    private static final String TIME_STAMP_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TIME_STAMP_PATTERN_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat s_dateFormaterPattern1=null;
    private static SimpleDateFormat s_dateFormaterPattern2=null;

    /**
     * Returns a relative phrase for a UTC time stamp, or null when getDate cannot parse it.
     */
    public static String getElapsedTimeMessage(String utcTime) {
        String str = null;

        Date testDate = LanvaDexUtils.getDate(utcTime);
        if(testDate != null)
        {
            Date now = new Date();
            long nowLong = now.getTime();
            long timeStampLong = testDate.getTime();
            // Time stamps in the future are shown as one second ago
            if(timeStampLong > nowLong)
            {
                nowLong = timeStampLong+1000;
            }
            // SECOND_IN_MILLIS sets the smallest unit reported, so differences under a minute
            // still show as seconds.
            str = "" + DateUtils.getRelativeTimeSpanString(timeStampLong, nowLong, DateUtils.SECOND_IN_MILLIS);
        }
        
        return str;
    }

    /**
     * Parses a UTC time stamp and returns null on a parse failure; the input must not be null,
     * since its length is read first.
     */
    public static Date getDate(String utcTimestamp)
    {
        Date d = null;
        SimpleDateFormat sdf = null;
        // The quotes of the pattern do not appear in the formatted string
        if(utcTimestamp.length() == TIME_STAMP_PATTERN_1.length() - "''''".length())
        {
            if(s_dateFormaterPattern1 == null)
            {
                try{
                    s_dateFormaterPattern1 = new SimpleDateFormat(TIME_STAMP_PATTERN_1);
                }catch(IllegalArgumentException e)
                {
                    Log.e(TAG, e.getMessage());
                }

            }
            sdf = s_dateFormaterPattern1;
        }
        else
        {
            if(s_dateFormaterPattern2 == null)
            {
                try{
                    s_dateFormaterPattern2 = new SimpleDateFormat(TIME_STAMP_PATTERN_2);
                }catch(IllegalArgumentException e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }
            sdf = s_dateFormaterPattern2;
        }

        if(sdf != null)
        {
            // The time zone is set on every call so the literal Z suffix is read as UTC rather
            // than local time.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                d = sdf.parse(utcTimestamp);
            }
            catch(ParseException e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        return d;
    }

    /**
     * Checks the flags in priority order: CREATED, then SENT, then RECEIVED with its solved or
     * opened sub-state, then solved or opened alone; e.g. RECEIVED plus SOLVED gives "you solved
     * it", while CREATED plus SOLVED gives "created".
     */
    public static String getStatusFromState(int state)
    {
        String message;
        if((state & DashboardPuzzleItem.STATUS_CREATED) != 0)
        {
            message = "created";
        }
        else if((state & DashboardPuzzleItem.STATUS_SENT) != 0)
        {
            message = "sent";
        }
        else if((state & DashboardPuzzleItem.STATUS_RECEIVED) != 0)
        {
            if((state & DashboardPuzzleItem.STATUS_SOLVED) != 0)
            {
                message = "you solved it";
            }
            else if((state & DashboardPuzzleItem.STATUS_OPENED) != 0)
            {
                message = "you opened it";
            }
            else
            {
                message = "received";
            }
        }
        else
        {
            if((state & DashboardPuzzleItem.STATUS_SOLVED) != 0)
            {
                message = "solved";
            }
            else if((state & DashboardPuzzleItem.STATUS_OPENED) != 0)
            {
                message = "opened";
            }
            else
            {
                message = "no status!";
            }
        }
        return message;
    }

    /**
     * Each letter sets its flag independently and case-sensitively, so order and repeats do not
     * matter; e.g. "RO" gives RECEIVED and OPENED, and an empty string gives 0.
     */
    public static int getStatusStateFromPlaceholder(String placeholder)
    {
        int status = 0x00;
        if(placeholder.contains("C"))
        {
            status |= DashboardPuzzleItem.STATUS_CREATED;
        }
        if(placeholder.contains("T"))
        {
            status |= DashboardPuzzleItem.STATUS_SENT;
        }
        if(placeholder.contains("R"))
        {
            status |= DashboardPuzzleItem.STATUS_RECEIVED;
        }
        if(placeholder.contains("O"))
        {
            status |= DashboardPuzzleItem.STATUS_OPENED;
        }
        if(placeholder.contains("S"))
        {
            status |= DashboardPuzzleItem.STATUS_SOLVED;
        }
        return status;
    }

    /**
     * Returns -1 when no known flag is set; created or sent items get a transparent colour, and
     * SOLVED is tested before RECEIVED, so a received and solved item shows the solved icon.
     */
    public static int getActionIconFromStatus(int state) {
        int resId = -1;
        
        if((state & DashboardPuzzleItem.STATUS_CREATED) != 0 
                ||(state & DashboardPuzzleItem.STATUS_SENT) != 0)
        {
            resId = android.R.color.transparent;
        }
        else if((state & DashboardPuzzleItem.STATUS_SOLVED) != 0)
        {
            resId = R.drawable.icon_status_solved;
        }
        else if((state & DashboardPuzzleItem.STATUS_RECEIVED) != 0)
        {
            resId = R.drawable.icon_status_sent;
        }
        else if((state & DashboardPuzzleItem.STATUS_OPENED) != 0)
        {
            resId = R.drawable.icon_status_opened;
        }

        return resId;
    }
    /**
     * Opens the URL synchronously, blocking the calling thread; an IOException falls back to the
     * bundled contact placeholder, while a stream that is not an image gives decodeStream's null.
     */
    public static Bitmap loadBitmap(String url, Resources resources) {
        Bitmap bitmap;
        try (InputStream stream = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeResource(resources,
                    R.drawable.ic_contact_picture_holo_light);
        }

        return bitmap;

    }

    /**
     * Takes height before width and scales each axis separately, so the aspect ratio is not kept;
     * filtering is off, so scaling uses nearest-neighbour sampling.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Resolves the theme's preferred list item height and converts it to pixels with the default
     * display's metrics.
     */
    public static int getListPreferredItemHeight(Activity activity) {
        // Calculate list item height
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) tv.getDimension(metrics);
    }


    public static String decodeHashedString(String algorithm, String input){
        return null;
    }

    /**
     * Writes each byte as two lowercase hex digits; e.g. byte -1 gives "ff" and 0x3F gives "3f".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b: data) {
            int half = 0;
            // High nibble first, then low nibble
            int halfByte = (b >>> 4) & 0x0F;

            // The loop body runs twice per byte: first with the high nibble, then after
            // reassigning halfByte with the low one.
            do {
                buf.append(halfByte >= 0 && halfByte <= 9? (char) ('0' + halfByte) : (char) ('a' + halfByte - 10));
                halfByte = b & 0x0F;

            } while(half++ < 1);

        }
        return buf.toString();
    }

    /**
     * Returns the hex digest of the input's bytes, or null when the algorithm name is not
     * available.
     */
    public static String getHashedString(String algorithm, String input) {
        MessageDigest messageDigest = null;
        try{
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(input.getBytes());
        }catch (NoSuchAlgorithmException nsae){
            nsae.printStackTrace();
        }

        if(messageDigest != null) {
            return convertToHex(messageDigest.digest());
        }else{
            return null;
        }
    }


    /**
     * Decodes the whole body as text with the charset named in its mime type, reading a streamed
     * body into memory first; returns null when there is no body.
     */
    public static String getBodyString(Response response) throws IOException {
        TypedInput body = response.getBody();
        String bodyString = null;
        if (body != null) {
            if (!(body instanceof TypedByteArray)) {
                // A streamed body can be read only once, so it is replaced by a byte-array copy
                // and the body is read again from the rebuilt response.
                response = readBodyToBytesIfNecessary(response);
                body = response.getBody();
            }
            byte[] bodyBytes = ((TypedByteArray) body).getBytes();
            String bodyMime = body.mimeType();
            String bodyCharset = MimeUtil.parseCharset(bodyMime);
            bodyString = new String(bodyBytes, bodyCharset);
        }
        return bodyString;
    }

    static final int BUFFER_SIZE = 99999;

    /**
     * Returns the same response when the body is absent or already in memory; otherwise returns a
     * new response whose body holds the fully read bytes, and the stream is closed.
     */
    static Response readBodyToBytesIfNecessary(Response response) throws IOException {
        TypedInput body = response.getBody();
        if (body != null && !(body instanceof TypedByteArray)) {
            String bodyMime = body.mimeType();
            byte[] bodyBytes;
            try (InputStream stream = body.in()) {
                bodyBytes = streamToBytes(stream);
            }
            TypedInput replacedBody = new TypedByteArray(bodyMime, bodyBytes);
            response = replaceResponseBody(response, replacedBody);
        }
        return response;
    }

    /**
     * Copies in chunks of BUFFER_SIZE until end of stream; a null stream yields an empty array.
     */
    static byte[] streamToBytes(InputStream stream) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (stream != null) {
            byte[] buf = new byte[BUFFER_SIZE];
            int r;
            while ((r = stream.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Copies URL, status, reason and headers into a new Response, since only the body changes.
     */
    static Response replaceResponseBody(Response response, TypedInput body) {
        return new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), body);
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

}
