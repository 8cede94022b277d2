// Stand-in for the operator's form reader: parses the multipart/form-data bodies that the app's
// uploads send (httpmime's MultipartEntity, as ims/transfer/ProgressMultipartEntity writes it).
package operatorserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart/form-data body, by field name. */
final class MultipartForm {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** One part: its bytes, and the file name it was sent with (null for a plain field). */
    static final class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits body on the boundary named in contentType; each part's headers end at a blank line
     * and its data at the CRLF before the next boundary.
     */
    static Map<String, Part> parse(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // the first boundary may open the body without a CRLF before it
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int afterDelimiter = pos + delimiter.length - 2;
            if (afterDelimiter + 2 > body.length || (body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-')) {
                break;
            }
            int headersStart = afterDelimiter + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(disposition(headers));
            if (name.find()) {
                Part part = new Part();
                Matcher fileName = FILE_NAME.matcher(disposition(headers));
                part.fileName = fileName.find() ? fileName.group(1) : null;
                part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                parts.put(name.group(1), part);
            }
            pos = next + 2;
        }
        return parts;
    }

    /** The value of the Content-Disposition header among headers, or "". */
    private static String disposition(String headers) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                return line.substring("content-disposition:".length()).trim();
            }
        }
        return "";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
