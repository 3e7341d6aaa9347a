/*
 * Provides text helpers for HTTP payloads. One reads a whole stream into a single string, and the
 * other builds a date format whose timezone offset has a colon, both when formatting and when
 * parsing.
 */
package br.com.quadevo.mdm.libs.android.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    /**
     * Line breaks are dropped, so multi-line bodies are joined into one line. The stream is closed
     * once reading ends.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Retorna formato de data padrão utilizado nas requisições
     */
    public static SimpleDateFormat getDateFormat() {
        // A new instance is returned on each call because SimpleDateFormat keeps mutable state.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
            @Override
            public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                StringBuffer rfcFormat = super.format(date, toAppendTo, pos);
                // Z writes an offset such as -0300, and inserting a colon two characters from the
                // end gives -03:00.
                return rfcFormat.insert(rfcFormat.length() - 2, ':');
            }

            @Override
            public Date parse(String text) throws ParseException {
                // This reverses the format step by cutting out the character third from the end,
                // so -03:00 becomes -0300 before parsing. The input is expected to end in that
                // colon form.
                int posColon = text.length() - 2;
                String rfcFormat = text.substring(0, posColon - 1) + text.substring(posColon);
                return super.parse(rfcFormat);
            }
        };
    }
}
