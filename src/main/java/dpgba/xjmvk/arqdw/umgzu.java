package dpgba.xjmvk.arqdw;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class umgzu {
    // The charset strings are encoded with.
    public static final Charset a = StandardCharsets.UTF_8;

    private umgzu() {
    }
}
