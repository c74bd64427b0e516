package q8;

import java.util.Collections;
import java.util.Set;

public final class m_2 {
    public static final Set i = Collections.emptySet();
}
