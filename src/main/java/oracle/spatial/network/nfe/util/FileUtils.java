/*
 * Reads a text resource from the classpath into one string, or splits that text on a separator
 * into trimmed, non-blank pieces. The splitting overload builds on the whole-file reader, and read
 * failures surface as NFEIOException with a message from the labels bundle.
 */
package oracle.spatial.network.nfe.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import oracle.spatial.network.nfe.io.NFEIOException;

public class FileUtils {
    private static ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");

    public static String readTxtFile(String filePath) throws NFEIOException {

        BufferedReader bf = null;
        StringBuffer sb = new StringBuffer();
        try {
            // The path is resolved by Class.getResourceAsStream, so a leading "/" means the
            // classpath root and a path without one is taken relative to this class's package.
            bf = new BufferedReader(new InputStreamReader(FileUtils.class.getResourceAsStream(filePath)));
            String line = null;
            while ((line = bf.readLine()) != null) {
                // Each line, including the last, gets "\n" appended, so "a" followed by "b"
                // becomes "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            throw new NFEIOException(msgs.getString("model.structure.readFile.error"), e);
        } finally {
            // Close failures are ignored so they cannot hide the content already read or the
            // exception being thrown.
            try {
                if (bf != null) {
                    bf.close();
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
    
    public static Collection<String> readTxtFile(String filePath, String seperator) throws NFEIOException {
        String content = readTxtFile(filePath);
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings; blank or whitespace-only segments are removed by the loop below, so ",a,,b ,"
        // with separator "," yields [a, b].
        String[] segments = content.split(seperator);
        Collection<String> res = new ArrayList<String>();
        for (String s : segments) {
            s = s.trim();
            if (!s.isEmpty()) {
                res.add(s);
            }
        }
        return res;
    }
}
