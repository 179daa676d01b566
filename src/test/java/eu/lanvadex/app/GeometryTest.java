/*
 * Checks the geometry helpers with exact numbers: LanvaDexUtils.getResizedRect fitting an image
 * into a box, getSubRect and getSubRects cutting a size into a grid of piece rectangles, and
 * Puzzle.getShuffledBitmap redrawing pieces into slots by an ordering. Robolectric's native
 * graphics mode gives the bitmaps real pixels, which the shuffle test reads back.
 */
package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import eu.lanvadex.app.dao.Puzzle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The geometry PuzzleView and the creation screen rest on: fitting the image, cutting it into
 * pieces, and placing the shuffled pieces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryTest {

    @Test
    public void resizedRectKeepsTheAspectAndFitsTheTighterSide() {
        // The result matches scaling by the smaller ratio: min(100/400, 100/200) = 0.25 turns
        // 400x200 into 100x50, placed at the origin.
        assertEquals(new Rect(0, 0, 100, 50), LanvaDexUtils.getResizedRect(400, 200, 100, 100));
        assertEquals(new Rect(0, 0, 50, 100), LanvaDexUtils.getResizedRect(200, 400, 100, 100));
        // Fitting also enlarges: 30x30 into 400x300 uses min(13.3, 10) = 10, giving 300x300.
        assertEquals(new Rect(0, 0, 300, 300), LanvaDexUtils.getResizedRect(30, 30, 400, 300));
    }

    @Test
    public void subRectsShareEdgesRowByRowAndEndExactly() {
        // Arguments are width, height, columns, rows and index; 100/3 truncates to 33, so piece 0
        // is 33 wide and 50 high.
        assertEquals(new Rect(0, 0, 33, 50), LanvaDexUtils.getSubRect(100, 100, 3, 2, 0));
        // Index 4 with three columns is column 1, row 1, so the piece starts at 33,50.
        assertEquals(new Rect(33, 50, 66, 100), LanvaDexUtils.getSubRect(100, 100, 3, 2, 4));
        // The last column ends at the full width 100, so truncation leaves no gap at the right
        // edge.
        assertEquals(new Rect(66, 50, 100, 100), LanvaDexUtils.getSubRect(100, 100, 3, 2, 5));

        // The list runs row by row, and every rectangle is shifted by the outer rectangle's 10,20
        // origin.
        List<Rect> rects = LanvaDexUtils.getSubRects(new Rect(10, 20, 110, 120), 2, 2);
        assertEquals(Arrays.asList(new Rect(10, 20, 60, 70), new Rect(60, 20, 110, 70),
                new Rect(10, 70, 60, 120), new Rect(60, 70, 110, 120)), rects);
    }

    @Test
    public void shuffledBitmapPutsPieceOrderingIInSlotI() {
        // Column x holds piece x in its own colour, so cutting into 4 columns and 1 row gives four
        // pieces one pixel wide.
        Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int piece = 0; piece < 4; piece++)
            for (int y = 0; y < 2; y++)
                src.setPixel(piece, y, colors[piece]);

        // Ordering 2, 0, 3 puts piece 2 (blue) in slot 0, piece 0 (red) in slot 1 and piece 3
        // (yellow) in slot 2.
        Bitmap shuffled = Puzzle.getShuffledBitmap(src, Arrays.asList(2, 0, 3), 4, 1);
        assertEquals(4, shuffled.getWidth());
        assertEquals(Color.BLUE, shuffled.getPixel(0, 1));
        assertEquals(Color.RED, shuffled.getPixel(1, 1));
        assertEquals(Color.YELLOW, shuffled.getPixel(2, 0));
        // Slots beyond the ordering stay transparent.
        assertEquals(Color.TRANSPARENT, shuffled.getPixel(3, 0));
    }
}
