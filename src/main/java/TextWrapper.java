import javax.microedition.lcdui.Font;

public final class TextWrapper {
 private String text;
 private Font font;
 private int maxWidth;
 private int offset;

 public void init(Font font, String text, int width) {
  this.font = font;
  this.text = text;
  this.maxWidth = width;
  this.offset = 0;
 }

 /**
  * This returns the index where the next line starts, or -1 when the text is used up. With "ab cd"
  * and room only for "ab", the calls return 3, then 5, then -1.
  */
 public int nextLine() {

  int base = offset;
  int max = text.length();
  if (offset >= max) {
   return -1;
  }
  int begin = offset;
  while (true) {
   // Skip to the end of the current word.
   if (base < max && text.charAt(base) > ' ') {
    base++;
    continue;
   }

   // Check if a single word could not fit on a single line; if so, cut it.
   int width = font.stringWidth(text.substring(begin, base));
   if (offset == begin && width > maxWidth) {
    while (font.stringWidth(text.substring(begin, --base)) > maxWidth) {
    }
    // The next line starts at the cut, so no character is skipped.
    offset = base;
    return offset;
   }

   // Add the words that can fit on a single line.
   if (width <= maxWidth) {
    offset = base;
   }

   // Stop when the line is full, at the end of the text or at a line break.
   if (width > maxWidth || base >= max || text.charAt(base) == '\n') {
    break;
   }
   base++;
  }

  // The break character is skipped unless the end of the text was reached.
  return (offset >= max) ? offset : ++offset;
 }
}
