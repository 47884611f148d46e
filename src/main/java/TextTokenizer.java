import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is a reusable tokenizer, and reset() must be called before any token is read. As an
 * Enumeration it yields the same String tokens as nextToken().
 */
public final class TextTokenizer implements Enumeration {

 /**
  * Set of delimiter characters.
  */
 private String delimiters;
 /**
  * Maximal delimiter character.
  */
 private char maxDelim;
 /**
  * Tokenized string.
  */
 private String text;

 /**
  * Length of the tokenized string.
  */
 private int length;
 /**
  * Current position in the string being tokenized.
  */
 private int position;
 /**
  * Start index of the next token.
  */
 private int nextTokenStart;
 /**
  * Flag for returning a delimiter token when found.
  */
 private boolean returnDelims;
 /**
  * Flag forcing the next token start to be recomputed.
  */
 private boolean hasPeek;

 /**
  * Computes the maximal delimiter character for the current set of delimiters.
  */
 private void computeMaxDelim() {
  // With null delimiters, maxDelim is 0 and skipDelimiters() throws NullPointerException.
  if (delimiters == null) {
   maxDelim = 0;
   return;
  }
  char maxC = 0;
  for (int i = 0; i < delimiters.length(); i++) {
   final char c = delimiters.charAt(i);
   // For delimiters " ,", maxDelim is ','. Letters sort above it, so they never need an indexOf
   // lookup.
   if (maxC < c) {
    maxC = c;
   }
  }
  maxDelim = maxC;
 }

 /**
  * Resets this tokenizer to the default state, using the passed string and delimiters for tokenizing.
  *
  * @param s               String to tokenize.
  * @param delims          Set of delimiter characters, as a string.
  * @param returnDelim     If TRUE, each delimiter is returned as a token.
  */
 public void reset(final String s, final String delims, boolean returnDelim) {

  position = 0;
  // -1 means there is no cached token start, so nextToken() rescans from position.
  nextTokenStart = -1;
  hasPeek = false;
  text = s;
  length = s.length();
  delimiters = delims;
  returnDelims = returnDelim;
  computeMaxDelim();
 }

 /**
  * Resets this tokenizer to the default state, using the passed string and delimiters for tokenizing.
  *
  * @param s               String to tokenize.
  * @param delims          Set of delimiter characters, as a string.
  */
 public void reset(final String s, final String delims) {
  // Use 'false' for returning delims.
  reset(s, delims, false);
 }

 /**
  * Skips the delimiters starting at the given index.
  *
  * @param startPos Start index, inclusive.
  * @return The index of the first occurrence of a non-delimiter character, starting from 'startPos'.
  */
 private int skipDelimiters(int startPos) {

  if (delimiters == null) {
   throw new NullPointerException();
  }
  int curPos = startPos;
  // If the flag requesting delimiters return is set, skipping is not necessary.
  while (!returnDelims && curPos < length) {
   final char c = text.charAt(curPos);
   // maxDelim is used for fast elimination.
   if (c <= maxDelim) {
    if (delimiters.indexOf(c) >= 0) {
     curPos++;
    } else {
     break;
    }
   }
   else {
    break;
   }
  }
  return curPos;
 }

 /**
  * Finds the end of the token starting at the given index.
  *
  * @param startPos Start index, inclusive.
  * @return The index of the first occurrence of a delimiter, starting from 'startPos'.
  */
 private int findTokenEnd(int startPos) {

  int curPos = startPos;
  while (curPos < length) {
   final char c = text.charAt(curPos);
   // maxDelim is used for fast elimination.
   if (c <= maxDelim && (delimiters.indexOf(c) >= 0)) {
    break;
   }
   else {
    curPos++;
   }
  }
  // If delimiters are returned, a delimiter at the start forms a one-character token.
  if (returnDelims && (startPos == curPos)) {
   // curPos is in range here, because findTokenEnd() is only reached with position < length.
   final char c = text.charAt(curPos);
   // maxDelim is used for fast elimination.
   if (c <= maxDelim && (delimiters.indexOf(c) >= 0)) {
    curPos++;
   }
  }
  return curPos;
 }

 public boolean hasMoreTokens() {

  // Note that the 'hasPeek' flag is not modified.
  nextTokenStart = skipDelimiters(position);
  return nextTokenStart < length;
 }

 public String nextToken() {

  // The cached start is used only when hasMoreTokens() ran since the last token was taken.
  position = (nextTokenStart < 0 || hasPeek) ? skipDelimiters(position) : nextTokenStart;
  hasPeek = false;
  nextTokenStart = -1;

  // Only delimiters, or nothing at all, remain.
  if (position >= length) {
   throw new NoSuchElementException();
  }

  final int start = position;
  position = findTokenEnd(position);
  // With ",", the text "a,,b" yields "a", "b". With returnDelims it yields "a", ",", ",", "b".
  return text.substring(start, position);
 }

 /**
  * @see #hasMoreTokens()
  */
 public boolean hasMoreElements() {

  return hasMoreTokens();
 }

 /**
  * @see #nextToken()
  */
 public Object nextElement() {

  return nextToken();
 }
}
