/*
 * Turns a grayscale luminance source into a black-and-white BitMatrix using local thresholds.
 * getBlackMatrix sizes a grid of 8x8 blocks, computeBlockThresholds gives each block one raw
 * threshold, and thresholdBlocks smooths those over neighbouring blocks and hands each block to
 * fillBlockPixels. The finished matrix is kept in cachedMatrix, so every later call on the same
 * instance returns that same object. Images narrower or shorter than 40 pixels go to the inherited
 * histogram binarizer instead.
 */
package app.image;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

/**
 * Local block thresholding for images of at least 40x40; smaller images use the global binarizer.
 *
 * 1. Divide the image into 8x8 blocks
 * 2. For each block compute min, max and average luminance
 * 3. If contrast <= 24, use min/2 as threshold, or the neighbouring blocks' average when min is below it
 * 4. Average the thresholds over the surrounding 5x5 blocks
 * 5. Apply the averaged thresholds to produce the binary image
 */
public final class BlockBinarizer extends GlobalHistogramBinarizer {

    public BlockBinarizer(LuminanceSource source) {
        super(source);
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        // A fresh instance is returned so the new source never sees this instance's cached matrix.
        return new BlockBinarizer(source);
    }

    /**
     * Set once by the first call to getBlackMatrix and never cleared, so changes a caller makes to
     * the returned matrix show up in later calls.
     */
    private BitMatrix cachedMatrix;

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        if (cachedMatrix != null) {
            return cachedMatrix;
        }
        LuminanceSource src = getLuminanceSource();
        int width = src.getWidth();
        int height = src.getHeight();

        // The 5x5 smoothing window needs at least 5 blocks per side, which is 40 / 8; below that
        // the clamp in thresholdBlocks would index outside the grid.
        if (width < 40 || height < 40) {
            cachedMatrix = super.getBlackMatrix();
            return cachedMatrix;
        }

        byte[] data = src.getMatrix();
        // Ceiling division into blocks: a width of 45 gives 5 full blocks plus 1 for the 5
        // leftover columns, so subWidth is 6.
        int subWidth = width >> 3;
        if ((width & 0x07) != 0) subWidth++;
        int subHeight = height >> 3;
        if ((height & 0x07) != 0) subHeight++;

        int[][] blackPoints = computeBlockThresholds(data, subWidth, subHeight, width, height);
        BitMatrix matrix = new BitMatrix(width, height);
        thresholdBlocks(data, subWidth, subHeight, width, height, blackPoints, matrix);
        cachedMatrix = matrix;
        return cachedMatrix;
    }

    private static int[][] computeBlockThresholds(byte[] data, int subWidth, int subHeight, int width, int height) {
        int[][] blackPoints = new int[subHeight][subWidth];
        // The last block's offset is pulled back to height - 8 so its 8 rows stay inside the
        // image; with height 45 the sixth block starts at row 37, not 40, and overlaps the fifth.
        int minHeight = height - 8;
        int minWidth = width - 8;

        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << 3;
            if (yOffset > minHeight) yOffset = minHeight;
            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << 3;
                if (xOffset > minWidth) xOffset = minWidth;
                int dataIdx = yOffset * width + xOffset;

                int sum = 0, min = 0xFF, max = 0;
                for (int yy = 0; yy < 8; yy++) {
                    for (int xx = 0; xx < 8; xx++) {
                        int pixel = data[dataIdx + xx] & 0xFF;
                        sum += pixel;
                        if (pixel < min) min = pixel;
                        if (pixel > max) max = pixel;
                    }
                    // Once contrast passes 24, min and max no longer change the result, so the
                    // remaining rows are only summed; the break then leaves the row loop.
                    if (max - min > 24) {
                        dataIdx += width;
                        for (yy++; yy < 8; yy++) {
                            for (int xx2 = 0; xx2 < 8; xx2++) {
                                sum += data[dataIdx + xx2] & 0xFF;
                            }
                            dataIdx += width;
                        }
                        break;
                    }
                    dataIdx += width;
                }

                // Shifting by 6 divides by the 64 pixels of a block.
                int avg = sum >> 6;
                if (max - min <= 24) {
                    avg = min / 2;
                    // Only blocks above and to the left are used, since blocks are filled row by
                    // row; the left block counts twice. With up 100, left 80 and up-left 60 the
                    // weighted mean is (100 + 160 + 60) / 4 = 80, which replaces min / 2 when min
                    // is below 80.
                    if (y > 0 && x > 0) {
                        int averageNeighborBlackPoint =
                                (blackPoints[y - 1][x] + (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) / 4;
                        if (min < averageNeighborBlackPoint) {
                            avg = averageNeighborBlackPoint;
                        }
                    }
                }
                blackPoints[y][x] = avg;
            }
        }
        return blackPoints;
    }

    private static void thresholdBlocks(byte[] data, int subWidth, int subHeight, int width, int height,
                                        int[][] blackPoints, BitMatrix matrix) {
        int minHeight = height - 8;
        int minWidth = width - 8;

        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << 3;
            if (yOffset > minHeight) yOffset = minHeight;
            // The window centre is clamped so all 5 rows exist: y = 0 uses rows 0 to 4, and with 6
            // block rows y = 5 uses rows 1 to 5.
            int top = clamp(y, 2, subHeight - 3);

            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << 3;
                if (xOffset > minWidth) xOffset = minWidth;
                int left = clamp(x, 2, subWidth - 3);

                int sum = 0;
                for (int z = -2; z <= 2; z++) {
                    int[] blackRow = blackPoints[top + z];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left]
                            + blackRow[left + 1] + blackRow[left + 2];
                }
                int average = sum / 25;

                fillBlockPixels(data, xOffset, yOffset, average, width, matrix);
            }
        }
    }

    /**
     * A pixel is marked black when its luminance is at or below the threshold; overlapping edge
     * blocks may set the same pixel twice, which leaves it set.
     */
    private static void fillBlockPixels(byte[] data, int xOffset, int yOffset,
                                        int threshold, int width, BitMatrix matrix) {
        int dataIdx = yOffset * width + xOffset;
        for (int yy = 0; yy < 8; yy++) {
            for (int xx = 0; xx < 8; xx++) {
                int pixel = data[dataIdx + xx] & 0xFF;
                if (pixel <= threshold) {
                    matrix.set(xOffset + xx, yOffset + yy);
                }
            }
            dataIdx += width;
        }
    }

    /**
     * Assumes min <= max, which holds here because both grid sides are at least 5 blocks.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
