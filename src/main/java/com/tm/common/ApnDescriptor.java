package com.tm.common;

public class ApnDescriptor
{
    private String name = "";
    private String type = "";
    private int priority = 2; // default priority

    public void setName ( String value )
    {
        name = value;
    }

    public void setType ( String value )
    {
        type = value;
    }

    public void setPriority ( final int priority )
    {
        this.priority = priority;
    }

    @Override
    public int hashCode ()
    {
        int result = 17;
        // Field values mixed into the hash: name, type and priority, matching the fields compared
        // in equals.
        result = result + name.hashCode();
        result = 31 * result + type.hashCode();
        result = 13 * result + priority;

        return result;
    }


    @Override
    public boolean equals ( Object obj )
    {
        if ( this == obj )
            return true;
        if ( !( obj instanceof ApnDescriptor ) )
            return false;

        final ApnDescriptor other = (ApnDescriptor) obj;
        // Equal only when name, type and priority all match; a null name or type set through the
        // setters makes this throw.
        return !( !name.equals( other.name ) || !type.equals( other.type ) || priority != other.priority );

    }


    public void appendDescription ( StringBuilder stringBuilder, int index )
    {
        stringBuilder.append( "APN" );
        stringBuilder.append( index );
        stringBuilder.append( "{" );
        // Braces are replaced with parentheses so values cannot break the APN{...} framing.
        stringBuilder.append(name != null ? name.replace("{", "(").replace("}", ")") : "");
        stringBuilder.append( "|" );
        stringBuilder.append(type != null ? type.replace("{", "(").replace("}", ")") : "");
        stringBuilder.append( "|" );
        stringBuilder.append( priority );
        stringBuilder.append( "}" );
    }

}
