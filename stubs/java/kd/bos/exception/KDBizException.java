/* Stand-in for the platform's API (stubs/): a business error with a message for the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
