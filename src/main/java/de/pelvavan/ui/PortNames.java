/*
 * Turns a 1-based global port into a group letter and number.
 */
package de.pelvavan.ui;

public final class PortNames {
    private PortNames() {
    }

    public static String label(int globalPort1Based) {
        // Port 11 gives zero-based 10: group 'A'+1 = B, number 2+1 = 3, label "B3".
        int zeroBased = globalPort1Based - 1;
        char group = (char) ('A' + (zeroBased / 8));
        int number = (zeroBased % 8) + 1;
        return "" + group + number;
    }
}
