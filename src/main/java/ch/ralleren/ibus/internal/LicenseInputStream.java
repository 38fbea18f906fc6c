/*
 * Filters a byte stream through a small sliding window. read() first slides the window one byte at
 * a time until it holds the start marker, then drops end-of-line bytes, then returns bytes one by
 * one until the window begins with the stop marker or the source runs dry. A state field chooses
 * the step. Each pass of the loop in read() ends by shifting the window left and topping it up
 * from the wrapped stream, so the window runs ahead of the byte returned.
 */
package ch.ralleren.ibus.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filter working on "raw" license files. Within such files, only the section
 * between the start and the stop marker is returned; end-of-line characters
 * directly following the start marker are skipped.
 */
public class LicenseInputStream extends InputStream {
    protected static final int ST_END   = 0;
    protected static final int ST_INIT  = 1;
    protected static final int ST_START = 2;
    protected static final int ST_READ  = 3;
    protected static final int ST_SKIP  = 4;

    protected String start_;
    protected String stop_;

    protected InputStream is_;

    /**
     * Bytes treated as line ends after the start marker; setting this to null makes read() go
     * straight to ST_READ.
     */
    protected char[] eol_ = { '\n', '\r' };

    protected byte[] buffer_ = null;

    protected int state_ = ST_INIT;
    /**
     * Number of valid bytes in buffer_; the refill loop stops short of a full buffer only at end
     * of input.
     */
    protected int mark_  = 0;

    public LicenseInputStream(InputStream is, String start, String stop) {
        is_     = is;
        start_  = (start == null) ? "" : start;
        stop_   = (stop == null)  ? "" : stop;
    }

    public int read() throws IOException {
        // -2 means no byte yet, since -1 and 0..255 are real results; steps that only move the
        // window loop again.
        int result = -2, i;

        while (result == -2) {
            if ((mark_ == 0) && (state_ != ST_INIT)) {
                state_ = ST_END;
            }

            switch (state_) {
            case ST_INIT:
                buffer_ = new byte[Math.max(1, start_.length())];
                if (start_.length() > 0) {
                    state_ = ST_START;
                } else {
                    state_ = ST_READ;
                }
                break;
            case ST_READ:
                // Example: with start "AB", stop "Z" and input "xAB\nhiZ", the window slides past
                // x, matches AB and skips \n, and read() then yields h, i, and -1 once the window
                // holds Z.
                if ((mark_ >= stop_.length()) && stop_.equals(new String(buffer_, 0, stop_.length()))) {
                    return -1;
                } else {
                    // Masking keeps bytes 0x80..0xFF positive so they cannot be mistaken for -1.
                    result = buffer_[0] & 0xFF;
                }
                break;
            case ST_START:
                if ((mark_ == start_.length()) && start_.equals(new String(buffer_, 0, start_.length()))) {
                    buffer_ = new byte[Math.max(1, stop_.length())];
                    mark_   = 0;
                    if (eol_ != null) {
                        state_ = ST_SKIP;
                    } else {
                        state_ = ST_READ;
                    }
                }
                break;
            case ST_SKIP:
                {
                    boolean is_eol = false;
                    for (i = 0; i < eol_.length; i++) {
                        if (eol_[i] == buffer_[0]) {
                            is_eol = true;
                            break;
                        }
                    }
                    if (!is_eol) {
                        result = buffer_[0] & 0xFF;
                        state_ = ST_READ;
                    }
                }
                break;
            case ST_END:
                return -1;
            default:
                throw new IOException("Unknown state in LicenseInputStream.");
            }

            // Move each character one position to left...
            if (mark_ > 0) {
                  for (i = 1; i < buffer_.length; i++) {
                      buffer_[i-1] = buffer_[i];
                  }
                  mark_--;
            }

            // ...and read-in a new character.
            while (mark_ < buffer_.length) {
                int c = is_.read();
                if (c == -1) {
                    break;
                }
                buffer_[mark_++] = (byte)c;
            }
        }

        return result;
    }

}
