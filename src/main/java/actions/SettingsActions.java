/*
 * Wraps one settings action string in an immutable single-element list.
 */
package actions;

import java.util.Collections;
import java.util.List;

public final class SettingsActions {

    public static List listOf(String action) {
        return Collections.singletonList(action);
    }
}
