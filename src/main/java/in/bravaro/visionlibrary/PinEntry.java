package in.bravaro.visionlibrary;

final class PinEntry {
    /**
     * True when auto-save may run: the PIN field holds 6 digits and, in setup, so does the confirm
     * field; a mismatch is left to save's own check.
     */
    static boolean ready(String input, String confirm, boolean setup) { return input.matches("[0-9]{6}") && (!setup || confirm.matches("[0-9]{6}")); }
}
