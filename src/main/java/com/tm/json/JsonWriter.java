/*
 * Serializes JsonObject pairs into a brace-delimited text rather than standard JSON: each key is
 * written as is and each value is wrapped in braces. A key a with value true becomes a{1}, and a
 * nested object o that holds it becomes o{a{1}}. JsonObject.writeTo calls appendRaw and then write
 * for each pair, and write calls back into writeTo for nested objects.
 */
package com.tm.json;

/**
 * Class to extend a string builder with JSON capabilities (formatting and writing nested objects).
 */
class JsonWriter
{
    private StringBuilder out = new StringBuilder();

    private int depth = 0;
    private String indentUnit = null;

    public JsonWriter()
    {
    }

    public JsonWriter appendRaw(String key)
    {
        if(key == null)
        {
            // A null key throws here; JsonObject.toString catches the exception and returns an
            // empty string.
            throw new IllegalArgumentException("Key cannot be null!");
        }

        out.append(key);
        return this;
    }

    public JsonWriter write(Object item)
    {
        openBrace();
        if(item instanceof JsonObject)
        {
            indent();
            {
                newlineIndent();
                ((JsonObject) item).writeTo(this);
            }
            outdent();
        }
        else if(item instanceof Boolean)
        {
            writeBoolean(((Boolean) item).booleanValue());
        }
        else if(item instanceof Number)
        {
            writeNumber((Number) item);
        }
        else if(item == null)
        {
            out.append("null");
        }
        else
        {
            // string, easy way out
            writeString(item.toString());
        }
        closeBrace();
        return this;
    }

    private void outdent()
    {
        --depth;
    }

    private void indent()
    {
        ++depth;
    }

    private void writeNumber(Number value)
    {
        out.append(value);
    }

    private void openBrace()
    {
        out.append('{');
    }

    private void closeBrace()
    {
        out.append('}');
        newlineIndent();
    }

    /**
     * Adds a newline and depth copies of indentUnit only when indentUnit is set; otherwise the
     * output stays on one line.
     */
    private void newlineIndent()
    {
        if(indentUnit != null)
        {
            out.append('\n');
            for(int n = 0; n < depth; n++)
            {
                out.append(indentUnit);
            }
        }
    }

    private void writeBoolean(boolean item)
    {
        // Booleans are written as 1 or 0, not true or false.
        out.append(item ? '1' : '0');
    }

    private void writeString(String in)
    {
        final int len = in.length();
        char ch;
        for(int n = 0; n < len; n++)
        {
            ch = in.charAt(n);
            // Braces in strings are replaced by marker tokens so they cannot close a value early,
            // e.g. x{y} becomes x#$b1$#y#$b2$#. Characters below space become a backslash, u and
            // four hex digits, so a tab becomes backslash-u-0009, while quotes and backslashes
            // pass through unchanged.
            switch(ch)
            {
                case '{':
                    out.append("#$b1$#");
                    break;
                case '}':
                    out.append("#$b2$#");
                    break;
                default:

                    // just replace any character lower than space
                    if(ch <= 31)
                    {
                        out.append(String.format("\\u%04x", (int) ch));
                    }
                    else
                    {
                        out.append(ch);
                    }

                    break;
            }

        }
    }

    /**
     * Returns the default string.
     */
    @Override
    public String toString()
    {
        return out.toString();
    }
}
