package kd.bos.exception;

/** Stand-in for the host platform's KDException: a platform error with its message. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(BosErrorCode code, Object... args) {
        super(code + ": " + java.util.Arrays.toString(args));
    }
}
