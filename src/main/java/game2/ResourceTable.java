/*
 * Loads a text resource from the "/b" folder on the class path, decodes it, and splits it into
 * named sections of lines held in a Hashtable of String arrays. The file constructor runs
 * readResource, then readResourceText, then parseSections. getValues and containsKey read the
 * table; release drops it, after which getValues answers "error: <name>" and containsKey answers
 * false.
 */
package game2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceTable
{
    public Hashtable sections;

    public final void release() { sections = null; System.gc(); }

    public ResourceTable()
    {
        sections = new Hashtable();
    }

    public ResourceTable(String filename)
            throws IOException
    {
        sections = new Hashtable();
        parseSections(filename);
    }

    /**
     * A "[name]" line opens a section; each non-blank line after it is stored under that name.
     * Sections without values are never put, and lines before the first header are ignored because
     * section is still null.
     */
    private void parseSections(String filename)
            throws IOException
    {
        String section = null;
        int offset = 0, begin = 0;
        int end;
        String buffer, key;
        Vector values = new Vector();
        
        buffer = readResourceText(filename);
        
        do
        {
            // end stops at the newline, or one char before it to drop the '\r' of CRLF line endings.
            offset = buffer.indexOf("\n", offset);
            end = (offset == -1) ? buffer.length()
                    : (offset > begin && buffer.charAt(offset - 1) == '\r') ? offset - 1 : offset;
            key = buffer.substring(begin, end);

            // The last line has no newline, so it is kept here before the flush below ends the
            // loop.
            if (offset == -1 && section != null && key != null && key.trim().length() > 0)
                values.addElement(key);

            // Reaching the end of the buffer (offset -1) flushes the open section the same way a
            // new header does.
            if ((key.startsWith("[") && key.endsWith("]")) || offset == -1)
            {
                if (section != null && values.size() > 0)
                {
                    String[] array = new String[values.size()];
                    values.copyInto(array);
                    sections.put(section, array);
                    values = new Vector();
                }

                if (offset == -1)
                    break;

                // Strips the brackets, so "[map]" becomes the key "map".
                section = key.substring(1, key.length() - 1);
                values = new Vector();
            }
            else
            {
                if (section != null && key != null && key.trim().length() > 0)
                    values.addElement(key);
            }

            // Steps past the newline so the next line starts at the following character.
            begin = ++offset;
        }
        while (true);
    }

    /**
     * Decodes one- to three-byte UTF-8 by hand, then drops everything before the first '['. If no
     * '[' exists, the result is empty and parsing stores nothing.
     */
    private String readResourceText(String filename)
            throws IOException
    {
        int lw, c1, s0, s1;
        int dstpos = 0;

        byte bytes[] = readResource(filename);
        if (bytes == null)
            throw new IOException("resource not found: " + filename);

        char chars[] = new char[lw = bytes.length];

        // decode UTF-8; on malformed input the raw bytes are used instead
        for (int i = 0, j = 0; i < lw;)
        {
            c1 = bytes[i++] & 0xff;
            switch (c1 >> 4)
            {
                case 0: // 0xxxxxxx
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    chars[j++] = (char) c1;
                    break;

                case 12: // 110xxxxx 10xxxxxx
                case 13:
                    i++;
                    // A lead byte whose continuation bytes run past the array end counts as
                    // malformed.
                    if (i > lw)
                        return new String(bytes, 0, lw);

                    s0 = bytes[i-1];
                    if ((s0 & 0xc0) != 0x80)
                        return new String(bytes, 0, lw);

                    // Example: bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
                    chars[j++] = (char) (((c1 & 0x1f) << 6) | (s0 & 0x3f));
                    break;

                case 14: // 1110xxxx 10xxxxxx 10xxxxxx
                    i += 2;
                    if (i > lw)
                        return new String(bytes, 0, lw);

                    s0 = bytes[i-2];
                    s1= bytes[i-1];
                    if (((s0 & 0xc0) != 0x80) || ((s1 & 0xc0) != 0x80))
                        return new String(bytes, 0, lw);

                    chars[j++] = (char) (((c1 & 0x0f) << 12) |
                                         ((s0 & 0x3f) << 6)  |
                                         ((s1 & 0x3f) << 0));
                    break;

                default: // 10xxxxxx, 1111xxxx
                    // Stray continuation bytes and four-byte leads end decoding; this fallback
                    // text keeps any lines before the first header.
                    return new String(bytes, 0, lw);
            }
            // Records how many chars were written, since multi-byte sequences leave the end of
            // chars unused.
            dstpos = j;
        }
        // skip everything before the first section header
        for (s0 = 0; s0 < dstpos && chars[s0] != '['; s0++);
        return new String(chars, s0, dstpos - s0);
    }

    private byte[] readResource(String filename)
    {
        InputStream stream = null;
        ByteArrayOutputStream writer = null;
        byte[] result = null;
        try
        {
            int r;
            String folder = "";
            Class clazz = getClass();

            // Both "x.txt" and "/x.txt" resolve to "/b/x.txt".
            if (filename.startsWith("/"))
                folder = "/b";
            else
                folder = "/b/";

            filename = folder + filename;

            System.out.println(filename);

            if ((stream = clazz.getResourceAsStream(filename)) != null)
            {
                writer = new ByteArrayOutputStream();
                while ((r = stream.read()) >= 0)
                    writer.write(r);

                // Returns null when the resource is missing or reading fails, which
                // readResourceText turns into an IOException.
                result = writer.toByteArray();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try { if (stream != null) stream.close(); } catch (Exception e) { }
            try { if (writer != null) writer.close(); } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Never returns null: a missing section gives {"null: <name>"}, and a null name or any
     * exception gives {"error: <name>"}. A found section comes back as the stored array itself.
     */
    public final String[] getValues(String section)
    {
        try
        {
            if (section == null)
                throw new NullPointerException("key is null");

            if (sections.get(section) == null)
                return new String[] {"null: " + section};

            return (String[]) sections.get(section);
        }
        catch (Exception e)
        {
            return new String[]{"error: " + section};
        }
    }

    /**
     * A null name or a released table gives false rather than throwing.
     */
    public final boolean containsKey(String section)
    {
        try
        {
            if (section == null)
                throw new NullPointerException("key is null");

            if (sections.get(section) != null)
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
