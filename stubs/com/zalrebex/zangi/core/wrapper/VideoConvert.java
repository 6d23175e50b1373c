// Stand-in for the native core libzangicore.so: its video compression. Here convert copies the
// file unchanged. One conversion runs at a time; stopConvert ends the running one with -4.
package com.zalrebex.zangi.core.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoConvert {

    private static volatile double progress;
    private static volatile boolean busy;
    private static volatile boolean stopRequested;

    public static double getProgress() {
        return progress;
    }

    public static int getIsBusy() {
        return busy ? 1 : 0;
    }

    public static void stopConvert() {
        stopRequested = true;
    }

    /**
     * Returns 0 when the output is written, -4 when stopConvert ended it (the output is deleted)
     * and -1 on a read or write failure.
     */
    public static synchronized int convert(String inPath, String outPath, String msgId) {
        busy = true;
        stopRequested = false;
        progress = 0;
        File in = new File(inPath);
        File out = new File(outPath);
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            long total = Math.max(1, in.length());
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                if (stopRequested) {
                    break;
                }
                os.write(buffer, 0, n);
                done += n;
                progress = Math.min(1.0, (double) done / total);
            }
        } catch (IOException e) {
            out.delete();
            return -1;
        } finally {
            busy = false;
        }
        if (stopRequested) {
            out.delete();
            return -4;
        }
        progress = 1.0;
        return 0;
    }
}
