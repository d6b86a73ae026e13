/*
 * Parses a framed shell response that may arrive in chunks split at any byte. Each frame is a
 * 5-byte header, a channel id followed by a little-endian 32-bit length, and then that many
 * payload bytes. Channel 1 fills stdout, channel 2 fills a capped stderr, and channel 3 carries a
 * single exit-code byte. Header progress and the remaining payload count persist between accept
 * calls, and finish is called after the last chunk to build the Result.
 */
package app.dalletia.vendor.wirelesstest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class ShellV2 {
    /**
     * Caps the total bytes seen across all accept calls, headers included, and also any single
     * frame's declared length.
     */
    private static final int LIMIT = 2000000;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final byte[] header = new byte[5];
    private int headerBytes;
    private int channel;
    /**
     * Zero means the next byte belongs to a header.
     */
    private int remaining;
    private int total;
    private Integer exit;

    void accept(byte[] data) throws IOException {
        for (byte b : data) {
            total += 1;
            if (total > LIMIT) throw new IOException("Phone response exceeded the test limit");
            if (remaining == 0) {
                // Once the exit byte is set, any further frame is rejected, so the exit frame must
                // come last.
                if (exit != null) throw new IOException("Unexpected data after shell exit");
                header[headerBytes++] = b;
                if (headerBytes == 5) {
                    // Frame header: channel id, then little-endian 32-bit payload length
                    channel = header[0] & 0xff;
                    long length = 0;
                    for (int i = 1; i < 5; i += 1) {
                        // Example: header bytes 01 05 00 00 00 give channel 1 and length 5.
                        length |= (long) (header[i] & 0xff) << (8 * (i - 1));
                    }
                    if ((channel != 1 && channel != 2 && channel != 3)
                            || length > LIMIT || (channel == 3 && length != 1)) {
                        throw new IOException("Invalid shell response frame");
                    }
                    // The cast cannot overflow since length is at most LIMIT; a zero-length frame
                    // leaves remaining at 0, so the next byte starts a new header.
                    remaining = (int) length;
                    headerBytes = 0;
                }
                continue;
            }
            if (channel == 1) {
                out.write(b);
            } else if (channel == 2) {
                // The check comes before the write, so stderr holds at most 64000 bytes.
                if (err.size() >= 64000) {
                    throw new IOException("Phone returned too much error output");
                }
                err.write(b);
            } else {
                exit = b & 0xff;
            }
            remaining -= 1;
        }
    }

    Result finish() throws IOException {
        // Rejects a partial header, an unfinished payload or a missing exit frame.
        if (remaining != 0 || headerBytes != 0 || exit == null) {
            throw new IOException("Connection ended before the phone finished its check");
        }
        // Decoding happens only here, so a multi-byte UTF-8 character split across frames still
        // decodes whole.
        return new Result(exit,
                new String(out.toByteArray(), StandardCharsets.UTF_8),
                new String(err.toByteArray(), StandardCharsets.UTF_8));
    }

    static final class Result {
        final int code;
        final String stdout;
        final String stderr;

        Result(int code, String stdout, String stderr) {
            this.code = code;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        /**
         * Gives stdout only for exit code 0.
         */
        String checked() throws IOException {
            if (code != 0) {
                throw new IOException("Android did not finish this check (exit " + code + ").");
            }
            return stdout;
        }
    }
}
