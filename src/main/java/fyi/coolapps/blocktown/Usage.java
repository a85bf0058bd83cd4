package fyi.coolapps.blocktown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Properties;

/**
 * The daily Free build quota, kept between restarts in a key=value file
 * (the day and the builds started on it).
 *
 * <p>A missing, empty or broken file, or one written on another day, reads
 * as a fresh day with nothing used.
 */
final class Usage {
    private final File file;
    private LocalDate day = LocalDate.now();
    private int count;

    Usage(File file) {
        this.file = file;
        var p = new Properties();
        if (file.exists()) {
            try (var in = new FileInputStream(file)) {
                p.load(in);
                // A missing or blank day fails to parse here, so the catch below treats the file
                // as a fresh day.
                var d = LocalDate.parse(p.getProperty("day", ""));
                // a count from another day does not carry over
                if (d.equals(LocalDate.now())) {
                    day = d;
                    // A negative stored count is read as zero. A non-number throws, and the count
                    // stays at zero.
                    count = Math.max(0, Integer.parseInt(p.getProperty("builds", "0").trim()));
                }
            } catch (Exception ignored) {
                // a garbled counter must never block anyone's build: it reads as a fresh day
            }
        }
    }

    /** Starts a new count once the calendar has passed the stored day. */
    private void roll() {
        var today = LocalDate.now();
        if (!today.equals(day)) {
            day = today;
            count = 0;
        }
    }

    /** Builds left today. */
    int left() {
        roll();
        // This never drops below zero, even when the count has gone past the limit: a count of 5
        // leaves 0.
        return Math.max(0, 3 - count);
    }

    /** Spends one build and writes the count to the file. */
    void use() throws IOException {
        roll();
        // The build is counted before the write. If the file cannot be written, the build is still
        // spent for this run.
        count++;
        var p = new Properties();
        p.setProperty("day", day.toString());
        p.setProperty("builds", Integer.toString(count));
        file.getParentFile().mkdirs();
        try (var out = new FileOutputStream(file)) {
            p.store(out, "Blocktown: builds started today (Free: 3 a day)");
        }
    }
}
