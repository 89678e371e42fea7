package kd.bos.exception;

/** Stand-in for the host platform's BosErrorCode: error codes of the platform. */
public enum BosErrorCode {
    otherUnknow
}
