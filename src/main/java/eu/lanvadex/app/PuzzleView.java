/*
 * Draws a sliding puzzle. The puzzle image is scaled to fit the view and cut into a pieces_h by
 * pieces_v grid, and each piece is drawn in one slot of that grid. setPuzzle builds the slots and
 * pieces and flies them in from random positions. Touch handling then lets the user drag a piece
 * onto another slot, swapping it with that slot's occupant. Each piece keeps its correct slot
 * (index) and its current slot (lastIndex); once all match, checkCompletion reports the solved
 * status through the service. The order of mPieces is both the drawing order and the hit-test
 * priority.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.nineoldandroids.animation.ValueAnimator;

import eu.lanvadex.app.dao.Puzzle;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PuzzleView extends View implements Callback<Response>
{
    private static final String TAG = "PuzzleView";

    /**
     * Gap in pixels kept free on every side of the puzzle image.
     */
    private final int VIEW_MARGIN = 7;

    /**
     * Drawn in list order, so later pieces cover earlier ones; raisePiece moves a piece to the end
     * to bring it on top.
     */
    private List<PuzzlePiece>   mPieces;
    private boolean             mPaintPieceBorders = true;
    private List<Rect>          mPieceSlots;        // List of target destinations for pieces
    private Puzzle              mPuzzle;
    /**
     * The puzzle image resized to its on-screen size; onDraw draws nothing until setPuzzle has set
     * it.
     */
    private Bitmap              mPuzzleBitmapScaled;
    private PuzzlexService      mPuzzleService = null;

    /**
     * -1 means no drag is active, and ACTION_MOVE events are then ignored.
     */
    private int      mActivePointerId = -1;
    /**
     * Last touch point in view coordinates; it gives the drag deltas and is also used to find the
     * dragged piece.
     */
    private PointF   mLastTouchPos = null;
    /**
     * While true, touches are consumed but ignored; set from setPuzzle's flag and again once the
     * puzzle is solved.
     */
    private boolean  mShowOnly = true;

    private Paint    paint;
    private Paint    mPieceBorderPaint;

    /**
     * index is the slot where the piece belongs and also selects its image part, while lastIndex
     * is the slot it occupies. srcRect lies in the scaled bitmap, dstRect is the current on-screen
     * position and lastDstRect a saved position.
     */
    class PuzzlePiece
    {
        int             index;
        int             lastIndex;
        Rect            srcRect;

        Rect            dstRect;
        Rect            lastDstRect;
    }

    public PuzzleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        mPieceBorderPaint = new Paint();
        mPieceBorderPaint.setStyle(Paint.Style.STROKE);
        mPieceBorderPaint.setColor(Color.argb(192, 64, 64, 64));

        // Used only to send the solved status from checkCompletion.
        mPuzzleService = PuzzlexServiceFactory.createService(getContext());
    }

    /**
     * Sizes come from the view's current width and height, so this must run after layout; before
     * it they are zero.
     */
    public void setPuzzle(Puzzle puzzle, boolean showOnly)
    {
        Rect dstRect;
        List<Rect> srcRects;

        Log.v(TAG, "setPuzzle()");
        mPuzzle = puzzle;
        mShowOnly = showOnly;

        // Compute the rect taken by the puzzle image on screen
        {
            // Example: a 500x400 view leaves 486x386 for the image.
            int w = getWidth() - 2 * VIEW_MARGIN;
            int h = getHeight() - 2 * VIEW_MARGIN;

            dstRect = LanvaDexUtils.getResizedRect(puzzle.imageBitmap.getWidth(), puzzle.imageBitmap.getHeight(), w, h);
            mPuzzleBitmapScaled = Bitmap.createScaledBitmap(puzzle.imageBitmap, dstRect.width(), dstRect.height(), true);

            // Taken before dstRect is moved below, so these rects lack the centering shift that
            // the slots carry.
            srcRects = LanvaDexUtils.getSubRects(dstRect, puzzle.pieces_h, puzzle.pieces_v);
        }

        // compute slots available for puzzle pieces
        {
            // Centers the image inside the margins: with 486 px free and an image 400 px wide,
            // left moves by (486-400)/2+7 = 50.
            dstRect.offset(((getWidth() - 2 * VIEW_MARGIN - dstRect.width()) / 2) + VIEW_MARGIN , ((getHeight() - 2 * VIEW_MARGIN - dstRect.height()) / 2) + VIEW_MARGIN);
            mPieceSlots = LanvaDexUtils.getSubRects(dstRect, puzzle.pieces_h, puzzle.pieces_v);
        }

        Log.v(TAG, "setPuzzle(): srcRects: " + srcRects);
        Log.v(TAG, "setPuzzle(): mPieceSlots: " + mPieceSlots);

        if (showOnly)
        {
            // A view-only puzzle gets the ordering 0..n-1, so every piece starts in its own slot
            // and the whole picture shows.
            int n = puzzle.pieces_ordering.size();
            puzzle.pieces_ordering = new ArrayList<Integer>(n);
            for(int i=0; i<n; i++)
                puzzle.pieces_ordering.add(i);
        }

        Log.v(TAG, "setPuzzle(): pieces_ordering: " + puzzle.pieces_ordering);

        mPieces = new ArrayList<PuzzlePiece>(puzzle.pieces_h * puzzle.pieces_v);
        // Slot i receives the piece named by pieces_ordering[i], e.g. ordering [2,0,1] puts piece
        // 2's image in slot 0. The ordering needs at least pieces_h*pieces_v entries.
        for(int i=0; i<(puzzle.pieces_h * puzzle.pieces_v); i++)
        {
            PuzzlePiece piece = new PuzzlePiece();

            piece.index = puzzle.pieces_ordering.get(i);
            piece.lastIndex = i;
            piece.srcRect = srcRects.get(piece.index);
            piece.dstRect = new Rect(mPieceSlots.get(piece.lastIndex));
            // A copy, so moving dstRect leaves the slot position used as the animation target
            // intact.
            piece.lastDstRect = new Rect(piece.dstRect);

            mPieces.add(piece);
        }

        // Animate pieces' appearance
        Random rand = new Random();
        for(PuzzlePiece p: mPieces)
        {
            // Each piece is moved to a random left in [-1000,1000) and top in [-1500,1500), and
            // then slides to its slot over one second.
            p.dstRect.offsetTo(rand.nextInt(2000) - 1000, rand.nextInt(3000) - 1500);
            animatePieceMovement(p, p.lastDstRect, 1000);
        }

        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mShowOnly)
        {
            Log.d(TAG, "onTouchEvent() mShowOnly == true, puzzle solved already!");
            return true;
        }

        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN)
        {
            int pointerIndex = MotionEventCompat.getActionIndex(event);

            // A new gesture always starts with pointer 0, whose id is tracked for the rest of the
            // drag.
            mActivePointerId = MotionEventCompat.getPointerId(event, 0);
            mLastTouchPos = new PointF(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));

            PuzzlePiece piece = findPieceByPos(mLastTouchPos);
            if (piece != null)
            {
                Log.v(TAG, "onTouchEvent(): actionDown: touched puzzle piece " + piece.index);

                raisePiece(piece);
                // Remembers where the drag started.
                piece.lastDstRect.set(piece.dstRect);
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP)
        {
            // Lifting a finger other than the tracked one leaves the drag running.
            if (action == MotionEvent.ACTION_POINTER_UP)
            {
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                if (pointerId != mActivePointerId)
                    return true;
            }

            Log.v(TAG, "onTouchEvent(): actionUp");

            mActivePointerId = -1;

            // The piece moved with the finger during the drag, so the one under the last touch
            // point is normally the dragged piece.
            PuzzlePiece piece = findPieceByPos(mLastTouchPos);
            if (piece != null)
            {
                Log.v(TAG, "onTouchEvent(): actionUp: cancelling movement of piece " + piece.index);

                // Check if the piece has been dragged to another slot
                int targetSlotIndex = findPieceSlot((int)mLastTouchPos.x, (int)mLastTouchPos.y);
                Log.v(TAG, "onTouchEvent(): actionUp: targetSlotIndex is " + targetSlotIndex);
                if (targetSlotIndex == -1)
                {
                    // No slot: cancel movement and reset to last slot used
                    animatePieceMovement(piece, mPieceSlots.get(piece.lastIndex));
                }
                else
                {
                    // The piece snaps to the target slot even when that is its own slot.
                    animatePieceMovement(piece, mPieceSlots.get(targetSlotIndex));

                    // We'll swap slots for this piece and piece in targetslotindex
                    if (piece.lastIndex != targetSlotIndex)
                    {
                        Log.v(TAG, "onTouchEvent(): actionUp: piece has moved to another slot");

                        // Has another piece allocated to the target slot ?
                        for(PuzzlePiece p: mPieces)
                        {
                            if (p.lastIndex == targetSlotIndex)
                            {
                                Log.v(TAG, "onTouchEvent(): actionUp: swapping piece with " + p.index);

                                // Yes. Let's swap pieces
                                p.lastIndex = piece.lastIndex;
                                // The occupant is sent to the slot the dragged piece came from.
                                animatePieceMovement(p, mPieceSlots.get(p.lastIndex));

                                // Raising the occupant first and the dragged piece second keeps
                                // the dragged piece on top while both animate.
                                raisePiece(p);
                                raisePiece(piece);
                                break;
                            }
                        }

                        // Set only after the loop, which finds the occupant by the target slot;
                        // setting it earlier would make the loop find the dragged piece itself.
                        piece.lastIndex = targetSlotIndex;

                        // Completion is checked only after a move between slots; drops onto the
                        // same slot or outside the grid cannot change the layout.
                        checkCompletion();
                    }
                }

                invalidate();
            }
        }
        else if (action == MotionEvent.ACTION_MOVE && mActivePointerId != -1)
        {
            // The pointer index is looked up from the tracked id because indices shift when other
            // fingers go down or up.
            int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
            PointF pos = new PointF(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));

            PuzzlePiece piece = findPieceByPos(mLastTouchPos);
            if (piece != null)
            {
                // Coordinates are truncated before subtracting, e.g. a move from x 100.7 to 103.2
                // shifts the piece by 3 px.
                piece.dstRect.offset((int)pos.x - (int)mLastTouchPos.x, (int)pos.y - (int)mLastTouchPos.y);
                invalidate();
            }

            mLastTouchPos = pos;
        }

        return true;
    }

    /**
     * Returns false as soon as any piece sits outside its own slot. On success it sends status "S"
     * with this view as callback and shows the success screen, which needs the view's context to
     * be an Activity. It then locks touches and hides the borders.
     */
    private boolean checkCompletion()
    {
        for(PuzzlePiece p: mPieces)
        {
            if (p.index != p.lastIndex)
                return false;
        }

        Log.v(TAG, "Puzzle has been solved!");
        mPuzzleService.setPuzzleStatus(mPuzzle.id, "S", this);

        LanvaDexUtils.showSuccessScreen((Activity) getContext());
        mShowOnly = true;
        mPaintPieceBorders = false;
        return true;
    }

    private void animatePieceMovement(final PuzzlePiece piece, final Rect finalPos)
    {
        animatePieceMovement(piece, finalPos, 250);
    }

    private void animatePieceMovement(final PuzzlePiece piece, final Rect finalPos, long duration)
    {
        // The offsets are taken once, at the start. The animator runs progress from 1 to 0 and
        // places the piece at final + offset*progress; e.g. offset 200 at progress 0.25 leaves it
        // 50 px short. offsetTo keeps the rect's size.
        final int deltaLeft = piece.dstRect.left - finalPos.left;
        final int deltaTop = piece.dstRect.top - finalPos.top;

        ValueAnimator movementAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        movementAnimator.setDuration(duration);
        movementAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float progress = (Float)valueAnimator.getAnimatedValue();

                int progLeft = (int)(deltaLeft * progress);
                int progTop = (int)(deltaTop * progress);
                piece.dstRect.offsetTo(finalPos.left + progLeft, finalPos.top + progTop);

                invalidate();
            }
        });
        movementAnimator.start();
    }

    private int findPieceSlot(int x, int y)
    {
        // Returns the first slot containing the point, or -1 when the point lies outside every
        // slot, e.g. in the margin.
        for(int i=0; i<mPieceSlots.size(); i++)
        {
            Rect r = mPieceSlots.get(i);
            if (r.contains(x, y))
                return i;
        }
        return -1;
    }

    // Returns the topmost piece under the 'pos' coordinates,
    // searching from the end of the list to the beginning
    private PuzzlePiece findPieceByPos(PointF pos)
    {
        for(int i=mPieces.size() - 1; i>=0; i--)
        {
            PuzzlePiece p = mPieces.get(i);
            if (p.dstRect.contains((int)pos.x, (int)pos.y))
                return p;
        }

        return null;
    }


    // Make the specified puzzle piece the last of the mPieces array
    private void raisePiece(PuzzlePiece piece)
    {
        // PuzzlePiece does not override equals, so remove matches by identity.
        mPieces.remove(piece);
        mPieces.add(piece);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mPuzzleBitmapScaled != null)
        {
            for(int i=0; i<mPieces.size(); i++)
            {
                PuzzlePiece f = mPieces.get(i);

                canvas.drawBitmap(mPuzzleBitmapScaled, f.srcRect, f.dstRect, paint);
                // The border reaches one pixel further right and down because a Rect's right and
                // bottom edges are exclusive.
                if (mPaintPieceBorders)
                    canvas.drawRect(f.dstRect.left, f.dstRect.top, f.dstRect.right + 1, f.dstRect.bottom + 1, mPieceBorderPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void success(Response response, Response response2)
    {
        // Only logs; nothing in the view depends on the update succeeding.
        Log.d(TAG, "success() puzzle status updated ok!");
    }

    @Override
    public void failure(RetrofitError retrofitError)
    {
        if( retrofitError.getCause() != null && retrofitError.getCause().toString().contains("EOF") ) {}

        // With an HTTP response the reason is only logged. Without one, e.g. when the network
        // fails, the user sees a lost-connection toast.
        if( retrofitError != null && retrofitError.getResponse() != null )
        {
            Log.d(TAG, "failure() cannot update puzzle status, reason = "+ retrofitError.getResponse().getReason());
        }
        else
            Toast.makeText(getContext(), getContext().getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
    }
}
