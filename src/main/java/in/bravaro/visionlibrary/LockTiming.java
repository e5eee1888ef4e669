package in.bravaro.visionlibrary;

final class LockTiming {
    /**
     * Locked before the first unlock, and once the time away reaches the auto-lock minutes.
     */
    static boolean needsLock(boolean unlocked, long awayMillis, int autoLockMinutes) { return !unlocked || awayMillis >= autoLockMinutes * 60_000L; }
}
