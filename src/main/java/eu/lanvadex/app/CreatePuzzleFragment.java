/*
 * Builds a puzzle from the photo the camera left at the temporary photo location. onCreateView
 * decodes a downscaled copy for the preview and calls shuffle with the pieces per side read from
 * the checked difficulty button's tag, and every later change of difficulty reshuffles. shuffle
 * keeps the piece count and the ordering in fields, and upload sends those same values with the
 * full-size file, so the server's puzzle matches the preview. The fragment is its own Retrofit
 * callback: success pops it off the back stack and opens the new puzzle, while failure shows a
 * toast.
 */
package eu.lanvadex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import eu.lanvadex.app.dao.Puzzle;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Turns the camera's photo into a puzzle: shows it shuffled for the chosen number of pieces per
 * side, then uploads it and opens the new puzzle with its share button.
 */
public class CreatePuzzleFragment extends Fragment implements Callback<Puzzle>
{
    private static final String TAG = "CreatePuzzleFragment";
    /**
     * Longest side, in pixels, that the preview bitmap is decoded down to.
     */
    private static final int PREVIEW_MAX_SIZE = 1024;

    private File mPhotoFile;
    private Bitmap mPhoto;
    private int mPiecesPerSide;
    private List<Integer> mOrdering;
    private ImageView mPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_puzzle, container, false);
        mPreview = (ImageView) view.findViewById(R.id.create_puzzle_preview);

        // The camera wrote its photo to this path before the fragment was added.
        mPhotoFile = new File(LanvaDexUtils.getTemporaryPhotoUri(getActivity()).getPath());
        mPhoto = decodePhoto(mPhotoFile);

        RadioGroup difficulty = (RadioGroup) view.findViewById(R.id.create_puzzle_difficulty);
        difficulty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each difficulty button's tag holds its pieces per side as a string.
                shuffle(Integer.parseInt((String) group.findViewById(checkedId).getTag()));
            }
        });
        // Sets the first ordering from whichever button the layout checks, so the layout needs one
        // button checked by default.
        shuffle(Integer.parseInt((String) view.findViewById(difficulty.getCheckedRadioButtonId()).getTag()));

        view.findViewById(R.id.create_puzzle_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                upload();
            }
        });
        return view;
    }

    private static Bitmap decodePhoto(File file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size until the longest side fits; e.g. 4000x3000 gives 4000, then
        // 2000, then 1000 ≤ 1024, so the sample size is 4 and the bitmap is 1000x750. A 160x120
        // photo keeps sample size 1.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > PREVIEW_MAX_SIZE)
            sampleSize *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Returns null when the file can't be decoded, and shuffle then skips the preview.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * A new random ordering of all the pieces, shown on the photo.
     */
    private void shuffle(int piecesPerSide)
    {
        mPiecesPerSide = piecesPerSide;
        // Holds piecesPerSide squared indices; e.g. 4 per side gives a random permutation of 0 to
        // 15.
        mOrdering = new ArrayList<Integer>(piecesPerSide * piecesPerSide);
        for (int i = 0; i < piecesPerSide * piecesPerSide; i++)
            mOrdering.add(i);
        Collections.shuffle(mOrdering);
        if (mPhoto != null)
            mPreview.setImageBitmap(Puzzle.getShuffledBitmap(mPhoto, mOrdering, piecesPerSide, piecesPerSide));
    }

    private void upload()
    {
        Log.v(TAG, "upload(): " + mPiecesPerSide + " pieces per side, ordering " + mOrdering);
        toggleProgressOverlay(true);
        // Uploads the original file, not the downsampled preview, with the same count in both
        // directions and the ordering last shown.
        PuzzlexServiceFactory.createService(getActivity()).createPuzzle(
                new TypedFile("image/jpeg", mPhotoFile), mPiecesPerSide, mPiecesPerSide, mOrdering, this);
    }

    private void toggleProgressOverlay(boolean show)
    {
        View view = getView();
        // getView is null once the view is destroyed, and then there is no overlay to toggle.
        if (view != null)
            view.findViewById(R.id.create_progressOverlay).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void success(Puzzle puzzle, Response response)
    {
        // The response may arrive after the fragment has left its activity, when getActivity and
        // getFragmentManager can no longer be used.
        if (!isAdded())
            return;
        toggleProgressOverlay(false);
        // Removes this fragment, which DashboardActivity added on the back stack, before opening
        // the new puzzle; the true flag makes the puzzle open asking to be shared.
        getFragmentManager().popBackStack();
        LanvaDexUtils.showPuzzle(getActivity(), puzzle.id, true);
    }

    @Override
    public void failure(RetrofitError retrofitError)
    {
        if (!isAdded())
            return;
        toggleProgressOverlay(false);
        Toast.makeText(getActivity(), getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
    }
}
