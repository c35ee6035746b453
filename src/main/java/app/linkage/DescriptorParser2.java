/*
 * Walks a JVM type descriptor one type token at a time. Each advance call moves position past the
 * next token, records where that token began in tokenStart, and tracks whether the cursor is
 * inside the parenthesised argument list. currentChar and isWide then inspect the recorded token,
 * and hasMore tells when the string is used up.
 */
package app.linkage;

public class DescriptorParser2 {


    private boolean inArguments;
    /**
     * Index where the token returned by the last advance begins; currentChar reads it, and before
     * any advance it is 0.
     */
    private int tokenStart;
    private String descriptor;
    /**
     * Index just past the last token, where the next advance starts.
     */
    private int position;

    public DescriptorParser2(String str) {
        super();
        String source = str;
        this.descriptor = source;
        int initialStart = 0;
        this.tokenStart = initialStart;
        int initialPosition = 0;
        this.position = initialPosition;
        boolean initialInArguments = false;
        this.inArguments = initialInArguments;
    }

    private static IndexOutOfBoundsException passThrough(IndexOutOfBoundsException ie) {
        return ie;
    }

    public char currentChar() {
        char cur = descriptor.charAt(tokenStart);
        return cur;
    }

    public boolean isWide() {
        boolean wide;
        char cur = currentChar();
        // 68 and 74 are 'D' and 'J'; an array token starts with '[' at tokenStart, so it never
        // counts as wide here.
        wide = cur == 68;
        return wide ? true : cur == 74;
    }

    public boolean hasMore() {
        try {
            return position < descriptor.length();
        } catch (IndexOutOfBoundsException ie) {
            throw passThrough(ie);
        }
    }

    public int advance() {
        int position = this.position;
        // At the end of the string charAt throws StringIndexOutOfBoundsException, so hasMore must
        // be checked first.
        int c = descriptor.charAt(position);
        // 40, 41, 91 and 76 are '(', ')', '[' and 'L'; a parenthesis is skipped and flips
        // inArguments before the token itself is read.
        if (c == 40) {
            this.position++;
            c = descriptor.charAt(++position);
            this.inArguments = true;
        }
        if (c == 41) {
            this.position++;
            c = descriptor.charAt(++position);
            boolean z = false;
            this.inArguments = z;
        }
        while (c == 91) {
            c = descriptor.charAt(++position);
        }
        if (c == 76) {
            // A reference type runs to the next ';'; if none follows, indexOf gives -1, position
            // becomes 0 and the descriptor is rejected.
            int search = ';';
            int next = descriptor.indexOf(search, position);
            position = next + 1;
            try {
                if (position <= 0) {
                    throw new IndexOutOfBoundsException("bad descriptor");
                }
            } catch (IndexOutOfBoundsException ie) {
                throw passThrough(ie);
            }
        } else {
            position++;
        }
        // this.position was moved past '(' or ')' but not past '[', so an array token keeps its
        // brackets: for "(I[J)V" the calls return 1, 2 and 5.
        int start = this.position;
        this.tokenStart = start;
        this.position = position;
        int result = this.tokenStart;
        return result;
    }

    public boolean isInArguments() {
        boolean inArguments = this.inArguments;
        return inArguments;
    }

}
