/*
 * Wraps the root element of an OSM XML file as an OSMElement. create() only builds an empty header
 * and moves the parser to the next tag. readFileHeader() steps through tags while the current one
 * is still named "osm".
 */
package com.graphhopper.reader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class OSMFileHeader extends OSMElement
{
    public static OSMFileHeader create( long id, XMLStreamReader parser ) throws XMLStreamException
    {
        OSMFileHeader element = new OSMFileHeader();
        // The id argument is not used; the parser is moved past the current tag so the caller
        // resumes after it.
        parser.nextTag();

        return element;
    }

    public OSMFileHeader()
    {
        super( 0, 3 );
    }

    protected void readFileHeader( XMLStreamReader parser ) throws XMLStreamException
    {
        // Walk the <osm> element until the document ends or another element starts
        int event = parser.getEventType();
        while (event != XMLStreamReader.END_DOCUMENT)
        {
            String name = parser.getLocalName();
            // Any tag not named "osm" ends the walk and leaves the parser on that tag.
            if (!name.equals( "osm" ))
                return;

            if (event == XMLStreamReader.START_ELEMENT)
            {
                parser.getAttributeValue( null, "timestamp" );
            }
            event = parser.nextTag();
        }
    }

    @Override
    public String toString()
    {
        return "OSM File header:" + super.toString();
    }
}
