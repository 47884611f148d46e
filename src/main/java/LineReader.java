import java.io.IOException;
import java.io.Reader;

/**
 * Reads a Reader line by line, since CLDC has no BufferedReader.
 */
public final class LineReader {
 private Reader in;

 public LineReader(Reader in) {
  this.in = in;
 }

 /**
  * @return The next line without its '\n' (and a '\r' before it), or null at the end.
  */
 public String readLine() throws IOException {
  StringBuffer line = new StringBuffer();
  int c;
  while ((c = in.read()) != -1 && c != '\n') {
   line.append((char) c);
  }
  if (c == -1 && line.length() == 0) {
   return null;
  }
  if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
   line.setLength(line.length() - 1);
  }
  return line.toString();
 }

 public void close() throws IOException {
  in.close();
 }
}
