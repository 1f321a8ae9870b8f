package it.custom.printer.api.android;

import static org.junit.Assert.fail;

/** The code of the CustomException that a call throws. */
public final class Failures {
    public interface Call {
        void run() throws CustomException;
    }

    public static long code(Call call) {
        try {
            call.run();
        } catch (CustomException e) {
            return e.getCode();
        }
        fail("no CustomException");
        return 0;
    }
}
