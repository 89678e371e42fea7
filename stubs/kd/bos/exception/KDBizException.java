package kd.bos.exception;

/** Stand-in for the host platform's KDBizException: a business error shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
