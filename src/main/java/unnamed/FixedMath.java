/*
 * Computes an integer square root bit by bit, trying each power of four from the highest one not
 * above the value.
 */
package unnamed;

public final class FixedMath {

    /**
     * Integer square root, rounded down; 0 for values below 1.
     */
    public static int sqrt(int value) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            // For example, value 10: bit 4 makes root 4, then bit 1 makes root 3.
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
