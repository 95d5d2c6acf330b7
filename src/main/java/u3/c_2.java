package u3;

import com.cocos.game.R;

/**
 * An obfuscated holder of this program's own string resources. What the original strings say is
 * hidden and not decoded: each field points at a plain placeholder string named after it.
 */
public final class c_2 {
    public static final int b = R.string.c_2_b;
    public static final int d = R.string.c_2_d;
}
