package unnamed;

import java.io.IOException;

public class ProductInfoParser {

    /**
     * Parses product information from a token stream.
     * 
     * @param parser The tokenizer parser to read data from
     * @return a BookTitle parsed and created
     * @throws IOException on input error.
     * @throws MobiParseException on parse errors
     */
    public Object parseProduct(Token parser) throws IOException, MobiParseException {
        // Token kinds: 1 ends the stream, 2 is a tag start, 3 a tag end; any other kind is
        // skipped.
        int kind = parser.next();
        BookTitle newTitle = new BookTitle();
        // 1: end of stream, 2: tag start, 3: tag end
        while (kind != 1) {
            if (kind == 2) {
                // Every field read goes into the same BookTitle, so a repeated tag overwrites the
                // earlier value.
                BookTitle title = newTitle;
                String key = parser.name();
                // Unknown tags are read but ignored, so new tags in the stream do not cause a
                // failure.
                String value = parser.content();
                if (key.equals("id")) {
                    title.id = value;
                } else if (key.equals("productId")) {
                    // ignored
                } else if (key.equals("name")) {
                    title.name = value;
                } else if (key.equals("title") || key.equals("searchDataTag")
                        || key.equals("searchTitlesTag")) {
                    // ignored
                } else if (key.equals("locale")) {
                    title.locale = value;
                } else if (key.equals("drm")) {
                    title.drm = value;
                }

            } else if (kind == 3) {
                String elementName = parser.name();

                // The closing "title" tag ends one product, leaving the rest of the stream unread
                // for the next call.
                if (elementName.equals("title")) {
                    return newTitle;
                }
            }

            kind = parser.next();
        }

        // At end of stream a partly filled title is returned, not an error.
        return newTitle;
    }
}
