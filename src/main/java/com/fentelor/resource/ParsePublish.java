package com.fentelor.resource;

import org.w3c.dom.Document;

/** Reads XML from standard input and writes it back to standard output,
  * pretty-printed when run with <code>-pretty</code>.
  */
public class ParsePublish
{
	public static void main(String[] argv)
		throws Exception
	{
		// With exactly "-pretty" the input is normalized and printed indented; with no arguments
		// it is echoed without normalizing; any other arguments print usage and exit with status
		// 2.
		if (argv.length == 1 && argv[0].equals("-pretty"))
		{
			XMLResource xml = ResourceFactory.getXMLResource();
			Document doc = xml.parseXML(System.in, true);
			// format 1: pretty-printed XML
			xml.publish(doc, System.out, 1);
		}
		else if (argv.length > 0)
		{
			System.out.println("usage: java " + ParsePublish.class.getName() + " < InputXML > OutputXML");
			System.exit(2);
		}
		else
		{
			XMLResource xml = ResourceFactory.getXMLResource();
			Document doc = xml.parseXML(System.in, false);
			xml.publish(doc, System.out);
		}
	}
}
