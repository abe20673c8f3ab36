package dalrarel.A.H;

/**
 * Escapes names for XML: every character but letters, digits, '-' and '.' becomes "_xHHHH_"
 * (its UTF-16 code in hex), so "a b" gives "a_x0020_b"; {@link #decode} gives the name back.
 */
public final class NameEscaper {
    private NameEscaper() {
    }

    public static String encode(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.') {
                sb.append(c);
            } else {
                // '_' is escaped too, so "_x0020_" in a name becomes "_x005F_x0020_" and decodes
                // back unchanged. Each half of a surrogate pair gets its own escape.
                sb.append("_x").append(String.format("%04X", Integer.valueOf(c))).append('_');
            }
        }
        return sb.toString();
    }

    public static String decode(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        int i = 0;
        while (i < name.length()) {
            // An escape is seven characters: "_x", four hex digits, and "_". Lower-case hex digits
            // are read as well.
            if (name.startsWith("_x", i) && i + 7 <= name.length() && name.charAt(i + 6) == '_') {
                try {
                    sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                    i += 7;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            sb.append(name.charAt(i));
            i++;
        }
        return sb.toString();
    }
}
