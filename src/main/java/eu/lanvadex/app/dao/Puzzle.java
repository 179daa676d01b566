/*
 * Holds puzzle data parsed by GSON and builds a scrambled image by copying the grid cells of a
 * source bitmap into new positions.
 */
package eu.lanvadex.app.dao;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.List;

/**
 * GSON struct representing a puzzle object.
 */
public class Puzzle {
	public String id;
	public String url;
	public String image;
	public int pieces_h;
	public int pieces_v;
	public List<Integer> pieces_ordering;
	public User created_by;
	public Bitmap imageBitmap;
	public String created_timestamp;
	public String status;
	public List<PuzzleReceived> receivers;

	static private final String TAG = "Puzzle";
	
	/**
	 * Output cell i takes source cell ordering.get(i); cells are numbered row by row, so index =
	 * row * pieces_hor + column.
	 */
	public static Bitmap getShuffledBitmap(
			Bitmap src,
			List<Integer> ordering,
			int pieces_hor,
			int pieces_vert) {
		
		int w = src.getWidth();
		int h = src.getHeight();
		// Float sizes keep the remainder and each edge is truncated separately, e.g. width 90 with
		// 4 columns gives 22.5, so the cells span 0-22, 22-45, 45-67 and 67-90.
		float pieceW = (float)w / pieces_hor;
		float pieceH = (float)h / pieces_vert;
		
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas resultC = new Canvas(result);
		
        Log.v(TAG, "Piece-blit: ordering is " + ordering);

        // Copy each piece
        for (int i = 0; i < ordering.size(); i++) {
        	// With 3 columns, the value 4 means column 1, row 1 of the source.
        	int srcPieceIdx = ordering.get(i);
        	int srcPieceX = srcPieceIdx % pieces_hor;
        	int srcPieceY = srcPieceIdx / pieces_hor;
        	int dstPieceX = i % pieces_hor;
        	int dstPieceY = i / pieces_hor;
        	Rect srcRect = new Rect(
                    (int)(srcPieceX * pieceW),
                    (int)(srcPieceY * pieceH),
                    (int)((srcPieceX + 1) * pieceW),
                    (int)((srcPieceY + 1) * pieceH));
	Rect dstRect = new Rect(
                    (int)(dstPieceX * pieceW),
                    (int)(dstPieceY * pieceH),
                    (int)((dstPieceX + 1) * pieceW),
                    (int)((dstPieceY + 1) * pieceH));
        	Log.v(
        			TAG,
        			"Piece-blit: copy " + srcPieceIdx + ": " +
        					srcRect + " -> " + dstRect);
        	
        	// With a null paint, drawBitmap scales the source rect into the destination rect when
        	// their truncated sizes differ by a pixel.
        	resultC.drawBitmap(src, srcRect, dstRect, null);
        	
        }
        
		return result;
		
	}
}
